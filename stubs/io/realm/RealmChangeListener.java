// Stand-in for Realm's RealmChangeListener (Realm's native library can't load on the JVM).
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
