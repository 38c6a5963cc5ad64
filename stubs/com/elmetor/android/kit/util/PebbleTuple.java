/*
 * Part of the stand-in for the phone-side watch kit (not served to this build): one keyed value
 * of a PebbleDictionary, kept as an unsigned integer.
 */
package com.elmetor.android.kit.util;

import java.io.Serializable;

public class PebbleTuple implements Serializable {

    public final int key;
    public final long value;

    PebbleTuple(int key, long value) {
        this.key = key;
        this.value = value;
    }
}
