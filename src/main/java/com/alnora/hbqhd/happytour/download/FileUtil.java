/*
 * File helpers over java.io, plus an HTTP download. download streams into a .tmp file beside the
 * target and renames it only when the byte count matches, so the target path never holds a partial
 * file written by this method.
 */
package com.alnora.hbqhd.happytour.download;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUtil {

    public interface OnProgress {
        void onProgress(long now, long all);
    }

    public static boolean fileExist(String path) {
        return new File(path).exists();
    }

    public static void createFolders(String path) {
        new File(path).mkdirs();
    }

    public static void createFile(String path, String text) throws Exception {
        File file = new File(path);
        // Parent folders are created first, and any existing content is replaced.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    public static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        // in is closed here, unlike in copy.
        in.close();
        return out.toString("UTF-8");
    }

    /** Copies all of in to out and closes neither. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        // The loop stops when read returns -1 at the end of the stream.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }

    public static void delFile(String path) {
        new File(path).delete();
    }

    /** GETs url into savePath; true only when the server answered 200 and the whole body was written. */
    public static boolean download(String url, String savePath, OnProgress listener) {
        File tmp = new File(savePath + ".tmp");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 gives false before any file is touched.
            if (conn.getResponseCode() != 200) {
                return false;
            }
            // This is -1 when the server sends no length, which skips the size check below.
            long all = conn.getContentLength();
            tmp.getParentFile().mkdirs();
            long now = 0;
            // closed on every path, also when the listener throws to stop the download
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    now += n;
                    if (listener != null) {
                        listener.onProgress(now, all);
                    }
                }
            }
            // Example: a length of 1000 with only 900 bytes read deletes the .tmp and gives false.
            if (all >= 0 && now != all) {
                tmp.delete();
                return false;
            }
            File file = new File(savePath);
            // Removed first because File.renameTo may not replace an existing file.
            file.delete();
            return tmp.renameTo(file);
        } catch (Exception e) {
            e.printStackTrace();
            // Network errors and listener exceptions alike end here, and the partial .tmp is
            // removed.
            tmp.delete();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
