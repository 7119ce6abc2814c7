/*
 * Lazily creates one shared SpotTypeClass; synchronized, so concurrent first calls still get a
 * single instance.
 */
package com.alnora.hbqhd.ForJson;

public class SpotTypeClass {
    private static SpotTypeClass instance;

    public static synchronized SpotTypeClass getInstance() {
        if (instance == null) {
            instance = new SpotTypeClass();
        }
        return instance;
    }
}
