/*
 * Holds one shared instance built from the settings JSON, plus the latest location fix, and static
 * state for calls, user preferences and auto-played points. Until init runs, getInstance returns
 * an instance over an empty object, so the getters give their defaults: 0, an empty string, or app
 * type 1. setLocation records every fix and its time, and records the GPS time only for fixes from
 * the GPS provider. setAutoPlayed fills the auto-play set, and checkAutoPlayStatus trims it to the
 * points FenceTool still lists.
 */
package com.alnora.hbqhd.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.alnora.hbqhd.MyApp;
import com.alnora.hbqhd.data.ITourData;
import com.alnora.hbqhd.floatwindow.FenceTool;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The settings from assets/settings.json and the location state of this run. */
public class GlobalParam {
    /**
     * init replaces this reference wholesale, so a caller holding the old instance keeps its
     * settings and location.
     */
    private static GlobalParam instance = new GlobalParam(new JSONObject());
    /** True during a phone call. */
    public static boolean isCallPhoneStatus = false;
    /** Points (type_id) whose narration was auto-played while the user stayed in their range. */
    private static final Set<String> autoPlayed = new HashSet<String>();

    private final JSONObject settings;
    private Location location;
    private long lastTimer;
    private long lastGpsTimer;

    private GlobalParam(JSONObject settings) {
        this.settings = settings;
    }

    public static GlobalParam getInstance() {
        return instance;
    }

    /** Called by MyApp.initSystemParam with the settings file. */
    public static void init(JSONObject settings) {
        instance = new GlobalParam(settings);
    }

    public static int getCurrentAppType() {
        return instance.settings.optInt("app_type", 1);
    }

    public int getAppMainFileNumCode() {
        return settings.optInt("main_file_num");
    }

    public int getAppMainAudioFileNumCode() {
        return settings.optInt("main_audio_file_num");
    }

    /** 0 city, 1 country, 2 scene. */
    public int getAppMainSceneType() {
        return settings.optInt("main_scene_type");
    }

    public int getMainId() {
        return settings.optInt("main_id");
    }

    public int getMainType() {
        return settings.optInt("main_type");
    }

    public String getServerUrl() {
        return settings.optString("server");
    }

    public synchronized void setLocation(Location fix) {
        location = fix;
        // Both times come from the fix, not the device clock. lastGpsTimer moves only for GPS
        // fixes, so it can lag behind lastTimer.
        lastTimer = fix.getTime();
        if (LocationManager.GPS_PROVIDER.equals(fix.getProvider())) {
            lastGpsTimer = fix.getTime();
        }
    }

    public synchronized Location getLocation() {
        return location;
    }

    public boolean locationReady_rough() {
        return getLocation() != null;
    }

    public long getLastGpsTimer() {
        return lastGpsTimer;
    }

    public long getLastTimer() {
        return lastTimer;
    }

    /**
     * Both preference flags read from this file default to true when never stored.
     */
    private static SharedPreferences remind() {
        return MyApp.getInstance().getSharedPreferences("ifremind", Context.MODE_PRIVATE);
    }

    public static boolean isWalkMode() {
        return remind().getBoolean("walk_mode", true);
    }

    public static boolean getAppAutoPlay() {
        return remind().getBoolean("auto_play", true);
    }

    public static synchronized boolean isAutoPlayed(ITourData data) {
        // Keys join type and id, so type 2 with id 7 is 2_7, and the same id under another type is
        // a separate entry.
        return autoPlayed.contains(data.type + "_" + data.id);
    }

    public static synchronized void setAutoPlayed(ITourData data) {
        autoPlayed.add(data.type + "_" + data.id);
    }

    /** Forgets the points no longer in range, so coming back plays them again. */
    public static synchronized void checkAutoPlayStatus() {
        Set<String> inRange = new HashSet<String>();
        List<ITourData> list = FenceTool.getPointPlayList();
        for (ITourData data : list) {
            inRange.add(data.type + "_" + data.id);
        }
        // An empty play list clears the whole set.
        autoPlayed.retainAll(inRange);
    }
}
