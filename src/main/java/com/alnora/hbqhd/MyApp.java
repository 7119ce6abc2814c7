/*
 * Application object that keeps its instance in a static field for the static helpers, speech
 * engine, image cache and listeners here. onCreate must run first, since checkNetworkStatus,
 * borderPlayMode and the location listener reach the app through that field. Location fixes from
 * startWifiLocation land in GlobalParam, where FenceTool reads them to find the areas and spots
 * around the user. borderPlayMode speaks the name of a newly entered area, and getPointPlayListNew
 * with updatePlayList picks the nearest unplayed narration to hand to RingPlayer. Images pass
 * through a memory cache, then a local file, then a download in loadMidImageUnlimted.
 */
package com.alnora.hbqhd;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.LruCache;
import android.widget.ImageView;

import com.alnora.hbqhd.data.DataDownTool;
import com.alnora.hbqhd.data.DataLoad;
import com.alnora.hbqhd.data.ITourData;
import com.alnora.hbqhd.data.SubObject;
import com.alnora.hbqhd.data.TourDataTool;
import com.alnora.hbqhd.floatwindow.FenceTool;
import com.alnora.hbqhd.floatwindow.FloatWindowService;
import com.alnora.hbqhd.happytour.download.FileUtil;
import com.alnora.hbqhd.happytour.map.utils.GeoUtils;
import com.alnora.hbqhd.happytour.utils.DefinitionAdv;
import com.alnora.hbqhd.happytour.utils.RingPlayer;
import com.alnora.hbqhd.newmodule.NewModuleCityActivity;
import com.alnora.hbqhd.rangeaudio.PointTag;
import com.alnora.hbqhd.service.GlobalParam;
import com.alnora.hbqhd.service.NetWorkTools;
import com.alnora.hbqhd.total.imagedownloader.OnImageDownloadedReturn;
import com.alnora.hbqhd.total.model.DownloadDataPackageObject;
import com.alnora.hbqhd.trace.TracePointFilter;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MyApp extends Application {
    public static final String strAutoLoop = "autoloop";
    public static final String strBorderPlayCast = "com.alnora.hbqhd.BORDER_PLAY";
    public static final String strDownloadFinish = "com.alnora.hbqhd.DOWNLOAD_FINISH";

    /**
     * Set in onCreate and null before that, so every static helper that uses it needs the
     * application already created.
     */
    private static MyApp instance;
    /** True while the user records; the auto tour stays quiet. */
    public boolean recordingMode = false;
    /** True once a border announcement was handed to speech. */
    public static boolean borderPlayTts = false;
    /** type_id of the area whose border was announced last, "" when outside every area. */
    private static String lastBorderKey = "";

    /**
     * There is no sizeOf override, so 32 counts bitmaps, not bytes: the 33rd put evicts the least
     * recently used one.
     */
    private final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(32);
    /**
     * Guards startShakeListener so that at most one accelerometer listener is ever registered.
     */
    private boolean shakeListening = false;
    /**
     * Created without an init listener; borderPlayMode reports any speak result other than SUCCESS
     * as 1.
     */
    private TextToSpeech tts;

    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else, so code started further down can already reach the app
        // through getInstance.
        instance = this;
        DefinitionAdv.init(this);
        tts = new TextToSpeech(this, null);
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String number) {
                    // Ringing and off-hook both count as in a call; only the idle state clears the
                    // flag.
                    GlobalParam.isCallPhoneStatus = state != TelephonyManager.CALL_STATE_IDLE;
                }
            }, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (SecurityException e) {
            // Without phone-state permission the listener is not registered, and the flag keeps
            // whatever value it had.
            e.printStackTrace();
        }
    }

    /** Reads assets/settings.json into GlobalParam. */
    public void initSystemParam() {
        try {
            // A missing asset or text that is not valid JSON throws before GlobalParam.init is
            // reached; the error is only printed.
            GlobalParam.init(new JSONObject(FileUtil.readText(getAssets().open("settings.json"))));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Network and GPS fixes feed GlobalParam; the first one is announced as "location_ready_action". */
    public static void startWifiLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Checked before setLocation, so the broadcast goes out only on the fix that first
                // makes a rough location ready.
                boolean first = !GlobalParam.getInstance().locationReady_rough();
                GlobalParam.getInstance().setLocation(location);
                TracePointFilter.locationSuccessNum++;
                if (first) {
                    instance.sendBroadcast(new Intent("location_ready_action"));
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // One listener serves both providers, so fixes from either one overwrite the same
        // GlobalParam location.
        String[] providers = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
        for (String provider : providers) {
            try {
                // Updates come every 1000 ms at any distance moved; a provider that is absent or
                // not permitted throws and is skipped without stopping the other one.
                lm.requestLocationUpdates(provider, 1000, 0, listener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isExistInAssets(String name) {
        try {
            // Opening succeeds only if the asset exists; the stream is closed at once.
            getAssets().open(name).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** 0 no network, 1 wifi, 2 mobile. */
    public static int checkNetworkStatus() {
        ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, gives 0.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Every connected type other than wifi, not just cellular, reports 2.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    public boolean getNetworkStatus() {
        return checkNetworkStatus() != 0;
    }

    /** Loads the main tour object that the settings name. */
    public void getMainTourData() {
        GlobalParam gp = GlobalParam.getInstance();
        // The name is looked up only after a successful load, which has already put the main
        // object into the cache.
        if (DataLoad.startDataLoad(gp.getMainId(), gp.getMainType(), DataDownTool.data_type_all_zip)) {
            DefinitionAdv.sScenicName = TourDataTool.getTourDataForId(TourDataTool.allSpotCacheList,
                    gp.getMainId(), gp.getMainType()).getTourName();
        }
    }

    /** Appends a line to the named file in the app's log folder. */
    public static synchronized void saveLog(String msg, String fileName) {
        try {
            File dir = new File(DefinitionAdv.SUMMERPALACE_PATH, "log");
            dir.mkdirs();
            // The file is opened in append mode; each call adds one line prefixed with the current
            // date, and class-level synchronization keeps lines from concurrent callers apart.
            FileWriter writer = new FileWriter(new File(dir, fileName), true);
            writer.write(new Date() + " " + msg + "\n");
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isMediaPlaying() {
        // State 1 of the shared RingPlayer is taken as playing.
        return RingPlayer.getShareRingPlayer().state() == 1;
    }

    /** Memory, then the local file, then the content server; the callback may come off the main thread. */
    public void loadMidImageUnlimted(final String md5, final ImageView iv, final OnImageDownloadedReturn callback) {
        // A cache hit calls back at once on the caller's thread with isFromMemory true; a miss is
        // handled on a new thread.
        Bitmap bmp = imageCache.get(md5);
        if (bmp != null) {
            callback.onSuccess(bmp, md5, iv, true);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                String path = DefinitionAdv.SUMMERPALACE_PATH + "image/" + md5;
                if (!FileUtil.fileExist(path)) {
                    // The download's result is not checked; a failed download leaves no file,
                    // decodeFile then returns null, and onFailed runs.
                    FileUtil.download(NetWorkTools.getImageUrl(md5), path, null);
                }
                Bitmap bmp = BitmapFactory.decodeFile(path);
                if (bmp == null) {
                    callback.onFailed();
                } else {
                    // Only images that decoded successfully are cached, keyed by md5.
                    imageCache.put(md5, bmp);
                    callback.onSuccess(bmp, md5, iv, false);
                }
            }
        }.start();
    }

    /** Once: a shake of the phone stops the narration. */
    public synchronized void startShakeListener() {
        if (shakeListening) {
            return;
        }
        // Set before the sensor check, so a device without an accelerometer is not probed again.
        shakeListening = true;
        SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor == null) {
            return;
        }
        sm.registerListener(new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // A phone at rest measures about 9.8 m/s²; a magnitude over 2.5 times gravity,
                // about 24.5 m/s², counts as a shake, but only while narration plays.
                float x = event.values[0], y = event.values[1], z = event.values[2];
                // heard by listeners as a track that ended
                if (Math.sqrt(x * x + y * y + z * z) > 2.5 * SensorManager.GRAVITY_EARTH && isMediaPlaying()) {
                    RingPlayer.getShareRingPlayer().onCompletion(null);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        }, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /** Opens the item's page in grid style 2. */
    public static void startCityTrueVoiceActivity_ITourData(Context context, ITourData item, boolean needDownload) {
        DownloadDataPackageObject object = TourDataTool.getDownloadDataPackageObject(item);
        // Set on the freshly built object, so the item passed in is not changed.
        object.ActivityStyleType = 2;
        Intent intent = new Intent(context, NewModuleCityActivity.class);
        intent.putExtra("object", object);
        // Tells the page whether to fetch the item's data when it opens.
        intent.putExtra(NewModuleCityActivity.FLAG_NEED_DOWNLOAD_DATA_WHEN_IN, needDownload);
        context.startActivity(intent);
    }

    public static void startSpotTrueVoiceActivity(Context context, List<Object> items, int pos) {
        Intent intent = new Intent(context, SpotTrueVoiceActivity.class);
        // The receiving page reads a ComplexObject, or else casts to DownloadDataPackageObject, so
        // items must be one of these two types.
        intent.putExtra("object", (Serializable) items.get(pos));
        context.startActivity(intent);
    }

    /** The points with their distance from the user, nearest first. */
    public ArrayList<PointTag> getPointPlayListNew(List<ITourData> list) {
        // Each point gets its great-circle distance in metres from the current fix; the input
        // order is not kept.
        Location location = GlobalParam.getInstance().getLocation();
        ArrayList<PointTag> points = new ArrayList<PointTag>();
        for (ITourData data : list) {
            points.add(new PointTag(data, GeoUtils.distance(location.getLatitude(), location.getLongitude(), data.lat, data.lng)));
        }
        // Sorted ascending by distance; Collections.sort is stable, so points at an equal distance
        // keep their input order.
        Collections.sort(points, new Comparator<PointTag>() {
            @Override
            public int compare(PointTag a, PointTag b) {
                return Double.compare(a.distance, b.distance);
            }
        });
        return points;
    }

    /** Plays the nearest point that has a narration file and was not auto-played yet; true when it plays. */
    public boolean updatePlayList(ArrayList<PointTag> points) {
        // Walks the points nearest first, skipping any already auto-played or with no narration
        // file on disk.
        for (PointTag point : points) {
            ITourData data = point.data;
            String path = DefinitionAdv.getNarrationPath(data.id, data.type);
            if (GlobalParam.isAutoPlayed(data) || !FileUtil.fileExist(path)) {
                continue;
            }
            // Marked before playing, so a point whose playback does not start is not tried again,
            // and the loop stops at the first candidate either way.
            GlobalParam.setAutoPlayed(data);
            RingPlayer.getShareRingPlayer().onlinePlay(path, 0, data.name, 0);
            // Example: nearest A was already played, B has no file, C has one: C is marked and
            // played, and the result is whether the player now reports state 1.
            return isMediaPlaying();
        }
        return false;
    }

    public static void setCityModeRadiusNew() {
        // FenceTool applies this radius to every SpotPlace; other objects keep their own range.
        FenceTool.spotRadius = FloatWindowService.setplayRadio;
    }

    public static int autoCityPlayMode() {
        return borderPlayMode(0);
    }

    public static int autoCountryPlayMode() {
        return borderPlayMode(1);
    }

    public static int autoScenePlayMode() {
        return borderPlayMode(2);
    }

    public static int autoWorldPlayMode() {
        // Uses the same type 0 as autoCityPlayMode, so both report on the same area.
        return borderPlayMode(0);
    }

    /** 0 when the user just entered an area of that type and its name is spoken, 1 when it could not be, 2 otherwise. */
    private static synchronized int borderPlayMode(int type) {
        // Takes the first area of the requested type in FenceTool's list; SubObjects are skipped
        // even though they carry type 2.
        ITourData area = null;
        for (ITourData data : FenceTool.getPointPlayList()) {
            if (data.type == type && !(data instanceof SubObject)) {
                area = data;
                break;
            }
        }
        if (area == null) {
            // Being outside every area of the type clears the key, so entering the same area again
            // later is announced again.
            lastBorderKey = "";
            return 2;
        }
        // Still inside the area announced last, so nothing more is said.
        if (lastBorderKey.equals(type + "_" + area.id)) {
            return 2;
        }
        // Stored before speaking, so a failed speak (result 1) is not retried for the same area.
        // Example: entering city 5 stores "0_5" and speaks; the next call while still inside it
        // returns 2.
        lastBorderKey = type + "_" + area.id;
        // QUEUE_FLUSH drops whatever the engine was still saying in favour of this name.
        return instance.tts.speak(area.name, TextToSpeech.QUEUE_FLUSH, null, "border") == TextToSpeech.SUCCESS ? 0 : 1;
    }

    public static void setBorderPlayTts(boolean playing) {
        borderPlayTts = playing;
    }
}
