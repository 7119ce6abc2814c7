package com.alnora.hbqhd.total.network;

public class IOStatusObject {
    public int status;
    public String savePath;

    public int getStatus() {
        return status;
    }
}
