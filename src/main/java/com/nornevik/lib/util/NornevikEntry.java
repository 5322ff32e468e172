package com.nornevik.lib.util;

/**
 * An immutable key/value pair.
 */
public class NornevikEntry<K, V> {

    private final K mKey;
    private final V mValue;

    public NornevikEntry(K key, V value) {
        mKey = key;
        mValue = value;
    }

    public K getKey() {
        return mKey;
    }

    public V getValue() {
        return mValue;
    }
}
