/*
 * Robolectric tests that drive NewModuleCityActivity's download menu item and list rows, then
 * build DownloadService from the start intent the page recorded, and judge the result by the
 * overlay, toasts, menu visibility and DownloadService.isThisItemDownload, which reads 0 once a
 * download is complete. Each test must tap before calling runService, because the service is built
 * from the start that the tap recorded, and then wait on the main looper for the outcome. setUp
 * puts a pack for scene 10 of type 2 on the server folder, and tearDown destroys whatever service
 * a test built.
 */
package com.alnora.hbqhd.total.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.alnora.hbqhd.R;
import com.alnora.hbqhd.TestSupport;
import com.alnora.hbqhd.newmodule.NewModuleCityActivity;
import com.alnora.hbqhd.total.model.DownloadDataPackageObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Scene JSON that serves both as the pack's data/2_10.json and as the data written locally
     * before a whole-page test opens the scene.
     */
    private static final String SCENE = "{id:10,type:2,name:S}";
    private Application app;
    /**
     * Set only by runService; it stays null when a test fails before that call, so tearDown checks
     * for null.
     */
    private ServiceController<DownloadService> service;

    @Before
    public void setUp() throws Exception {
        TestSupport.init();
        app = RuntimeEnvironment.getApplication();
        // The pack path follows pack/<type>/<type>_<id>.zip; scene 11 gets no pack, and
        // rowFailureDropsTheItem relies on that.
        TestSupport.zip(new File(TestSupport.server(), "pack/2/2_10.zip"), "data/2_10.json", SCENE);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Passes the package object under "object" and the per-row flag, then runs the activity
     * through setup to its resumed state.
     */
    private NewModuleCityActivity open(int id, int type, int style, boolean perRow) {
        DownloadDataPackageObject o = new DownloadDataPackageObject();
        o.id = id;
        o.type = type;
        o.ActivityStyleType = style;
        Intent intent = new Intent(app, NewModuleCityActivity.class).putExtra("object", o)
                .putExtra(NewModuleCityActivity.FLAG_NEED_DOWNLOAD_DATA_WHEN_IN, perRow);
        NewModuleCityActivity a = Robolectric.buildActivity(NewModuleCityActivity.class, intent).setup().get();
        // Idling the main looper runs the work the page posted during setup, so menus and rows
        // exist when the caller touches them.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    // the city page as MainActivity opens it: rows for scenes 10 (on the server) and 11 (not)
    private NewModuleCityActivity cityPage() throws Exception {
        // The tests address scene 10 at adapter position 1 and scene 11 at position 2.
        TestSupport.writeData(1, 0, "{id:1,type:0,subs:[{id:10,truevoice:2},{id:11,truevoice:2}]}");
        return open(1, 0, 1, true);
    }

    private static View row(NewModuleCityActivity a, int pos) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so a wrong
        // position fails here with a NullPointerException.
        return ((RecyclerView) a.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(pos).itemView;
    }

    // the menu item "download" (the first one), tapped
    private static MenuItem tapDownload(NewModuleCityActivity a) {
        // Asserting visibility first makes a hidden menu item fail the test instead of invoking it
        // silently.
        MenuItem item = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().getItem(0);
        assertTrue(item.isVisible());
        ((MenuItemImpl) item).invoke();
        return item;
    }

    // what the system does with the start that the page recorded
    private void runService() {
        // getNextStartedService removes the recorded intent, so a second call sees only later
        // starts; the service is created and given a start with flags 0 and startId 1.
        service = Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    // taps once, at the first such broadcast
    private static void onBroadcast(Context c, String action, final View tap) {
        // The receiver is registered on the page's context; the tapped flag keeps repeated
        // progress broadcasts from clicking more than once.
        c.registerReceiver(new BroadcastReceiver() {
            private boolean tapped;

            @Override
            public void onReceive(Context context, Intent intent) {
                if (!tapped) {
                    tapped = true;
                    tap.performClick();
                }
            }
        }, new IntentFilter(action));
    }

    @Test
    public void wholePageDownloadHidesOverlayAndMenu() throws Exception {
        TestSupport.writeData(10, 2, SCENE);
        NewModuleCityActivity a = open(10, 2, 2, false);
        MenuItem download = tapDownload(a);
        runService();
        // The overlay is found as the parent of its close button; whole-page success means it
        // becomes GONE and the menu item is hidden.
        View overlay = (View) a.findViewById(R.id.btn_x).getParent();
        TestSupport.waitFor(() -> overlay.getVisibility() == View.GONE);
        assertFalse(download.isVisible());
        assertEquals(0, DownloadService.isThisItemDownload(10, 2, 2));
    }

    @Test
    public void rowDownloadsThenOpensItsPage() throws Exception {
        NewModuleCityActivity a = cityPage();
        // Row 2 (scene 11) is tapped at the first progress broadcast, while scene 10 is still
        // downloading, and that tap is expected to produce the wait_for_next toast.
        onBroadcast(a, "DOWNLOAD_ACTION_PROGRESS", row(a, 2));
        row(a, 1).performClick();
        runService();
        TestSupport.waitFor(() -> row(a, 1).findViewById(R.id.progressView).getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.wait_for_next), ShadowToast.getTextOfLatestToast());
        // A second tap on row 1 must open scene 10's page with ActivityStyleType 2.
        row(a, 1).performClick();
        DownloadDataPackageObject o = (DownloadDataPackageObject) shadowOf(a).getNextStartedActivity().getSerializableExtra("object");
        assertEquals(10, o.id);
        assertEquals(2, o.ActivityStyleType);
    }

    @Test
    public void rowFailureDropsTheItem() throws Exception {
        NewModuleCityActivity a = cityPage();
        // Scene 11 has no pack on the server, so its download fails with the toast checked below.
        row(a, 2).performClick();
        runService();
        TestSupport.waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        // The first start was consumed by runService, so a non-null start here shows that a new
        // tap on the failed row starts the service again.
        row(a, 2).performClick();
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void wholePageOfflineThenCancel() throws Exception {
        TestSupport.writeData(10, 2, SCENE);
        NewModuleCityActivity a = open(10, 2, 2, false);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the page show the no-network toast and start no service.
        shadowOf(cm).setActiveNetworkInfo(null);
        tapDownload(a);
        assertEquals("没有网络", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(cm).setActiveNetworkInfo(online);
        // a pack far bigger than the sockets' buffers, closed at its first progress
        File pack = new File(TestSupport.server(), "pack/2/2_10.zip");
        try (RandomAccessFile f = new RandomAccessFile(pack, "rw")) {
            // 64 << 20 is 67,108,864 bytes (64 MiB), so the transfer is still running when the
            // close button is tapped.
            f.setLength(64 << 20);
        }
        tapDownload(a);
        View close = a.findViewById(R.id.btn_x);
        onBroadcast(a, "DOWNLOAD_ACTION_PROGRESS", close);
        runService();
        while (((View) close.getParent()).getVisibility() != View.GONE) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After the overlay hides, the one-second pause and idle let late work from the stopped
        // download run before the item is checked as not downloaded.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(0, DownloadService.isThisItemDownload(10, 2, 2));

        // the server answers the app's next request: the pack, now whole (a new file, so the
        // old one is not cut short under the server), is fetched
        File whole = new File(pack.getParent(), "whole.zip");
        TestSupport.zip(whole, "data/2_10.json", SCENE);
        // REPLACE_EXISTING is needed because the oversized pack still exists at that path.
        Files.move(whole.toPath(), pack.toPath(), StandardCopyOption.REPLACE_EXISTING);
        tapDownload(a);
        // The second start goes to the same service instance with startId 2, not to a newly built
        // service.
        service.startCommand(0, 2);
        TestSupport.waitFor(() -> DownloadService.isThisItemDownload(10, 2, 2) == 0);
    }

    @Test
    public void cancelBeforeTheServiceStartsAddsNothing() throws Exception {
        TestSupport.writeData(10, 2, SCENE);
        NewModuleCityActivity a = open(10, 2, 2, false);
        tapDownload(a);
        // Close is tapped before the service exists, so the start it receives should add nothing.
        a.findViewById(R.id.btn_x).performClick();
        runService();
        // 20 rounds of idling and 100 ms sleeps give the service about two seconds before the item
        // is checked.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertNotEquals(0, DownloadService.isThisItemDownload(10, 2, 2));
    }
}
