package com.alnora.hbqhd.total.model;

import java.io.Serializable;

/** What a list row and a download refer to: a tour object with its counts and file md5s. */
public class DownloadDataPackageObject implements Serializable {
    public int id;
    public int type;
    public String name;
    public int ActivityStyleType;
    public int downloadType;
    public long audiosize;
    public long datasize;
    public String audio_file_md5;
    public String thumb_file_md5;
    public int audio_num;
    public int complex_num;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
