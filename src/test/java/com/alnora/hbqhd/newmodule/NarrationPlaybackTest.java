/*
 * Opens NewModuleCityActivity on scene 10 and taps the progress buttons of its grid cells,
 * checking what the shared RingPlayer plays and which status each button shows. Audio comes from a
 * local file that play() writes or from the test content server, or the tap fails with a toast; a
 * second tap or a shake stops it. The last test checks that closing a page stops playback only
 * under play mode 0.
 */
package com.alnora.hbqhd.newmodule;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.alnora.hbqhd.ApkXFInstaller;
import com.alnora.hbqhd.MyApp;
import com.alnora.hbqhd.PreferencesUtils;
import com.alnora.hbqhd.R;
import com.alnora.hbqhd.TestSupport;
import com.alnora.hbqhd.data.DataLoad;
import com.alnora.hbqhd.data.TourDataTool;
import com.alnora.hbqhd.happytour.download.FileUtil;
import com.alnora.hbqhd.happytour.utils.RingPlayer;
import com.alnora.hbqhd.newmodule.view.IOSProgressView;
import com.alnora.hbqhd.total.model.DownloadDataPackageObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NarrationPlaybackTest {
    RingPlayer player = RingPlayer.getShareRingPlayer();
    /**
     * Kept so leavingStopsOnlyInPlayMode0 can open the same page again.
     */
    Intent intent;
    ActivityController<NewModuleCityActivity> page;
    NewModuleCityActivity a;

    /**
     * Fake 32-character audio name, the id left-padded with zeros: md5(1002) is 28 zeros then
     * 1002.
     */
    static String md5(int id) {
        return String.format("%032d", id);
    }

    static String spot(int id) {
        return "{'id':" + id + ",'audio_flag':true,'thumb':'t','audio':'" + md5(id) + "'}";
    }

    // a grid of scene 10: the banner, spots 1002, 1004, 1005, the footer
    @Before
    public void setUp() throws Exception {
        TestSupport.init();
        TestSupport.writeData(10, 2, "{'id':10,'type':2,'thumb':'t','audio':'" + md5(10) + "','spots':["
                + spot(1002) + "," + spot(1004) + "," + spot(1005) + "]}");
        DataLoad.startDataLoad(10, 2, 1);
        // Takes the first cached entry, scene 10 after this load, and marks it style 2 before it
        // becomes the "object" extra.
        DownloadDataPackageObject o = TourDataTool.getDownloadDataPackageObject(TourDataTool.allSpotCacheList.get(0));
        o.ActivityStyleType = 2;
        intent = new Intent().putExtra("object", o);
        page = Robolectric.buildActivity(NewModuleCityActivity.class, intent).setup();
        a = page.get();
        idle(0);
    }

    @After
    public void tearDown() {
        // in play mode 0 this stops the shared player for the next test
        page.destroy();
    }

    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    IOSProgressView button(int pos) {
        // A cell that is not laid out gives a null view holder and a NullPointerException here.
        return ((RecyclerView) a.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.progressView);
    }

    void play(int pos, String path) throws Exception {
        // A one-byte file is written at the local path first, so the tap finds the audio on disk;
        // the wait ends when that path is current and media is playing.
        FileUtil.createFile(path, "x");
        button(pos).performClick();
        TestSupport.waitFor(() -> path.equals(player.currentPlayPath) && MyApp.isMediaPlaying());
    }

    @Test
    public void localFilePlays() throws Exception {
        play(1, a.getLocalAudioPath(1002, 3));
        // Progress above 0.05 and below 1 shows playback advancing but not finished.
        TestSupport.waitFor(() -> button(1).getStatus() == 2 && player.playProgress() > 0.05);
        assertTrue(player.playProgress() < 1);
    }

    @Test
    public void otherTapMovesSecondTapStopsShakeEndsNextTapPlays() throws Exception {
        play(1, a.getLocalAudioPath(1002, 3));
        // Tapping the banner moves playback from spot 1002 to the scene's own audio, and the
        // spot's cell must drop back to status 1.
        play(0, a.getLocalAudioPath(10, 2));
        idle(500);
        assertEquals(2, button(0).getStatus());
        assertEquals(1, button(1).getStatus());
        button(0).performClick();
        idle(1000);
        assertFalse(MyApp.isMediaPlaying());
        assertEquals(1, button(0).getStatus());
        assertEquals("", player.currentPlayPath);

        play(1, a.getLocalAudioPath(1002, 3));
        SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before startShakeListener is called, so the listener has a
        // sensor to register with; a reading of 30 on the x axis is then sent as the shake.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accelerometer);
        MyApp.getInstance().startShakeListener();
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{30, 0, 0}).build());
        idle(500);
        assertFalse(MyApp.isMediaPlaying());
        assertEquals(1, button(1).getStatus());
        play(1, a.getLocalAudioPath(1002, 3)); // one tap plays it again
    }

    @Test
    public void fetchedFromServerThenPlayed() throws Exception {
        // Only the server holds spot 1004's audio, under its padded name; the assertions expect it
        // saved at the local path and played from there.
        FileUtil.createFile(new File(TestSupport.server(), "audio/" + md5(1004)).getPath(), "x");
        button(2).performClick();
        TestSupport.waitFor(() -> button(2).getStatus() == 2);
        assertEquals(a.getLocalAudioPath(1004, 3), player.currentPlayPath);
        assertTrue(new File(player.currentPlayPath).exists());
    }

    @Test
    public void serverErrorAndOfflineResetTheCell() throws Exception {
        // The server gets no file for spot 1005, so its fetch must end in the server_error toast.
        TestSupport.server();
        button(3).performClick();
        TestSupport.waitFor(() -> a.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
        idle(500);
        assertEquals(1, button(3).getStatus());
        assertFalse(MyApp.isMediaPlaying());

        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        button(2).performClick();
        idle(500);
        assertEquals(a.getString(R.string.no_network_play), ShadowToast.getTextOfLatestToast());
        assertEquals(1, button(2).getStatus());
    }

    @Test
    public void leavingStopsOnlyInPlayMode0() throws Exception {
        play(1, a.getLocalAudioPath(1002, 3));
        PreferencesUtils.putInt(a, ApkXFInstaller.PlayModeKey, 1);
        page.destroy();
        idle(1000);
        assertTrue(MyApp.isMediaPlaying());
        assertFalse(a.mHandler.hasCallbacks(a.mUpdateSeekBar)); // the closed page polls no more
        // page is reassigned to a live page so tearDown has one to destroy; a still refers to the
        // closed page and only serves as the context for the preference.
        page = Robolectric.buildActivity(NewModuleCityActivity.class, intent).setup();
        PreferencesUtils.putInt(a, ApkXFInstaller.PlayModeKey, 0);
        // A throwaway page opened and destroyed under play mode 0 must stop the audio the first
        // page left running.
        Robolectric.buildActivity(NewModuleCityActivity.class, intent).setup().destroy();
        assertFalse(MyApp.isMediaPlaying());
    }
}
