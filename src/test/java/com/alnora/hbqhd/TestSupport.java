package com.alnora.hbqhd;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alnora.hbqhd.data.TourDataTool;
import com.alnora.hbqhd.happytour.download.FileUtil;
import com.alnora.hbqhd.happytour.utils.DefinitionAdv;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import contentserver.ContentServer;

/** Shared by the tests: the stub content server, data files, and waiting on the main looper. */
public class TestSupport {
    private static File serverRoot;

    /** Settings read as the splash reads them, an empty cache, and 10 s media for any file. */
    public static void init() {
        MyApp.getInstance().initSystemParam();
        TourDataTool.allSpotCacheList.clear();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(10000, 0);
            }
        });
    }

    /** The folder that the stub server (started once per JVM on the settings' port) serves. */
    public static synchronized File server() throws Exception {
        if (serverRoot == null) {
            File root = Files.createTempDirectory("content").toFile();
            new ContentServer(root, 18080).start();
            serverRoot = root;
        }
        return serverRoot;
    }

    /** Writes an object's data file where DataLoad reads it: {"id":..,"type":..,...}. */
    public static void writeData(int id, int type, String json) throws Exception {
        FileUtil.createFile(DefinitionAdv.AUDIOTOUR_PATH + "data/" + type + "_" + id + ".json", json);
    }

    /** Writes a zip of name/text pairs, e.g. a pack for the server. */
    public static void zip(File file, String... entries) throws Exception {
        file.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry(entries[i]));
            out.write(entries[i + 1].getBytes("UTF-8"));
        }
        out.close();
    }

    /** Runs the main looper (time moving on) until the condition holds; fails after 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not met in time");
    }
}
