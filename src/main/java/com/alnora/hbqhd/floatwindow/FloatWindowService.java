/*
 * Runs a started background service that drives automatic tour narration and watches whether the
 * app is in front. A 3-second timer task and a broadcast receiver both feed autoTourControlInit,
 * and only the action string "autoloop" goes further. A static busy flag, bSpeakServiceStatus,
 * timestamped in lastTimerSetStatus, lets only one narration check run at a time. The flag is set
 * before the checks and cleared by each failing guard, or after the background task through the
 * main-thread handler with a delay of 0, 100 or 5000 ms. A second 3-second timer tracks
 * foreground/background switches and resets a location success counter on return.
 */
package com.alnora.hbqhd.floatwindow;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.alnora.hbqhd.MyApp;
import com.alnora.hbqhd.NewGuidMapActivity_SdkMapNew;
import com.alnora.hbqhd.data.ITourData;
import com.alnora.hbqhd.data.SubObject;
import com.alnora.hbqhd.happytour.map.utils.GeoUtils;
import com.alnora.hbqhd.happytour.utils.GenUtil;
import com.alnora.hbqhd.rangeaudio.PointTag;
import com.alnora.hbqhd.service.GlobalParam;
import com.alnora.hbqhd.trace.DateUtil;
import com.alnora.hbqhd.trace.TracePointFilter;
import com.iflytek.cloud.SpeechUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FloatWindowService extends Service {
    /**
     * Static busy flag shared by every caller; true while a narration check or its hold-off delay
     * is in progress, false when the next tick may start a new check.
     */
    private static boolean bSpeakServiceStatus = false;
    /**
     * Runs the delayed flag changes posted by setSpeakStatus on the looper of the thread that
     * created it.
     */
    private static Handler handlerSpeak = new Handler();
    /**
     * Playback radius, reloaded from the "range_play" preference on each start command, 20 when
     * unset.
     */
    public static int setplayRadio = 20;

    private Timer timer;
    private Timer timerAutoTour;

    private String TAG = "FloatWindowService";

    /**
     * Tracks the later of GlobalParam's last timestamp and the local clock, pulled back to now
     * when it drifts more than 10 s away.
     */
    private long lastTimer = 0;
    // 判断是否按下home键，判断是否从其他界面切换过来
    private boolean lastHomeMode = false;

    //播报
    public static long lastTimerSetStatus = 0;//上次设置bSpeakServiceStatus状态的时间

    /**
     * 延迟执行，根据参数设置或者还原播报可使用状态
     * handleMessage必须放在UI线程中，所以放这里
     */
    final Handler handler = new Handler() {
        // msg.what carries a delay in milliseconds, not a message type; for example what=5000
        // clears the busy flag 5 s later, and what=0 clears it at once.
        public void handleMessage(Message msg) {

            int iSetDelay = msg.what;//延迟时间

            setSpeakStatus(false, iSetDelay, " handler");
        }
    };

    /**
     * Both branches differ only in the value written; a delay of 0 writes now, any other delay
     * posts a Runnable. Posted changes are never removed, so a delayed value lands regardless of
     * what set the flag in between.
     */
    public static void setSpeakStatus(final boolean bStatus, final int iSetDelay, final String strSource) {
        if (bStatus) {
            if (iSetDelay == 0) {
                setSpeakServiceStatus(true, strSource);
            } else {
                //延迟执行
                handlerSpeak.postDelayed(new Runnable() {
                    public void run() {
                        setSpeakServiceStatus(true, strSource);
                    }
                }, iSetDelay);
            }
        } else {
            if (iSetDelay == 0) {
                setSpeakServiceStatus(false, strSource);
            } else {
                //延迟执行
                handlerSpeak.postDelayed(new Runnable() {
                    public void run() {
                        setSpeakServiceStatus(false, strSource);
                    }
                }, iSetDelay);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is used only through start
        // commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        GenUtil.print(TAG, "FloatWindowService onStartCommand");

        // The null checks keep repeated start commands from scheduling extra timers; each timer
        // fires immediately and then every 3000 ms.
        if (timerAutoTour == null) {
            timerAutoTour = new Timer();
            timerAutoTour.scheduleAtFixedRate(autoLoopTask, 0, 3000);
        }
        if (timer == null) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new RefreshTask(), 0, 3000);
        }

        SharedPreferences prefs = getSharedPreferences("ifremind", Context.MODE_PRIVATE);

        setplayRadio = prefs.getInt("range_play", 20);

        registerBoradcastReceiver();

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered; catching it lets onDestroy
        // still cancel the timers.
        if (mBroadcastReceiver != null) {
            try {
                unregisterReceiver(mBroadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Cancelling and nulling lets a later start command build fresh timers, since a cancelled
        // Timer cannot be rescheduled.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerAutoTour != null) {
            timerAutoTour.cancel();
            timerAutoTour = null;
        }

        super.onDestroy();
    }

    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(MyApp.strBorderPlayCast);
        myIntentFilter.addAction(MyApp.strDownloadFinish);

        // 注册广播
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    /**
     * Runs on the Timer's own thread, so autoTourControlInit is called off the main thread from
     * here.
     */
    TimerTask autoLoopTask = new TimerTask() {
        @Override
        public void run() {
            autoTourControlInit(MyApp.strAutoLoop);
        }
    };

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            autoTourControlInit(action);
        }
    };

    /**
     * 播报开始
     *
     * @param action
     */
    private void autoTourControlInit(String action) {
        MyApp.saveLog("--------------------------  播报控制开始 bSpeakServiceStatus=" + getSpeakServiceStatus() + " action＝" + action, "autoTourControl.log");

        // While busy, a stuck flag is forced clear after 60 s if no media is playing, or after 300
        // s in any case. Example: flag set at t=0, nothing playing, the tick at t≈63 s clears it
        // and the next tick starts a new check.
        if (action.equals("autoloop")) {
            if (getSpeakServiceStatus()) {//进行中，返回
                MyApp.saveLog("进行中，返回", "autoTourControl.log");

                if (System.currentTimeMillis() - lastTimerSetStatus > 60 * 1000 && !MyApp.isMediaPlaying()) {//60秒
                    setSpeakServiceStatus(false, "限制 60秒");
                }

                if (System.currentTimeMillis() - lastTimerSetStatus > 300 * 1000) {//300秒
                    setSpeakServiceStatus(false, "限制 300秒");
                }
            } else {
                //开始状态， 为了控制autoTourControl不重复开启
                setSpeakStatus(true, 0, "autoTourControlInit 开始 ");

                lastTimerSetStatus = System.currentTimeMillis();

                autoTourControl();
            }
        }
    }

    private void autoTourControl() {
        // Each failing guard clears the flag immediately, so the next 3-second tick simply retries
        // the whole chain.
        if (!GeoUtils.gpsIsOpen()) {//没有打开gps
            MyApp.saveLog(" gps Is not Open ", "autoTourControl.log");
            setSpeakStatus(false, 0, "没有打开gps");
            return;
        }

        MyApp.saveLog("NewGuidMapActivity_SdkMapNew.getEnterGuideUI()=" + NewGuidMapActivity_SdkMapNew.getEnterGuideUI(), "autoTourControl.log");
        if (!NewGuidMapActivity_SdkMapNew.getEnterGuideUI()) {//必须在导游UI才执行
            setSpeakStatus(false, 0, "只有进入导游UI，自动播报才继续");
            return;
        }

        boolean isAutoPlay = GlobalParam.getAppAutoPlay();
        MyApp.saveLog("检查是否是自动播报  isAutoPlay=" + isAutoPlay, "autoTourControl.log");

        if (!isAutoPlay) {//检查是否是自动播报
            setSpeakStatus(false, 0, "检查是否是自动播报");
            return;
        }

        if (!GlobalParam.getInstance().locationReady_rough()) {//检查位置是否定位成功 粗略位置就可以
            MyApp.saveLog("检查位置是否定位成功 粗略位置就可以 - 不成功", "autoTourControl.log");

            setSpeakStatus(false, 0, "检查位置是否定位成功 粗略位置就可以 - 不成功");
            return;
        }

        if (NewGuidMapActivity_SdkMapNew.isAnalogPlay) {//过滤条件， 如果在 模拟轨迹中
            setSpeakStatus(false, 0, "isAnalogPlay");
            return;
        }

        if (GlobalParam.isCallPhoneStatus || MyApp.getInstance().recordingMode) {
            setSpeakStatus(false, 0, "过滤条件， 拨打或接听电话,开启录音模式跳过");
            return;
        }

        if (MyApp.isMediaPlaying()) {
            MyApp.saveLog(" 正在进行播报，直接跳过自动播报 ", "autoTourControl.log");
            setSpeakStatus(false, 0, " mediaPlaying");
            return;
        }

        MyApp.saveLog("test3", "autoTourControl.log");

        GlobalParam.checkAutoPlayStatus();//检测自动播报状态

        AutoTourTask autoTourTask = new AutoTourTask();
        Object[] arrObjects = new Object[1];
        // The random string is only stored in strParam and not otherwise used.
        arrObjects[0] = "" + Math.random();
        autoTourTask.execute(arrObjects);
    }

    class AutoTourTask extends AsyncTask<Object, Object, Object> {
        String strParam = "";

        @Override
        protected Object doInBackground(Object[] arrParams) {
            strParam = (String) arrParams[0];

            // doInBackground runs on a worker thread, so every release of the flag below goes
            // through the handler rather than touching it directly.
            MyApp.saveLog("SpeechUtility.getUtility().checkServiceInstalled()= " + SpeechUtility.getUtility().checkServiceInstalled(), "autoTourControl.log");
            MyApp.saveLog("MyApp.checkNetworkStatus()= " + MyApp.checkNetworkStatus(), "autoTourControl.log");

            //判断边界播报的模式
            int iBorderPlay = 2;
            if (GlobalParam.getCurrentAppType() == 1) {
                if (GlobalParam.getInstance().getAppMainSceneType() == 0) {
                    iBorderPlay = MyApp.autoCityPlayMode();
                } else if (GlobalParam.getInstance().getAppMainSceneType() == 1) {
                    iBorderPlay = MyApp.autoCountryPlayMode();
                } else if (GlobalParam.getInstance().getAppMainSceneType() == 2) {
                    iBorderPlay = MyApp.autoScenePlayMode();
                }
            } else {//世界地图
                iBorderPlay = MyApp.autoWorldPlayMode();
            }
            MyApp.saveLog("播报边界控制  iBorderPlay=" + iBorderPlay, "autoTourControl.log");

            //边界播报停止播报
            if (iBorderPlay == 0) {
                MyApp.setBorderPlayTts(true);

                MyApp.saveLog("播报边界而已 5000", "autoTourControl.log");

                //5秒后自动启用自动播报
                int iDelay = 5000;
                Message msg = handler.obtainMessage();
                msg.what = iDelay;
                handler.sendMessage(msg);

                return false;//边界播报，不再执行下面代码
            } else if (iBorderPlay == 1) {
                MyApp.setBorderPlayTts(true);

                MyApp.saveLog("播报边界而已 100", "autoTourControl.log");

                int iDelay = 100;
                Message msg = handler.obtainMessage();
                msg.what = iDelay;
                handler.sendMessage(msg);

                return false;//边界播报，不再执行下面代码
            } else {
                //不是边界播报，可以继续播报
                MyApp.saveLog("不是播报边界，继续", "autoTourControl.log");
            }

            long timersNow = DateUtil.getMillis();
            long lastGpsTimer = GlobalParam.getInstance().getLastGpsTimer();
            // A GPS fix older than 30 s stops the check only in walk mode, releasing the flag at
            // once; other modes carry on with the stale position.
            if (timersNow - lastGpsTimer > 30 * 1000) {
                if (GlobalParam.isWalkMode()) {
                    int iDelay = 0;
                    Message msg = handler.obtainMessage();
                    msg.what = iDelay;
                    handler.sendMessage(msg);

                    MyApp.saveLog("在景区里面,但是gps工作不正常,自动播报不要继续", "autoTourControl.log");
                    return false;
                }
            }

            MyApp app = MyApp.getInstance();

            MyApp.saveLog("找到符合播报条件的景点+景区列表", "autoTourControl.log");
            List<ITourData> iTourDataList = FenceTool.getPointPlayList();

            // Filtering happens before the size check, so a list holding only SubObject entries
            // counts as empty and releases the flag immediately.
            iTourDataList = getAllWithoutSubObject(iTourDataList);//过滤 线 的那个subobject

            if (iTourDataList.size() < 1) {
                MyApp.saveLog("iTourDataList!=null", "autoTourControl.log");

                int iDelay = 0;
                Message msg = handler.obtainMessage();
                msg.what = iDelay;
                handler.sendMessage(msg);
                return false;
            }

            MyApp.setCityModeRadiusNew();//城市模式 设置区域(一般景点,大景区) 播报范围

            // The list is sorted before updatePlayList; if that reports something to play, the
            // flag is held 5 s longer so the next ticks do not start another check during playback
            // start.
            ArrayList<PointTag> pointPlayList = app.getPointPlayListNew(iTourDataList);//排序的

            // 更新自动播放列表
            boolean isPlay = app.updatePlayList(pointPlayList);

            //延迟5秒,启用自动播报
            int iDelay = 0;
            if (isPlay) {
                iDelay = 5000;
            }

            Message msg = handler.obtainMessage();
            msg.what = iDelay;
            handler.sendMessage(msg);

            // The return value is never used; onPostExecute only calls super.
            return true;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
        }
    }

    /**
     * 移除subobject  同一个景区的没有查找的subobject
     */
    private List<ITourData> getAllWithoutSubObject(List<ITourData> iTourDataListIn) {

        // Builds a new list and leaves the input untouched; an empty input gives an empty result.
        List<ITourData> iTourDataList = new ArrayList<ITourData>();
        for (int i = 0; i < iTourDataListIn.size(); i++) {
            ITourData itData = iTourDataListIn.get(i);

            if (itData instanceof SubObject) {
                MyApp.saveLog("getAllWithoutSubObject subobject 过滤掉 " + itData.getTourName(), "autoTourControl.log");
                continue;
            }
            iTourDataList.add(itData);

        }
        return iTourDataList;
    }

    public static boolean isHome() {
        ActivityManager mActivityManager = (ActivityManager) MyApp.getInstance()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Asks only for the single top task; true means its top activity belongs to another
        // package, i.e. the app is in the background.
        List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
        String pkgName = MyApp.getInstance().getPackageName();
        return !pkgName.equalsIgnoreCase(rti.get(0).topActivity.getPackageName());
    }

    class RefreshTask extends TimerTask {
        @Override
        public void run() {
            // Locks on the class object, so it never runs at the same time as other code
            // synchronized on FloatWindowService.class.
            synchronized (FloatWindowService.class) {

                // Called on every tick, whether the app is in the foreground or not.
                MyApp.getInstance().startShakeListener();

                if (isHome()) {
                    lastHomeMode = true;

                } else {
                    GlobalParam gp = GlobalParam.getInstance();
                    // lastTimer only moves forward to GlobalParam's value, never back.
                    if (lastTimer < gp.getLastTimer()) {
                        lastTimer = gp.getLastTimer();
                    }

                    long timer = DateUtil.getMillis();
                    // Example: lastTimer 15 000 ms behind now gives a difference above 10 000, so
                    // it is reset to now; a gap of 8 000 ms leaves it as is.
                    if (Math.abs(timer - lastTimer) > 1000 * 10) {//初始化正常定时时间
                        lastTimer = timer;
                    }

                    // 是否从首页切换过来;如果是重置定位成功次数
                    if (lastHomeMode) {
                        TracePointFilter.locationSuccessNum = 0;
                    }
                    lastHomeMode = false;
                }
            }
        }
    }

    /**
     * 设置播报状态
     */
    public static void setSpeakServiceStatus(boolean bStatus, String source) {
        // Every change is logged with its source, which gives the trace of which guard or delay
        // set or cleared the flag.
        MyApp.saveLog("--------------- setSpeakServiceStatus  source=" + source + " bStatus＝" + bStatus, "autoTourControl.log");

        bSpeakServiceStatus = bStatus;
    }

    /**
     * 获取播报状态
     */
    public static boolean getSpeakServiceStatus() {
        return bSpeakServiceStatus;
    }
}
