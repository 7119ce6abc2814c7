/*
 * Downloads data packs one at a time on a worker thread fed by broadcasts. An ADD broadcast
 * appends an item and wakes the worker. A DELETE broadcast drops queued items with that id and
 * type and marks the running one cancelled. For each item the worker calls
 * DataDownloadRunnable.fetchPack and broadcasts progress. On success it writes an empty marker
 * file and broadcasts success; on any failure it broadcasts pause. A cancelled item gets no
 * further broadcasts. isThisItemDownload checks the marker file.
 */
package com.alnora.hbqhd.total.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.alnora.hbqhd.happytour.download.FileUtil;
import com.alnora.hbqhd.happytour.utils.DefinitionAdv;
import com.alnora.hbqhd.runnable.DataDownloadRunnable;
import com.alnora.hbqhd.total.model.DownloadDataPackageObject;

import java.util.Iterator;
import java.util.LinkedList;

public class DownloadService extends Service {
    private static final String ADD_ACTION = "com.alnora.hbqhd.DOWNLOAD_ADD";
    private static final String DELETE_ACTION = "com.alnora.hbqhd.DOWNLOAD_DELETE";

    public static boolean isServiceStart;

    /** Guarded by itself, together with current, so a delete never misses the item being taken. */
    private final LinkedList<DownloadDataPackageObject> queue = new LinkedList<DownloadDataPackageObject>();
    private volatile DownloadDataPackageObject current;
    // the item whose download was stopped: no more broadcasts for it
    private volatile DownloadDataPackageObject cancelled;
    private Thread worker;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (queue) {
                if (ADD_ACTION.equals(intent.getAction())) {
                    queue.add((DownloadDataPackageObject) intent.getSerializableExtra("item"));
                    // A single notify is enough because only the worker thread waits on the queue.
                    queue.notify();
                    return;
                }
                int id = intent.getIntExtra("id", -1);
                int type = intent.getIntExtra("type", -1);
                // Every queued match is removed, so an item added twice goes away with one delete.
                for (Iterator<DownloadDataPackageObject> it = queue.iterator(); it.hasNext(); ) {
                    DownloadDataPackageObject o = it.next();
                    if (o.id == id && o.type == type) {
                        it.remove();
                    }
                }
                // The running download is not stopped here; its next progress callback sees
                // cancelled and throws.
                if (current != null && current.id == id && current.type == type) {
                    cancelled = current;
                }
            }
        }
    };

    public static void startDownloadService(Context context) {
        context.startService(new Intent(context, DownloadService.class));
    }

    public static void sendAddDownloadBoradcast(Context context, DownloadDataPackageObject item) {
        context.sendBroadcast(new Intent(ADD_ACTION).putExtra("item", item));
    }

    public static void sendDeleteDownloadItemBroadcast(Context context, int id, int type) {
        context.sendBroadcast(new Intent(DELETE_ACTION).putExtra("id", id).putExtra("type", type));
    }

    public static int isThisItemDownload(int id, int type, int dataType) {
        // Returns 0 when the marker exists and 1 otherwise; the marker sits under download/ and is
        // named like the temp zip, for example 1_2_35.
        return FileUtil.fileExist(markerPath(id, type, dataType)) ? 0 : 1;
    }

    private static String markerPath(int id, int type, int dataType) {
        return DefinitionAdv.AUDIOTOUR_PATH + "download/" + dataType + "_" + type + "_" + id;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isServiceStart = true;
        IntentFilter filter = new IntentFilter(ADD_ACTION);
        filter.addAction(DELETE_ACTION);
        registerReceiver(receiver, filter);
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        synchronized (queue) {
                            // The loop rechecks after each wake, so a spurious wakeup never polls
                            // an empty queue.
                            while (queue.isEmpty()) {
                                queue.wait();
                            }
                            current = queue.poll();
                        }
                        // Runs outside the lock, so add and delete broadcasts are handled while a
                        // pack downloads.
                        download(current);
                        current = null;
                        // Reset after each item. cancelled is compared by identity, so it only
                        // ever matches the object it was set for.
                        cancelled = null;
                    }
                } catch (InterruptedException e) {
                    // service destroyed
                }
            }
        });
        worker.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request announces the service with this broadcast. START_NOT_STICKY means the
        // system does not recreate the service after killing it unless a start is pending.
        sendBroadcast(new Intent("START_SERVICE_BROADCAST_ACTION"));
        return START_NOT_STICKY;
    }

    private void download(final DownloadDataPackageObject item) {
        try {
            DataDownloadRunnable.fetchPack(item.id, item.type, item.downloadType, new FileUtil.OnProgress() {
                @Override
                public void onProgress(long now, long all) {
                    if (cancelled == item) {
                        // Throwing from the callback is how a delete stops a running download; if
                        // the exception reaches the catch below, send drops the pause broadcast
                        // because the item is cancelled.
                        throw new RuntimeException("stopped");
                    }
                    send("DOWNLOAD_ACTION_PROGRESS", item, all, now);
                }
            });
            // The marker is written only after fetchPack has extracted the pack, so
            // isThisItemDownload reports 0 only for a finished pack.
            FileUtil.createFile(markerPath(item.id, item.type, item.downloadType), "");
            send("DOWNLOAD_ACTION_SUCCESS", item, 0, 0);
        } catch (Exception e) {
            send("DOWNLOAD_ACTION_PAUSE", item, 0, 0);
        }
    }

    private void send(String action, DownloadDataPackageObject item, long all, long now) {
        // Besides progress, this also silences success and pause for an item that was deleted or
        // stopped while it ran.
        if (cancelled == item) {
            return;
        }
        Intent intent = new Intent(action);
        intent.putExtra("id", item.id);
        intent.putExtra("type", item.type);
        intent.putExtra("downloadType", item.downloadType);
        intent.putExtra("name", item.name);
        intent.putExtra("allLength", all);
        intent.putExtra("nowLength", now);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        isServiceStart = false;
        // Marks the running item cancelled so its broadcasts stop; the interrupt ends the worker's
        // wait on the queue.
        cancelled = current;
        worker.interrupt();
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
