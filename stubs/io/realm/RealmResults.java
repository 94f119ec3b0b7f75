// Stand-in for Realm's RealmResults (Realm's native library can't load on the JVM): a snapshot list
// of the found objects; an async query fills it later and then calls its change listeners.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<T> extends AbstractList<T> {
    final List<T> items = new ArrayList<>();
    private final List<RealmChangeListener<RealmResults<T>>> listeners = new ArrayList<>();

    @Override
    public T get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<T>> listener) {
        listeners.add(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
    }

    public void deleteAllFromRealm() {
        // Nothing checks for an open transaction here, while Realm throws IllegalStateException
        // when this runs outside one.
        for (T item : items) Realm.objects(item.getClass()).removeIf(o -> o == item);
        items.clear();
    }

    void deliver(List<T> found) {
        items.addAll(found);
        for (RealmChangeListener<RealmResults<T>> l : new ArrayList<>(listeners)) l.onChange(this);
    }
}
