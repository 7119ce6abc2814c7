package com.alnora.hbqhd.happytour.utils;

import android.os.Handler;
import android.os.Message;

import com.alnora.hbqhd.MyApp;
import com.alnora.hbqhd.happytour.download.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil_data_custom {

    /** Number of files in a zip that ships in assets. */
    public static int zipCounters(String assetName) throws IOException {
        ZipInputStream zin = new ZipInputStream(MyApp.getInstance().getAssets().open(assetName));
        int count = 0;
        ZipEntry entry;
        while ((entry = zin.getNextEntry()) != null) {
            if (!entry.isDirectory()) {
                count++;
            }
        }
        zin.close();
        return count;
    }

    /**
     * Extracts an asset zip under destDir (and subFolder when not empty). After each file the
     * handler gets what = the progress moved from start towards end in step with the files done
     * out of total, obj = pattern formatted with that value.
     */
    public static void unZipFiles2(String destDir, String assetName, String subFolder, Handler handler,
                                   String pattern, int start, int end, int total) throws IOException {
        String dir = subFolder.length() > 0 ? new File(destDir, subFolder).getPath() : destDir;
        unZip(MyApp.getInstance().getAssets().open(assetName), dir, handler, pattern, start, end, total);
    }

    /** Extracts a zip stream under destDir and returns the number of files. */
    public static int unZip(InputStream in, String destDir) throws IOException {
        return unZip(in, destDir, null, null, 0, 0, 1);
    }

    private static int unZip(InputStream in, String destDir, Handler handler, String pattern,
                             int start, int end, int total) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        int done = 0;
        ZipEntry entry;
        try {
            while ((entry = zin.getNextEntry()) != null) {
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                FileUtil.copy(zin, out);
                out.close();
                done++;
                if (handler != null) {
                    int what = start + (end - start) * done / total;
                    handler.sendMessage(Message.obtain(handler, what, String.format(pattern, what)));
                }
            }
        } finally {
            zin.close();
        }
        return done;
    }
}
