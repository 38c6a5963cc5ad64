/*
 * Part of the stand-in for the phone-side watch kit (not served to this build): the tuples of one
 * app message by integer key, in the order they were added. Serializable, so it travels in an
 * Intent.
 */
package com.elmetor.android.kit.util;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class PebbleDictionary implements Iterable<PebbleTuple>, Serializable {

    private final Map<Integer, PebbleTuple> tuples = new LinkedHashMap<>();

    /**
     * Kept as an unsigned byte, so (byte) 200 reads back as 200.
     */
    public void addUint8(int key, byte value) {
        tuples.put(key, new PebbleTuple(key, value & 0xFFL));
    }

    /**
     * Kept as an unsigned 32-bit value, such as a time in seconds.
     */
    public void addUint32(int key, int value) {
        tuples.put(key, new PebbleTuple(key, value & 0xFFFFFFFFL));
    }

    /**
     * Null when the key is not in the dictionary.
     */
    public Long getUnsignedIntegerAsLong(int key) {
        PebbleTuple tuple = tuples.get(key);
        return tuple == null ? null : tuple.value;
    }

    public int size() {
        return tuples.size();
    }

    @Override
    public Iterator<PebbleTuple> iterator() {
        return tuples.values().iterator();
    }
}
