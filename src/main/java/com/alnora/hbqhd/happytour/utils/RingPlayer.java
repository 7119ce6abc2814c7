package com.alnora.hbqhd.happytour.utils;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.alnora.hbqhd.ApkXFInstaller;
import com.alnora.hbqhd.MyApp;
import com.alnora.hbqhd.PreferencesUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app's one narration player. Listeners are told on the main thread. */
public class RingPlayer implements MediaPlayer.OnCompletionListener {

    public interface OnStateChangedListener {
        void onStateChanged(int state);

        void onStartOnlinePlay(String url);

        void onPauseEvent(String url, float percentage);

        void onOnlinePlayStop();

        void onError(int error);
    }

    private static RingPlayer shareRingPlayer;
    /** The track loaded by onlinePlay; it stays through stopPlayback, and is "" once a track ends (a shake stop too) or when none. */
    public String currentPlayPath = "";
    private MediaPlayer player;
    private final List<OnStateChangedListener> listeners = new CopyOnWriteArrayList<OnStateChangedListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized RingPlayer getShareRingPlayer() {
        if (shareRingPlayer == null) {
            shareRingPlayer = new RingPlayer();
        }
        return shareRingPlayer;
    }

    public void addListener(OnStateChangedListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OnStateChangedListener listener) {
        listeners.remove(listener);
    }

    /** Plays a narration file from startPos ms; title and the last argument only name the track. */
    public synchronized void onlinePlay(final String path, int startPos, String title, int playType) {
        release();
        currentPlayPath = path;
        try {
            player = new MediaPlayer();
            player.setOnCompletionListener(this);
            player.setDataSource(path);
            player.prepare();
            if (startPos > 0) {
                player.seekTo(startPos);
            }
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            release();
            tell(-1, path);
            return;
        }
        tell(1, path);
    }

    /** Stops playback silently: callers reset their own rows; only a track that ends tells onOnlinePlayStop. */
    public synchronized void stopPlayback() {
        release();
    }

    @Override
    public synchronized void onCompletion(MediaPlayer mp) {
        release();
        currentPlayPath = "";
        tell(0, currentPlayPath);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** 1 while playing, else 0. */
    public synchronized int state() {
        return player != null && player.isPlaying() ? 1 : 0;
    }

    /** Position in the track, 0..1. */
    public synchronized float playProgress() {
        if (player == null || player.getDuration() <= 0) {
            return 0;
        }
        return player.getCurrentPosition() / (float) player.getDuration();
    }

    public int getPlayMode() {
        return PreferencesUtils.getInt(MyApp.getInstance(), ApkXFInstaller.PlayModeKey, 0);
    }

    /** what: 1 started, 0 stopped, -1 failed. */
    private void tell(final int what, final String url) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (OnStateChangedListener listener : listeners) {
                    listener.onStateChanged(what);
                    if (what == 1) {
                        listener.onStartOnlinePlay(url);
                    } else if (what == 0) {
                        listener.onOnlinePlayStop();
                    } else {
                        listener.onError(what);
                    }
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
