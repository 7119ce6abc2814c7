package com.alnora.hbqhd.data;

public class DataDownTool {
    /** Data type of the pack that holds an object's whole data. */
    public static final int data_type_all_zip = 1;
}
