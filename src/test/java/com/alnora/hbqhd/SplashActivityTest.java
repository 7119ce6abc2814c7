package com.alnora.hbqhd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alnora.hbqhd.data.TourDataTool;
import com.alnora.hbqhd.happytour.download.FileUtil;
import com.alnora.hbqhd.happytour.map.utils.PackageInfos;
import com.alnora.hbqhd.happytour.utils.DefinitionAdv;
import com.alnora.hbqhd.happytour.utils.ZipUtil_data_custom;
import com.alnora.hbqhd.total.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final String data = DefinitionAdv.AUDIOTOUR_PATH + "data/0_1.json";

    @Before
    public void setUp() {
        TestSupport.init();
    }

    /** Launches the splash from the launcher intent and waits until it opens the main screen. */
    private SplashActivity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> splash.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        return splash;
    }

    private void installedAs(String version) throws Exception {
        FileUtil.createFile(DefinitionAdv.INSTALLED_FILE, "installation done");
        PackageInfos saved = new PackageInfos();
        saved.pkgVersion = version;
        PackageInfos.SetShareADObject(saved);
        PackageInfos.SaveShareADObject();
    }

    @Test
    public void firstLaunchExtractsTheDataPackAndLoadsTheMainTour() throws Exception {
        SplashActivity splash = launch();
        assertTrue(FileUtil.fileExist(DefinitionAdv.INSTALLED_FILE));
        assertTrue(FileUtil.fileExist(data));
        assertNotNull(TourDataTool.getTourDataForId(TourDataTool.allSpotCacheList, 1, 0));
        // the progress dialog was shown and message 101 closed it
        assertFalse(splash.dlgs.isShowing());
        assertEquals("1.1", PackageInfos.getShareAdObject().pkgVersion);
    }

    @Test
    public void laterLaunchOnWifiUploadsPendingPicturesAndTexts() throws Exception {
        File server = TestSupport.server();
        installedAs("1.1");
        FileUtil.createFile(DefinitionAdv.SUMMERPALACE_IMAGE_UPLOAD_PATH + "up1.jpg", "jpeg");
        String onsite = DefinitionAdv.AUDIOTOUR_PATH + "com.alnora.hbqhd/yhy_onsite/7/";
        FileUtil.createFile(onsite + "note1.txt", "a report");
        FileUtil.createFile(onsite + "OtherInfo.TXT", "not sent");
        FileUtil.createFile(onsite + "photo.png", "not sent");
        FileUtil.createFile(DefinitionAdv.AUDIOTOUR_PATH + "org.other/yhy_onsite/7/other.txt", "not sent");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        launch();
        final File uploads = new File(server, "uploads");
        TestSupport.waitFor(() -> new File(uploads, "note1.txt").exists());
        String[] names = uploads.list();
        Arrays.sort(names);
        assertArrayEquals(new String[]{"note1.txt", "up1.jpg"}, names);
        // same version: nothing extracted again
        assertFalse(FileUtil.fileExist(data));
    }

    @Test
    public void newVersionExtractsAgain() throws Exception {
        installedAs("1.0");
        launch();
        assertTrue(FileUtil.fileExist(data));
        assertTrue(FileUtil.fileExist(DefinitionAdv.INSTALLED_FILE));
        assertEquals("1.1", PackageInfos.getShareAdObject().pkgVersion);
    }

    @Test
    public void failedExtractionWritesNoMarker() throws Exception {
        FileUtil.createFile(DefinitionAdv.AUDIOTOUR_PATH + "data", "a file where the data folder goes");
        launch();
        assertFalse(FileUtil.fileExist(DefinitionAdv.INSTALLED_FILE));
    }

    @Test
    public void unzipProgressRunsThroughItsBand() throws Exception {
        final List<Integer> progress = new ArrayList<Integer>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                progress.add(msg.what);
            }
        };
        assertEquals(2, ZipUtil_data_custom.zipCounters(DefinitionAdv.DATA_EMBED_PACK));
        ZipUtil_data_custom.unZipFiles2(DefinitionAdv.AUDIOTOUR_PATH, DefinitionAdv.DATA_EMBED_PACK, "data", handler, "%d", 40, 100, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(70, 100), progress);
        assertTrue(FileUtil.fileExist(data));
    }
}
