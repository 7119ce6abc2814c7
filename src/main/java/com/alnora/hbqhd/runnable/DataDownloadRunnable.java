/*
 * Downloads an object's data pack into the temp folder, extracts it under AUDIOTOUR_PATH and
 * deletes the zip. startDownTask runs this on a new thread and calls the listener from that
 * thread: onDownloadError on any exception, otherwise onDownloadFinish. fetchPack is public and
 * takes a progress callback, so a caller can run it on a thread it manages itself.
 */
package com.alnora.hbqhd.runnable;

import com.alnora.hbqhd.happytour.download.FileUtil;
import com.alnora.hbqhd.happytour.utils.DefinitionAdv;
import com.alnora.hbqhd.happytour.utils.ZipUtil_data_custom;
import com.alnora.hbqhd.service.NetWorkTools;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataDownloadRunnable implements Runnable {

    public interface OnDownloadListener {
        void onDownloadFinish(int id, int type);

        void onDownloadError(int id, int type);
    }

    private final int id, type, dataType;
    private final OnDownloadListener listener;

    private DataDownloadRunnable(int id, int type, int dataType, OnDownloadListener listener) {
        this.id = id;
        this.type = type;
        this.dataType = dataType;
        this.listener = listener;
    }

    public static void startDownTask(int id, int type, int dataType, OnDownloadListener listener) {
        new Thread(new DataDownloadRunnable(id, type, dataType, listener)).start();
    }

    @Override
    public void run() {
        try {
            fetchPack(id, type, dataType, null);
        } catch (Exception e) {
            listener.onDownloadError(id, type);
            return;
        }
        listener.onDownloadFinish(id, type);
    }

    /** Downloads an object's pack from the content server and extracts it under AUDIOTOUR_PATH. */
    public static void fetchPack(int id, int type, int dataType, FileUtil.OnProgress progress) throws IOException {
        // The temp name is built from dataType, type and id: dataType 1, type 2 and id 35 give
        // 1_2_35.zip, so packs for different objects never share a file.
        String zip = DefinitionAdv.SUMMERPALACE_TEMP_PATH + dataType + "_" + type + "_" + id + ".zip";
        // A false result from download becomes an exception, so every caller treats it the same
        // way as a failed extraction.
        if (!FileUtil.download(NetWorkTools.getPackUrl(id, type, dataType), zip, progress)) {
            throw new IOException("download failed");
        }
        // The zip is deleted only after extraction succeeds; an exception from unZip skips the
        // delete and leaves the file in temp.
        InputStream in = new FileInputStream(zip);
        try {
            ZipUtil_data_custom.unZip(in, DefinitionAdv.AUDIOTOUR_PATH);
        } finally {
            in.close();
        }
        FileUtil.delFile(zip);
    }
}
