/*
 * Loads city, scene and spot data through TestSupport and DataLoad, opens NewModuleCityActivity on
 * them in style 1 or 2, and checks the rows or grid cells of its RecyclerView and the activities
 * each tap starts. load writes and loads the JSON and returns the tour data, open wraps it in a
 * DownloadDataPackageObject sent as the "object" extra, and cell and next read back what the page
 * did. Some tests also serve images and data packs from the content server, and the last one
 * follows the two report pages to the files they save.
 */
package com.alnora.hbqhd.newmodule;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnora.hbqhd.NewGuidMapActivity_SdkMapNew;
import com.alnora.hbqhd.R;
import com.alnora.hbqhd.SpotTrueVoiceActivity;
import com.alnora.hbqhd.TestSupport;
import com.alnora.hbqhd.WebViewWindow;
import com.alnora.hbqhd.data.CityObject;
import com.alnora.hbqhd.data.DataLoad;
import com.alnora.hbqhd.data.ITourData;
import com.alnora.hbqhd.data.TourDataTool;
import com.alnora.hbqhd.happytour.download.FileUtil;
import com.alnora.hbqhd.happytour.utils.DefinitionAdv;
import com.alnora.hbqhd.spotrectification.SpotImageErrorActivity;
import com.alnora.hbqhd.spotrectification.SpotOtherErrorActivity;
import com.alnora.hbqhd.total.model.DownloadDataPackageObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NewModuleCityActivityTest {
    // spot 1001: complex items of media types 3, 1, 2, 5
    static final String SPOT = "{'id':1001,'audio_flag':true,'thumb':'t','complex':[{'id':1,'media_type_id':3,'thumb':'t'},"
            + "{'id':2,'media_type_id':1,'title':'W','url':'u','thumb':'t'},{'id':3,'media_type_id':2},{'id':4,'media_type_id':5}]}";
    /**
     * Scene 10 holds SPOT, spot 1002 with audio and no complex items, and spot 1003 without
     * audio_flag.
     */
    static final String SCENE = "{'id':10,'type':2,'name':'S','thumb':'t','spots':[" + SPOT
            + ",{'id':1002,'name':'L','audio_flag':true,'thumb':'t'},{'id':1003}]}";

    /**
     * City 1 with subs 10 and 11, whose truevoice counts are the two arguments, and spots 101,
     * with audio, and 102, without; only sub 10 has a name and a thumb.
     */
    static String city(int voice10, int voice11) {
        return "{'id':1,'type':0,'name':'C','subs':[{'id':10,'name':'A','truevoice':" + voice10 + ",'thumb':'c10'},{'id':11,'truevoice':"
                + voice11 + "}],'spots':[{'id':101,'audio_flag':true},{'id':102}]}";
    }

    /**
     * Writes the JSON, loads it with 1 as the third argument, and returns the fully loaded tour
     * data for that id and type.
     */
    static ITourData load(int id, int type, String json) throws Exception {
        TestSupport.writeData(id, type, json);
        DataLoad.startDataLoad(id, type, 1);
        return TourDataTool.getCompleteTourDataForId(id, type);
    }

    static Activity open(ITourData data, int style) {
        DownloadDataPackageObject o = TourDataTool.getDownloadDataPackageObject(data);
        o.ActivityStyleType = style;
        return open(NewModuleCityActivity.class, new Intent().putExtra("object", o));
    }

    static Activity open(Class<? extends Activity> cls, Intent intent) {
        // Idling the main looper after setup runs the tasks the page posted, so tests see the
        // filled list.
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recyclerView);
    }

    static View cell(Activity a, int pos) {
        // A cell that is not laid out gives a null view holder and a NullPointerException here.
        return list(a).findViewHolderForAdapterPosition(pos).itemView;
    }

    static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    static Intent next(Activity a, Class<?> cls) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next start
        // in order; when nothing was started, the null fails on getComponent.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    @Before
    public void setUp() {
        TestSupport.init();
    }

    @Test
    public void cityRowsWithPictureOpenStyle2Page() throws Exception {
        // The server holds sub 10's thumb c10; the test expects it shown and cached under
        // SUMMERPALACE_PATH.
        FileUtil.createFile(new File(TestSupport.server(), "image/c10").getPath(), "x");
        // With counts 3 and 1, each sub gets a row after the city row, three items in all.
        Activity a = open(load(1, 0, city(3, 1)), 1);
        assertEquals(3, list(a).getAdapter().getItemCount());
        assertEquals("C", text(cell(a, 0), R.id.tv_name));
        assertEquals("A", text(cell(a, 1), R.id.tv_name));
        // Row 1 shows sub 10's truevoice count, 3.
        assertEquals(a.getString(R.string.include_audio_count, 3), text(cell(a, 1), R.id.tv_count));
        ImageView image = cell(a, 1).findViewById(R.id.imageView);
        TestSupport.waitFor(() -> image.getDrawable() != null);
        assertTrue(new File(DefinitionAdv.SUMMERPALACE_PATH + "image/c10").exists());

        // Tapping a sub row opens the page again for sub 10 in style 2.
        cell(a, 1).performClick();
        DownloadDataPackageObject o = (DownloadDataPackageObject) next(a, NewModuleCityActivity.class).getSerializableExtra("object");
        assertEquals(10, o.id);
        assertEquals(2, o.ActivityStyleType);
    }

    @Test
    public void cityWithoutTrueVoiceSwitchesToGrid() throws Exception {
        Activity a = open(load(1, 0, city(0, 0)), 1);
        assertTrue(list(a).getLayoutManager() instanceof GridLayoutManager);
        // the city, its spot with audio, the footer
        assertEquals(3, list(a).getAdapter().getItemCount());
        // a true-voice count of 1 keeps the list, with a row for it
        assertEquals(2, list(open(load(1, 0, city(1, 0)), 1)).getAdapter().getItemCount());
    }

    @Test
    public void pageWithoutObjectFinishesAndCloses() {
        ActivityController<NewModuleCityActivity> page = Robolectric.buildActivity(NewModuleCityActivity.class, new Intent()).setup();
        // An intent with no "object" extra must leave the page finishing right after setup.
        assertTrue(page.get().isFinishing());
        page.destroy();
    }

    @Test
    public void packFetchedAfterServerErrorAndRetry() throws Exception {
        File root = TestSupport.server();
        // Sub 10 is opened in style 2 while the server holds no pack for it, so the retry button
        // must appear.
        Activity a = open(((CityObject) load(1, 0, city(3, 1))).subObjectList.get(0), 2);
        View retry = a.findViewById(R.id.btn_retry);
        TestSupport.waitFor(() -> retry.getVisibility() == View.VISIBLE);
        // The zip placed now holds SCENE as data/2_10.json; after retry the grid must show its
        // four cells and hide the progress bar.
        TestSupport.zip(new File(root, "pack/1/2_10.zip"), "data/2_10.json", SCENE);
        retry.performClick();
        TestSupport.waitFor(() -> list(a).getAdapter() != null);
        assertEquals(4, list(a).getAdapter().getItemCount());
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void sceneGridAndNavigation() throws Exception {
        Activity a = open(load(10, 2, SCENE), 2);
        // the banner, spots 1001 and 1002 (1003 has no audio), the footer
        assertEquals(4, list(a).getAdapter().getItemCount());
        assertEquals("S", text(cell(a, 0), R.id.tv_name));
        assertEquals("L", text(cell(a, 2), R.id.tv_name2));
        // Spot 1001, with complex items, shows a count; spot 1002, without them, hides it.
        assertEquals("5", text(cell(a, 1), R.id.tv_complex_num));
        assertEquals(View.GONE, cell(a, 2).findViewById(R.id.tv_complex_num).getVisibility());
        // The banner at 0 and the footer at 3 take all 3 spans, and a spot cell takes 1.
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) list(a).getLayoutManager()).getSpanSizeLookup();
        assertEquals(3, spans.getSpanSize(0));
        assertEquals(1, spans.getSpanSize(2));
        assertEquals(3, spans.getSpanSize(3));

        ((MenuItemImpl) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().getItem(1)).invoke();
        assertEquals(10, TourDataTool.last_select_id);
        assertEquals(2, TourDataTool.last_select_type);
        next(a, NewGuidMapActivity_SdkMapNew.class);
        // A spot with complex items opens another page for it, and a spot without them opens
        // SpotTrueVoiceActivity.
        cell(a, 1).performClick();
        assertEquals(1001, ((DownloadDataPackageObject) next(a, NewModuleCityActivity.class).getSerializableExtra("object")).id);
        cell(a, 2).performClick();
        next(a, SpotTrueVoiceActivity.class);
    }

    @Test
    public void spotComplexItemsAndWebLink() throws Exception {
        Activity a = open(load(1001, 3, SPOT), 2);
        // the spot, items of media types 3 and 1, the footer
        assertEquals(4, list(a).getAdapter().getItemCount());
        // Cell 2 is the media-type-1 item, whose title and url go to WebViewWindow as extras.
        cell(a, 2).performClick();
        Intent i = next(a, WebViewWindow.class);
        assertEquals("W", i.getStringExtra("title"));
        assertEquals("u", i.getStringExtra("url"));
    }

    @Test
    public void reportsSavedWhereSplashUploads() throws Exception {
        Activity a = open(load(10, 2, SCENE), 2);
        // Tour-data id under which both reports must be filed.
        int id = TourDataTool.getTourDataId(2, 10);
        // Cell 3 is the footer here, after the banner and the two spots with audio.
        cell(a, 3).findViewById(R.id.ll_spot_info).performClick();
        Intent i = next(a, SpotOtherErrorActivity.class);
        assertEquals(id, i.getIntExtra("itourid", 0));
        Activity r = open(SpotOtherErrorActivity.class, i);
        // The form is the content view's first child; the test uses its child 0 as the text field
        // and child 1 as the submit button.
        ViewGroup form = (ViewGroup) ((ViewGroup) r.findViewById(android.R.id.content)).getChildAt(0);
        File folder = new File(DefinitionAdv.AUDIOTOUR_PATH + r.getPackageName() + "/yhy_onsite/" + id);
        // An empty report must only toast, so the folder is still missing and listFiles returns
        // null.
        form.getChildAt(1).performClick();
        assertEquals(r.getString(R.string.empty_report), ShadowToast.getTextOfLatestToast());
        assertNull(folder.listFiles());
        ((EditText) form.getChildAt(0)).setText("wrong");
        form.getChildAt(1).performClick();
        // With text filled in, the report is saved as a .txt file in the folder for this id.
        assertTrue(folder.listFiles()[0].getName().endsWith(".txt"));

        cell(a, 3).findViewById(R.id.ll_spot_pic).performClick();
        r = open(SpotImageErrorActivity.class, next(a, SpotImageErrorActivity.class));
        ((ViewGroup) r.findViewById(android.R.id.content)).getChildAt(0).performClick();
        File pic = new File(DefinitionAdv.SUMMERPALACE_PATH, "p.jpg");
        FileUtil.createFile(pic.getPath(), "x");
        shadowOf(r).receiveResult(shadowOf(r).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        // The picked image must land in the upload folder under a name starting with the tour-data
        // id and an underscore.
        assertTrue(new File(DefinitionAdv.SUMMERPALACE_IMAGE_UPLOAD_PATH).listFiles()[0].getName().startsWith(id + "_"));
    }
}
