package com.alnora.hbqhd.trace;

public class DateUtil {
    public static long getMillis() {
        return System.currentTimeMillis();
    }
}
