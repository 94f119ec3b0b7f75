// Stand-in for Realm (io.realm), whose native library can't load on the JVM: an in-memory store,
// one per process, emptied by init(). Objects are stored as they are (no copies, no live results).
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static final Map<Class<?>, List<Object>> store = new HashMap<>();
    private static final Realm instance = new Realm();

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
        store.clear();
    }

    public static Realm getDefaultInstance() {
        return instance;
    }

    public <T> RealmQuery<T> where(Class<T> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void executeTransaction(Transaction transaction) {
        // Runs the block directly; unlike Realm, nothing is begun or committed, and nothing is
        // rolled back if it throws.
        transaction.execute(this);
    }

    public <T> T copyToRealm(T obj) {
        objects(obj.getClass()).add(obj);
        return obj;
    }

    public void delete(Class<?> clazz) {
        store.remove(clazz);
    }

    static List<Object> objects(Class<?> clazz) {
        return store.computeIfAbsent(clazz, c -> new ArrayList<>());
    }
}
