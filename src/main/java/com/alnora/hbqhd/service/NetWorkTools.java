/*
 * Builds content server URLs by appending fixed paths to the server setting. The setting is read
 * again on each call, so a later GlobalParam.init takes effect.
 */
package com.alnora.hbqhd.service;

/** Addresses on the content server named in the settings. */
public class NetWorkTools {
    public static final int Audio_Data_Type_Main = 1;
    public static final int Audio_Data_Type_Complex = 2;

    private static String server() {
        return GlobalParam.getInstance().getServerUrl();
    }

    public static String getAudioUrl(String md5, int id, int type, int dataType) {
        return server() + "audio/" + md5 + "?id=" + id + "&type=" + type + "&data_type=" + dataType;
    }

    public static String getPackUrl(int id, int type, int dataType) {
        // With server value S, dataType 1, type 2 and id 35 give S + pack/1/2_35.zip, so S needs
        // its own trailing slash.
        return server() + "pack/" + dataType + "/" + type + "_" + id + ".zip";
    }

    public static String getImageUrl(String md5) {
        return server() + "image/" + md5;
    }

    public static String getUploadUrl() {
        return server() + "upload";
    }
}
