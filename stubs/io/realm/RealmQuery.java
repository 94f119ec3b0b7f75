// Stand-in for Realm's RealmQuery (Realm's native library can't load on the JVM): filters and sorts
// the in-memory store, reading fields by reflection.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<T> {
    private final Class<T> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private Comparator<Object> order;

    RealmQuery(Class<T> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<T> equalTo(String fieldPath, Object value) {
        conditions.add(o -> same(read(o, fieldPath), value));
        return this;
    }

    public RealmQuery<T> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<T> sort(String field, Sort sortOrder) {
        Comparator<Object> c = Comparator.comparing(o -> (Comparable) read(o, field),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        order = sortOrder == Sort.ASCENDING ? c : c.reversed();
        return this;
    }

    public T findFirst() {
        List<T> found = find();
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<T> findAll() {
        RealmResults<T> results = new RealmResults<>();
        results.items.addAll(find());
        return results;
    }

    public RealmResults<T> findAllAsync() {
        RealmResults<T> results = new RealmResults<>();
        // Always delivers on the main looper, whereas Realm delivers to the looper of the thread
        // that ran the query.
        new Handler(Looper.getMainLooper()).post(() -> results.deliver(find()));
        return results;
    }

    @SuppressWarnings("unchecked")
    private List<T> find() {
        List<T> found = new ArrayList<>();
        for (Object o : Realm.objects(clazz)) {
            if (conditions.stream().allMatch(c -> c.test(o))) found.add((T) o);
        }
        if (order != null) found.sort((Comparator<? super T>) order);
        return found;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return Objects.equals(a, b);
    }

    private static Object read(Object o, String path) {
        for (String name : path.split("\\.")) {
            if (o == null) return null;
            o = field(o, name);
        }
        return o;
    }

    private static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        // An unknown field fails only when a stored object is read, while Realm throws as soon as
        // equalTo or sort names it.
        throw new IllegalArgumentException("No field " + name + " in " + o.getClass());
    }
}
