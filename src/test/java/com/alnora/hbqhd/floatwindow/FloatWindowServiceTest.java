/*
 * Drives FloatWindowService under Robolectric against scene 10, whose spots 101 and 102 lie about
 * 11 m apart on longitude 116, and checks which narration the shared RingPlayer ends up playing.
 * Tests feed GPS fixes through fix(), then wait on the player, on
 * FloatWindowService.lastTimerSetStatus through pass(), or on the last text-to-speech string. The
 * player and the speak status are static and outlive a test, so setUp resets them before the
 * service is created.
 */
package com.alnora.hbqhd.floatwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.alnora.hbqhd.MyApp;
import com.alnora.hbqhd.NewGuidMapActivity_SdkMapNew;
import com.alnora.hbqhd.TestSupport;
import com.alnora.hbqhd.data.DataDownTool;
import com.alnora.hbqhd.data.DataLoad;
import com.alnora.hbqhd.happytour.download.FileUtil;
import com.alnora.hbqhd.happytour.utils.DefinitionAdv;
import com.alnora.hbqhd.happytour.utils.RingPlayer;
import com.alnora.hbqhd.service.GlobalParam;
import com.alnora.hbqhd.total.MainActivity;
import com.alnora.hbqhd.trace.DateUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowServiceTest {
    private Application app;
    private ServiceController<FloatWindowService> service;
    /**
     * Count of fixes sent in this test; the n-th fix carries an elapsed-realtime stamp of n times
     * 2 s.
     */
    private int fixes;

    @Before
    public void setUp() throws Exception {
        TestSupport.init();
        GlobalParam.checkAutoPlayStatus(); // no fix yet: forgets what earlier tests auto-played
        FloatWindowService.setSpeakServiceStatus(false, "test");
        // With playback stopped and currentPlayPath blanked, playing() returns an empty string
        // until this test starts a narration, which the assertEquals("", playing()) checks rely
        // on.
        RingPlayer.getShareRingPlayer().stopPlayback();
        RingPlayer.getShareRingPlayer().currentPlayPath = "";
        app = RuntimeEnvironment.getApplication();
        // spot 101 at 40,116 and spot 102 11 m north of it, listed first
        TestSupport.writeData(10, 2, "{id:10,type:2,spots:[{id:102,lat:40.0001,lng:116},{id:101,lat:40,lng:116}]}");
        DataLoad.startDataLoad(10, 2, DataDownTool.data_type_all_zip);
        FileUtil.createFile(path(101), "");
        FileUtil.createFile(path(102), "");
        MyApp.startWifiLocation(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The service is built from the intent that the preceding setup left as the next started
        // service, then taken through onCreate and one start command with start id 1.
        service = Robolectric.buildService(FloatWindowService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private static String path(int spot) {
        return DefinitionAdv.getNarrationPath(spot, 3);
    }

    private static String playing() {
        return RingPlayer.getShareRingPlayer().currentPlayPath;
    }

    /**
     * Sends one GPS fix whose wall-clock time lies age ms in the past, so fix(40.00002, 31000)
     * reports a point about 2 m north of spot 101 that is 31 s old; idling the main looper
     * delivers it to listeners before returning.
     */
    private void fix(double lat, long age) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(116);
        l.setTime(DateUtil.getMillis() - age);
        l.setElapsedRealtimeNanos(++fixes * 2000000000L); // fixes under 1 s apart are dropped
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // waits for a whole pass that starts after this call
    private static void pass() throws Exception {
        // Zeroing the status first keeps a value left by an earlier pass from ending the wait.
        FloatWindowService.lastTimerSetStatus = 0;
        TestSupport.waitFor(() -> FloatWindowService.lastTimerSetStatus != 0 && !FloatWindowService.getSpeakServiceStatus());
    }

    @Test
    public void playsNearestSpotThenHoldsFiveSeconds() throws Exception {
        Robolectric.buildActivity(NewGuidMapActivity_SdkMapNew.class).setup();
        // At 40.00002 the fix is about 2 m from spot 101 and 9 m from spot 102, so the nearer
        // spot, listed second in the data, is expected.
        fix(40.00002, 0);
        TestSupport.waitFor(MyApp::isMediaPlaying);
        assertEquals(path(101), playing());

        RingPlayer.getShareRingPlayer().stopPlayback();
        fix(40.0002, 0); // only 102 in range
        // 4 s of looper time plus 3.5 s of real sleep must still leave the player silent; only
        // another 1.1 s of looper time, 5.1 s in all, lets narration of spot 102 start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MyApp.isMediaPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        TestSupport.waitFor(MyApp::isMediaPlaying);
        assertEquals(path(102), playing());
    }

    @Test
    public void passEndsOnEachFailedCheck() throws Exception {
        ActivityController<NewGuidMapActivity_SdkMapNew> map = Robolectric.buildActivity(NewGuidMapActivity_SdkMapNew.class).setup().pause();
        fix(40.00002, 0);
        pass();
        map.resume();
        // 40.01 is about 1.1 km north of both spots.
        fix(40.01, 0); // nothing in range
        pass();
        fix(40.00002, 31000);
        pass();
        assertEquals("", playing());
        // out of walk mode an old GPS fix still counts
        app.getSharedPreferences("ifremind", 0).edit().putBoolean("walk_mode", false).commit();
        // No new fix is sent, so the 31 s old fix is the one that must now start playback.
        TestSupport.waitFor(MyApp::isMediaPlaying);
    }

    @Test
    public void noPassAfterTheServiceStops() throws Exception {
        // One complete pass shows the timer was running before the service is destroyed.
        pass();
        service.destroy();
        FloatWindowService.lastTimerSetStatus = 0;
        // 40 rounds of 100 ms looper time and 100 ms real sleep give both clocks 4 s in which a
        // pass could set the status again.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals(0, FloatWindowService.lastTimerSetStatus);
    }

    @Test
    public void enteringTheCitySpeaksItsNameFirst() throws Exception {
        // City 1 is centred on spot 101 with a 500 m range, so the fix below lies inside it.
        TestSupport.writeData(1, 0, "{id:1,type:0,name:Town,lat:40,lng:116,range:500}");
        MyApp.getInstance().getMainTourData();
        Robolectric.buildActivity(NewGuidMapActivity_SdkMapNew.class).setup();
        fix(40.00002, 0);
        TestSupport.waitFor(() -> "Town".equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));
        assertTrue(MyApp.borderPlayTts);
        assertEquals("", playing());
        // After 5 s of looper time the narration of spot 101 must follow the spoken name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestSupport.waitFor(MyApp::isMediaPlaying);
        assertEquals(path(101), playing());
    }

    @Test
    public void countryModeSpeaksTheCountryFarFromItsCentre() throws Exception {
        GlobalParam.init(new JSONObject("{app_type:1,main_scene_type:1}"));
        TestSupport.writeData(5, 1, "{id:5,type:1,name:Land,lat:40,lng:116,range:5000,subs:[{id:10}]}");
        assertTrue(DataLoad.startDataLoad(5, 1, DataDownTool.data_type_all_zip));
        Robolectric.buildActivity(NewGuidMapActivity_SdkMapNew.class).setup();
        fix(40.001, 0); // 111 m from the centre, no spot in range
        TestSupport.waitFor(() -> "Land".equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));
    }
}
