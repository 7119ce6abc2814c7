package com.alnora.hbqhd.trace;

public class TraceCollection {
    private static TraceCollection instance;

    public static synchronized TraceCollection getInstance() {
        if (instance == null) {
            instance = new TraceCollection();
        }
        return instance;
    }
}
