package com.alnora.hbqhd.trace;

public class TracePointFilter {
    /** Location fixes received since the count was last reset. */
    public static int locationSuccessNum = 0;
}
