/*
 * Shows one tour item, passed as a DownloadDataPackageObject extra, as a RecyclerView page,
 * loading the item's data package from local storage and downloading it first when that load
 * fails. onCreate reads the extras and calls getData, which goes through loadMainData into
 * loadCityDataToList or loadExtendDataToList; these pick a linear card list (NewModuleCityAdapter)
 * or a three-column grid (NewModuleSpotAdapter) and fill the shared listDataSource. Audio rows
 * start playback through clickItem and the shared RingPlayer, whose callbacks and a 200 ms Handler
 * poll push play state back into the matching row by md5. Download progress arrives as broadcasts
 * in downloadBroadcastReceiver, which either tracks one row through the now_* fields or drives the
 * MaskView overlay that the download menu item opens.
 */
package com.alnora.hbqhd.newmodule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnora.hbqhd.MyApp;
import com.alnora.hbqhd.NewGuidMapActivity_SdkMapNew;
import com.alnora.hbqhd.R;
import com.alnora.hbqhd.WebViewWindow;
import com.alnora.hbqhd.data.CityObject;
import com.alnora.hbqhd.data.ComplexObject;
import com.alnora.hbqhd.data.DataDownTool;
import com.alnora.hbqhd.data.DataLoad;
import com.alnora.hbqhd.data.ITourData;
import com.alnora.hbqhd.data.SceneObject;
import com.alnora.hbqhd.data.SpotPlace;
import com.alnora.hbqhd.data.SubObject;
import com.alnora.hbqhd.data.TourDataTool;
import com.alnora.hbqhd.happytour.utils.DefinitionAdv;
import com.alnora.hbqhd.happytour.utils.RingPlayer;
import com.alnora.hbqhd.newmodule.view.IOSProgressView;
import com.alnora.hbqhd.newmodule.view.MaskView;
import com.alnora.hbqhd.newmodule.view.StrokeTextView;
import com.alnora.hbqhd.runnable.DataDownloadRunnable;
import com.alnora.hbqhd.service.NetWorkTools;
import com.alnora.hbqhd.spotrectification.SpotImageErrorActivity;
import com.alnora.hbqhd.spotrectification.SpotOtherErrorActivity;
import com.alnora.hbqhd.total.download.DownloadService;
import com.alnora.hbqhd.total.imagedownloader.OnImageDownloadedReturn;
import com.alnora.hbqhd.total.model.DownloadDataPackageObject;
import com.alnora.hbqhd.total.network.IOStatusObject;
import com.alnora.hbqhd.total.network.ServerConnectionReturn;
import com.alnora.hbqhd.trace.DateUtil;
import com.alnora.hbqhd.tts.DownloadAsyncTask;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NewModuleCityActivity extends AppCompatActivity implements RingPlayer.OnStateChangedListener {
    /**
     * Boolean extra key. When true the page runs in per-row download mode: city cards show their
     * download state, and tapping a card that is not downloaded queues that card's package instead
     * of opening it.
     */
    public static final String FLAG_NEED_DOWNLOAD_DATA_WHEN_IN = "FLAG_NEED_DOWNLOAD_DATA_WHEN_IN";
    /**
     * Column count of both grid layouts; the header row and the bottom row span all three columns
     * through their span lookups.
     */
    private static final int spanCount = 3;

    /**
     * Upper bound passed to IOSProgressView and MaskView; play progress and download progress are
     * both computed as percentages, so 100 means complete.
     */
    protected static int SEEK_BAR_MAX = 100;//用于标记当前音频播放进度
    /**
     * Compares by identity against the MenuItem fields, so it works only after onCreateOptionsMenu
     * has stored them. Navigation first records this page's item as the last selected spot, then
     * opens the map screen.
     */
    private MenuItem.OnMenuItemClickListener OnMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item == menuItemDownload) {
                startDownload();
            } else if (item == menuItemToNavigation) {
                TourDataTool.setLast_select_spot(inObject.id, inObject.type, "NewModuleCityActivity menuItemToNavigation");
                Intent intent = new Intent(NewModuleCityActivity.this, NewGuidMapActivity_SdkMapNew.class);
                startActivity(intent);
            }
            return true;
        }
    };
    /**
     * Item this page shows, taken from the "object" extra. When it is missing onCreate finishes
     * before building the layout, so view fields stay null in that case and onDestroy checks it
     * before use.
     */
    private DownloadDataPackageObject inObject;
    /**
     * Rows shared by both adapters: a header DownloadDataPackageObject at index 0, then child
     * packages or ComplexObjects. The adapters hold this same list reference, so rows change by
     * editing this list and then notifying the adapter.
     */
    private List<Object> listDataSource;
    private Toolbar toolbar;
    private MenuItem menuItemDownload;
    private MenuItem menuItemToNavigation;
    private RecyclerView recyclerView;
    /**
     * Replaced by loadCityDataToList or loadExtendDataToList once data is loaded;
     * updateAdaperWhenStyleA checks its class before refreshing download rows.
     */
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    private ProgressBar progressBar;
    private Button btn_retry;
    /**
     * Set from the intent flag. Chooses how the receiver handles download broadcasts: per-row
     * tracking in the city list, or the single overlay for this page's own item.
     */
    private boolean NEED_DOWNLOAD_DATA_WHEN_IN;
    /**
     * 下载需要的信息
     */
    private DownloadDataPackageObject needDownloadWhenStyleA;
    /**
     * Set when the download service is asked to start. The START_SERVICE_BROADCAST_ACTION handler
     * sends the pending add and clears it, so one start request yields one add; stopDownload
     * clears it to drop an add not yet sent.
     */
    private boolean isNeedAddToDownloadService;

    /**
     * Download tracked in per-row mode, copied from progress broadcasts. now_id and now_type both
     * 0 mean nothing is tracked; the success and pause handlers refresh the row and then reset
     * these to 0.
     */
    private int now_id;
    private int now_type;
    private int now_downloadType;
    private float prev_progress;
    private float now_progress;
    /**
     * Action string of the last broadcast for the tracked item. The city binder compares it with
     * the progress and pause actions; it is reset to null together with now_id.
     */
    private String now_message;

    /**
     * Progress overlay inflated over the list by the first startDownload and reused afterwards.
     * Showing and hiding act on its parent view, and the receiver updates it in overlay mode.
     */
    private MaskView maskView;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu items are added in code and kept in fields so the shared click listener can tell
        // them apart by identity.
        menuItemDownload = menu.add(getString(R.string.menu_download));
        menuItemDownload.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItemDownload.setIcon(R.drawable.menu_download);
        menuItemDownload.setOnMenuItemClickListener(OnMenuItemClickListener);

        menuItemToNavigation = menu.add(getString(R.string.btn_guide));
        menuItemToNavigation.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItemToNavigation.setIcon(R.drawable.menu_guide);
        menuItemToNavigation.setOnMenuItemClickListener(OnMenuItemClickListener);

        // Both items start hidden; showMenu decides visibility here and again after the list
        // loads, because the menu can be built before or after the data arrives.
        menuItemDownload.setVisible(false);
        menuItemToNavigation.setVisible(false);

        showMenu();
        return true;
    }

    /**
     * Shows the menu for a grid page (style 2) whose item type is not 3 and whose list already has
     * rows. The download item needs a DownloadService status other than 0 for this item; the
     * navigation item needs no status. It does not hide items, so visibility set earlier stays
     * until the receiver hides the download item on success.
     */
    private void showMenu() {
        if (inObject != null && inObject.ActivityStyleType == 2 && inObject.type != 3) {
            if (listDataSource != null && listDataSource.size() > 0) {
                if (menuItemDownload != null) {
                    // getDataType maps item type 0 to 3 and type 2 to 2, which is the form
                    // DownloadService expects; other types give -1.
                    int downloadStatus = DownloadService.isThisItemDownload(inObject.id, inObject.type, getDataType(inObject.type));
                    if (downloadStatus != 0) {
                        menuItemDownload.setVisible(true);
                    }

                }
                if (menuItemToNavigation != null) {
                    menuItemToNavigation.setVisible(true);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the extras are checked, so onDestroy, which also runs when the page
        // finishes at once for a missing object, has a listener and a receiver to remove.
        RingPlayer.getShareRingPlayer().addListener(this);

        // These four actions are the ones handled in downloadBroadcastReceiver: service started,
        // progress, success and pause.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("START_SERVICE_BROADCAST_ACTION");
        intentFilter.addAction("DOWNLOAD_ACTION_PROGRESS");
        intentFilter.addAction("DOWNLOAD_ACTION_SUCCESS");
        intentFilter.addAction("DOWNLOAD_ACTION_PAUSE");
        registerReceiver(downloadBroadcastReceiver, intentFilter);


        // The object extra is kept only when it is a DownloadDataPackageObject; anything else
        // leaves inObject null and the page closes.
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                if (bundle.getBoolean(FLAG_NEED_DOWNLOAD_DATA_WHEN_IN, false)) {
                    NEED_DOWNLOAD_DATA_WHEN_IN = true;
                }

                Serializable serializable = bundle.getSerializable("object");
                if (serializable != null && serializable instanceof DownloadDataPackageObject) {
                    inObject = (DownloadDataPackageObject) serializable;
                }
            }
        }
        // Finishing here skips setContentView and getData, so no view field is assigned on this
        // path.
        if (inObject == null) {
            finish();
        } else {

            setContentView(R.layout.activity_new_module_main);

            toolbar = (Toolbar) findViewById(R.id.toolbar);


            String name = inObject.getName();

            toolbar.setTitle(name);

            toolbar.setTitleTextColor(Color.WHITE);


            toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_mtrl_am_alpha));
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();//返回上个界面
                }
            });


            listDataSource = new ArrayList<>();


            // Change animations are turned off so the frequent notifyItemChanged calls from play
            // and download progress redraw a row in place instead of cross-fading it.
            recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            btn_retry = (Button) findViewById(R.id.btn_retry);
            // Retry runs the whole load again: a local load first, then a download if that fails.
            btn_retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getData();
                }
            });
            getData();

        }

    }

    /**
     * Shows the spinner and hides retry, then loads. A grid page (style 2) for an item of type 3
     * goes to the extended list (flag 1, built from the item's ComplexObjects); other cases build
     * the child list (flag 0).
     */
    private void getData() {
        progressBar.setVisibility(View.VISIBLE);
        btn_retry.setVisibility(View.GONE);

        if (inObject.ActivityStyleType == 2 && inObject.getType() == 3) {
            loadMainData(inObject.getId(), inObject.getType(), 1);
        } else {
            loadMainData(inObject.getId(), inObject.getType(), 0);
        }

    }

    /**
     * Builds the grid for an item of type 3: a header package first, then the item's
     * ComplexObjects except media types 2 and 5. The lookup reads TourDataTool.allSpotCacheList,
     * which loadMainData has just filled through DataLoad.startDataLoad.
     */
    private void loadExtendDataToList() {

        GridLayoutManager gridLayoutManager = new GridLayoutManager(recyclerView.getContext(), spanCount);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The first position and the last one, which is the bottom row
                // NewModuleSpotAdapter adds after the data, take all three columns. With four data
                // rows getItemCount is 5, so positions 0 and 4 are full width and positions 1 to 3
                // share one row.
                if (position == 0 || position == adapter.getItemCount() - 1) {//数据下载和底部布局占用
                    return spanCount;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new NewModuleSpotAdapter(listDataSource);


        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }

        // When the item is not found the list gets no ComplexObjects, and only the header is
        // inserted below.
        ITourData iTourData = TourDataTool.getTourDataForId(TourDataTool.allSpotCacheList, inObject.getId(), inObject.getType());
        if (iTourData != null) {
            List<ComplexObject> list = iTourData.getComplexList();
            for (int i = 0; i < list.size(); i++) {
                ComplexObject complexObject = list.get(i);
                if (complexObject.media_type_id != 2 && complexObject.media_type_id != 5) {
                    listDataSource.add(complexObject);
                }
            }

        }
        DownloadDataPackageObject downloadDataPackageObject = TourDataTool.getDownloadDataPackageObject(iTourData);
        // The header is inserted at index 0 after the loop, so the complex items keep their order
        // behind it.
        listDataSource.add(0, downloadDataPackageObject);


        // Both callers already run on the UI thread, where runOnUiThread runs the block at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                btn_retry.setVisibility(View.GONE);


                adapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Tries to load the item's all-zip package from local storage and, on success, fills the list
     * right away. Otherwise it starts a download task; when it finishes the package is loaded
     * again and the list is filled on the UI thread. On a download error the spinner is hidden and
     * the retry button shown.
     */
    private void loadMainData(final int iTourId, final int iTourType, final int iFlag) {

        boolean isLoadSuccess = DataLoad.startDataLoad(iTourId, iTourType, DataDownTool.data_type_all_zip);
        if (isLoadSuccess) {
            progressBar.setVisibility(View.GONE);
            btn_retry.setVisibility(View.GONE);
            // iFlag 0 builds the child list and picks the layout from ActivityStyleType; iFlag 1
            // builds the extended grid of ComplexObjects.
            if (iFlag == 0) {
                loadCityDataToList(iTourId, iTourType);
            } else {
                loadExtendDataToList();
            }

        } else {
            // UI changes in both callbacks go through runOnUiThread, so the listener can be called
            // off the UI thread; id and type passed back are used for the reload.
            DataDownloadRunnable.startDownTask(iTourId, iTourType, DataDownTool.data_type_all_zip, new DataDownloadRunnable.OnDownloadListener() {

                @Override
                public void onDownloadFinish(int id, int type) {
                    boolean isLoadSuccess = DataLoad.startDataLoad(id, type, DataDownTool.data_type_all_zip);
                    if (isLoadSuccess) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (iFlag == 0) {
                                    loadCityDataToList(id, type);
                                } else {
                                    loadExtendDataToList();
                                }


                                progressBar.setVisibility(View.GONE);
                                btn_retry.setVisibility(View.GONE);
                            }
                        });
                    }
                }

                @Override
                public void onDownloadError(int id, int type) {
                    Log.d("devtag", "okok:下载错误事件..." + id + "  " + type);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            btn_retry.setVisibility(View.VISIBLE);
                        }
                    });
                }

            });
        }
    }

    /**
     * Picks the layout from ActivityStyleType and fills listDataSource with a header package and
     * its children. Style 1 gets a linear NewModuleCityAdapter and style 2 a grid
     * NewModuleSpotAdapter. A city not in grid mode whose sub objects all have a true-voice count
     * of 0 is switched to style 2 first, so it lists its spots instead.
     */
    private void loadCityDataToList(int iTourId, int iTourType) {


        ITourData iTourData = TourDataTool.getTourDataForId(TourDataTool.allSpotCacheList, iTourId, iTourType);
        if (iTourData != null) {
            // Tour type 0 is the case cast to CityObject here and in the fill step below.
            if (inObject.ActivityStyleType != 2 && iTourData.getTourType() == 0) {
                CityObject cityObject = (CityObject) iTourData;
                int icount = 0;


                // Counts sub objects with recorded voice; for counts 0, 0 and 2 icount ends at 1
                // and the style is kept, while counts 0 and 0 give 0 and switch the page to the
                // grid.
                for (int i = 0; i < cityObject.subObjectList.size(); i++) {
                    SubObject subObject = cityObject.subObjectList.get(i);
                    if (subObject.getTrueVoiceNum() > 0) {
                        icount++;
                    }
                }
                if (icount == 0) {//城市中，没有一个景点是真人讲解，则转换为跳到景点列表
                    inObject.ActivityStyleType = 2;
                }
            }
        }


        // Style 1 is the city card list; its rows are sized to the screen width by
        // NewModuleCityViewHolder.
        if (inObject.ActivityStyleType == 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));

            adapter = new NewModuleCityAdapter(listDataSource);

        } else if (inObject.ActivityStyleType == 2) {
            // Same span rule as the extended grid: header and bottom row full width, other rows
            // one column each.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(recyclerView.getContext(), spanCount);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (position == 0 || position == adapter.getItemCount() - 1) {
                        return spanCount;
                    }
                    return 1;
                }
            });
            recyclerView.setLayoutManager(gridLayoutManager);
            adapter = new NewModuleSpotAdapter(listDataSource);

        }


        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }


        if (iTourData != null) {
            int type = iTourData.getTourType();

            List<DownloadDataPackageObject> listTmp = new ArrayList<>();

            // City in grid mode: header first, then the city's spots from getAllSpotList whose
            // audio flag is set.
            if (type == 0 && inObject.ActivityStyleType == 2) {//当城市是景点列表形式时，加入的是景点列表所有
                DownloadDataPackageObject downloadDataPackageObject = TourDataTool.getDownloadDataPackageObject(iTourData);

                listDataSource.add(downloadDataPackageObject);
                List<SpotPlace> list = ((CityObject) iTourData).getAllSpotList();
                for (int i = 0; i < list.size(); i++) {
                    SpotPlace spotPlace = list.get(i);
                    if (spotPlace.isAudioFlag()) {
                        downloadDataPackageObject = TourDataTool.getDownloadDataPackageObject(spotPlace);
                        listTmp.add(downloadDataPackageObject);
                    }
                }
                listDataSource.addAll(listTmp);
            } else {
                // Other cases collect children first and add the header before them. A scene (type
                // 2) contributes audio-flagged SpotPlaces in grid mode; a city (type 0) reaching
                // here is in list mode and contributes sub objects. Other tour types get just the
                // header.
                DownloadDataPackageObject downloadDataPackageObject = null;
                if (iTourData.getTourType() == 2) {
                    List<ITourData> list = ((SceneObject) iTourData).getAllITourData();

                    for (int i = 0; i < list.size(); i++) {
                        ITourData itData = list.get(i);
                        if (itData instanceof SpotPlace) {
                            // list.get(i) is the same element as itData, cast to read its audio
                            // flag.
                            if (inObject.ActivityStyleType == 2 && ((SpotPlace) list.get(i)).isAudioFlag()) {
                                downloadDataPackageObject = TourDataTool.getDownloadDataPackageObject(itData);
                                listTmp.add(downloadDataPackageObject);
                            }
                        }
                    }
                } else if (iTourData.getTourType() == 0) {

                    List<SubObject> list = ((CityObject) iTourData).subObjectList;
                    for (int i = 0; i < list.size(); i++) {
                        SubObject subObject = list.get(i);
                        // In list mode a sub object is listed when its true-voice count is above 0,
                        // the same test that kept the page in list mode above.
                        if (subObject.getTrueVoiceNum() > 0) {
                            downloadDataPackageObject = TourDataTool.getDownloadDataPackageObject(subObject);
                            listTmp.add(downloadDataPackageObject);
                        }
                    }
                }

                // Header built from the item itself so index 0 describes the page item, matching
                // the position-0 rules in both adapters and in clickItem.
                downloadDataPackageObject = TourDataTool.getDownloadDataPackageObject(iTourData);

                listDataSource.add(downloadDataPackageObject);//先加第一个对象。再加后面的列表

                listDataSource.addAll(listTmp);

            }
            // showMenu runs again now that the list has rows, since the menu may have been created
            // while it was empty.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMenu();
                    adapter.notifyDataSetChanged();
                }
            });

        }


    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        // Playback is stopped on exit only in play mode 0; other modes keep playing after the page
        // closes, but its seek-bar poll ends. The listener and receiver added in onCreate are
        // removed here.
        if (RingPlayer.getShareRingPlayer().getPlayMode() == 0) {
            RingPlayer.getShareRingPlayer().stopPlayback();
        }
        RingPlayer.getShareRingPlayer().removeListener(this);
        // Removing the poll keeps mUpdateSeekBar from running against a destroyed page while
        // play_refresh is still true.
        mHandler.removeCallbacks(mUpdateSeekBar);
        Log.d("XXBB", "XXBB  onDestroy...");
        unregisterReceiver(downloadBroadcastReceiver);
        // stopDownload reads inObject.id, so it runs only when the page received its object.
        if (inObject != null) {
            stopDownload();
        }
        System.gc();
        super.onDestroy();
    }

    /**
     * md5 of the audio row that is playing or being loaded; rows match on it in both adapters and
     * in updateSeekBarProgressOrStatus. null means no row is active.
     */
    private String play_md5;
    /**
     * Status handed to the active row's IOSProgressView: clickItem sets 0 when a request starts,
     * playback callbacks and the poll set 2, and stop or failure sets 1.
     */
    private int play_status;
    /**
     * RingPlayer.playProgress() multiplied by 100 to match SEEK_BAR_MAX; a player value of 0.42
     * becomes 42.
     */
    private float nowPlayProgress;

    /**
     * Starts audio for a tapped row. A package uses its audio md5 and a local file named from id
     * and type; a ComplexObject needs media type 3 and uses its source md5 as file name. A type 3
     * package with complex items, tapped anywhere but the header, opens a nested grid page
     * instead. An existing file plays after 200 ms unless it is already RingPlayer's current path,
     * in which case playback stops and the path is cleared, so a second tap stops the row. A
     * missing file is downloaded first.
     */
    public void clickItem(int pos, Object obj) {
        if (obj == null) return;

        // The previously active row is pushed back to idle while play_md5 still points at it,
        // because updateSeekBarProgressOrStatus finds rows through play_md5.
        if (play_md5 != null) {
            play_status = 1;
            nowPlayProgress = 0;
            updateSeekBarProgressOrStatus();
            play_md5 = null;
        }
//        data_type 由播放的文件md5，数据来源，数据ID，数据类型 唯一确定地址
        int id = 0;
        int type = 0;
        int data_type = NetWorkTools.Audio_Data_Type_Main;
        String audio_file_md5 = null;
        boolean isComplex = false;
        if (obj instanceof DownloadDataPackageObject) {
            DownloadDataPackageObject downloadDataPackageObject = (DownloadDataPackageObject) obj;
            id = downloadDataPackageObject.id;
            type = downloadDataPackageObject.type;
            audio_file_md5 = downloadDataPackageObject.audio_file_md5;
            data_type = NetWorkTools.Audio_Data_Type_Main;

            // Position 0 is the header and plays its own audio instead of opening a page.
            if (pos != 0) {
                if (downloadDataPackageObject.getType() == 3 && downloadDataPackageObject.complex_num > 0) {//点击下载项

                    // Playback is stopped before a nested page opens so audio from this list does
                    // not continue there.
                    RingPlayer.getShareRingPlayer().stopPlayback();//当详细列表中有语音时，到下一级页面时，停止语音播放

                    Intent intent = new Intent(NewModuleCityActivity.this, NewModuleCityActivity.class);
                    Bundle bundle = new Bundle();
                    // The nested page is forced to grid style, which with type 3 sends its getData
                    // to the extended list.
                    downloadDataPackageObject.ActivityStyleType = 2;

                    bundle.putSerializable("object", downloadDataPackageObject);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    return;
                }
            }
        } else if (obj instanceof ComplexObject) {
            isComplex = true;
            ComplexObject complexObject = (ComplexObject) obj;
            // Non-audio complex items are opened as web pages by the row's main click, so a play
            // tap on them does nothing.
            if (complexObject.media_type_id != 3) {
                Log.d("devtag", "5522233:hao a ");
                return;
            }
            id = complexObject.id;
            type = complexObject.type;
            data_type = NetWorkTools.Audio_Data_Type_Complex;
            audio_file_md5 = complexObject.source;

        }

        // The row is marked as requested (status 0) before the file check so its button updates
        // while the file is looked up or fetched.
        play_md5 = audio_file_md5;
        play_status = 0;
        updateSeekBarProgressOrStatus();

        String path = getLocalAudioPath(id, type);
        // Complex audio lives under its md5 file name instead of the id and type name.
        if (isComplex) {
            path = getLocalComplextAudioPath(play_md5);
        }

        File file = new File(path);
        if (!file.exists()) {
            // A missing local file is fetched only for a 32-character md5. Otherwise nothing is
            // fetched or played, and the row goes back to idle.
            if (audio_file_md5 != null && audio_file_md5.length() == 32) {
                final String strUrl = NetWorkTools.getAudioUrl(audio_file_md5, id, type, data_type);

                // A status of 0 from MyApp.checkNetworkStatus is handled as no network: a toast,
                // and the row goes back to idle.
                if (MyApp.checkNetworkStatus() == 0) {
                    Toast.makeText(NewModuleCityActivity.this, getResources().getString(R.string.no_network_play), Toast.LENGTH_SHORT).show();
                    play_status = 1;
                    nowPlayProgress = 0;
                    updateSeekBarProgressOrStatus();
                } else {
                    // The task downloads the audio to the local path; the callback gets the saved
                    // path in ioStatusObject.savePath.
                    DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask(strUrl, path, null, new ServerConnectionReturn() {

                        @Override
                        public void ServerConnectionReturn(IOStatusObject ioStatusObject) {

                            MyApp.saveLog("ServerConnectionReturn ServerConnectionReturn  called ioStatusObject.getStatus()=" + ioStatusObject.getStatus(), "logtts.txt");
                            String strPathFinal = ioStatusObject.savePath;
                            // Status 111 is the value handled as success; any other status shows a
                            // server error toast, resets the row and clears RingPlayer's current
                            // path.
                            if (ioStatusObject.getStatus() == 111) {
                                MyApp.saveLog("真人语音存在， 下载成功  strPathFinal=" + strPathFinal, "logtts.txt");
                                RingPlayer.getShareRingPlayer().stopPlayback();
                                play_status = 1;
                                updateSeekBarProgressOrStatus();
                                if (!RingPlayer.getShareRingPlayer().currentPlayPath.equalsIgnoreCase(strPathFinal)) {
                                    final String pathIt = strPathFinal;
                                    // Playback starts 200 ms later through mHandler;
                                    // onStartOnlinePlay then moves the row to status 2 and starts
                                    // the poll.
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            RingPlayer.getShareRingPlayer().onlinePlay(pathIt, 0, DefinitionAdv.sScenicName, 0);
                                        }
                                    }, 200);
                                }
                            } else {
                                Toast.makeText(NewModuleCityActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();

                                play_status = 1;
                                nowPlayProgress = 0;
                                updateSeekBarProgressOrStatus();

                                // Clearing the current path keeps a later tap on the same file
                                // from being taken as a stop request.
                                RingPlayer.getShareRingPlayer().currentPlayPath = "";
                                MyApp.saveLog("真人语音没有下载成功  strPathFinal=" + strPathFinal, "logtts.txt");
                            }
                        }
                    });
                    downloadAsyncTask.execute();

                }
            } else {
                // No usable 32-character md5, so the row returns to idle without a request.
                play_status = 1;
                updateSeekBarProgressOrStatus();
            }

        } else {
            Log.d("XXBB", "audio path " + path);
            RingPlayer.getShareRingPlayer().stopPlayback();
            play_status = 1;
            updateSeekBarProgressOrStatus();
            // currentPlayPath is compared ignoring case; a match means this file was the one
            // playing, so stopPlayback above ends it and nothing restarts.
            if (!RingPlayer.getShareRingPlayer().currentPlayPath.equalsIgnoreCase(path)) {
                final String pathIt = path;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RingPlayer.getShareRingPlayer().onlinePlay(pathIt, 0, DefinitionAdv.sScenicName, 0);
                    }
                }, 200);

            } else {
                // Clearing the path means the next tap on this row plays it again instead of
                // stopping.
                RingPlayer.getShareRingPlayer().currentPlayPath = "";
            }
        }
    }

    /**
     * Builds the local brief-audio file from the audio directory, a prefix, the id and a shared
     * suffix: c_ for type 0, s_ for type 2, none for type 3. Type 2 with id 15 gives the audio
     * directory plus "s_15" plus the suffix. Other types return an empty string.
     */
    public String getLocalAudioPath(int id, int type) {
        String path = "";
        if (type == 0) {
            path = DefinitionAdv.getAudioPath() + "c_" + id + DefinitionAdv.SUMMERPALACE_SPOT_BRIEF_AUDIO;
        } else if (type == 2) {
            path = DefinitionAdv.getAudioPath() + "s_" + id + DefinitionAdv.SUMMERPALACE_SPOT_BRIEF_AUDIO;
        } else if (type == 3) {
            path = DefinitionAdv.getAudioPath() + id + DefinitionAdv.SUMMERPALACE_SPOT_BRIEF_AUDIO;
        }
        return path;
    }

    /**
     * Complex audio is stored directly in the audio directory under its md5.
     */
    public String getLocalComplextAudioPath(String strAudioMd5) {
        return DefinitionAdv.getAudioPath() + strAudioMd5;
    }


    /**
     * Gates the seek-bar poll: onStartOnlinePlay sets it, while a stop or a play-button tap clears
     * it, so a step already queued does nothing and the repost chain ends.
     */
    private boolean play_refresh = false;

    /**
     * Created while the activity is constructed on the main thread, so delayed play starts and
     * poll steps run on the UI thread.
     */
    protected final Handler mHandler = new Handler();
    long lastUserTouchTimer = 0;

    private void updatetimer() {
        lastUserTouchTimer = DateUtil.getMillis();
    }

    /**
     * Poll step; it calls updateSeekBar, which reposts this Runnable, only while play_refresh is
     * true.
     */
    protected final Runnable mUpdateSeekBar = new Runnable() {
        @Override
        public void run() {
            if (play_refresh) {
                updateSeekBar();
            }
        }

    };


    /**
     * One poll step: when RingPlayer's state is 1 the active row gets the current progress and
     * status 2. It reposts itself every 200 ms, five steps a second, until play_refresh is cleared
     * or onDestroy removes it.
     */
    protected void updateSeekBar() {
        updatetimer();
        Log.d("onlinePlayerror", "updateSeekBar called");

        if (RingPlayer.getShareRingPlayer().state() == 1) {
            Log.d("onlinePlayerror", "updateSeekBar called 1");
            nowPlayProgress = RingPlayer.getShareRingPlayer().playProgress() * 100;
            play_status = 2;
            updateSeekBarProgressOrStatus();
        }

        mHandler.postDelayed(mUpdateSeekBar, 200);
    }


    @Override
    public void onStateChanged(int state) {

    }

    /**
     * The first poll step is posted 400 ms after play starts; later steps follow every 200 ms.
     */
    @Override
    public void onStartOnlinePlay(String url) {
        play_refresh = true;
        mHandler.postDelayed(mUpdateSeekBar, 400);
        play_status = 2;
        updateSeekBarProgressOrStatus();
    }

    @Override
    public void onPauseEvent(String url, float percentage) {
    }

    /**
     * Status is pushed before play_md5 is cleared, because updateSeekBarProgressOrStatus returns
     * early when play_md5 is null and the row would keep its playing look.
     */
    @Override
    public void onOnlinePlayStop() {
        play_refresh = false;
        play_status = 1;
        updateSeekBarProgressOrStatus();
        play_md5 = null;
    }

    @Override
    public void onError(int error) {
    }


    /**
     * Linear list of full-width city cards for style 1. Each card shows a thumbnail, a name and an
     * audio count; in per-row download mode it also shows download state from DownloadService and
     * the now_* fields. A tap opens a grid page for the card or, in download mode, queues its
     * download.
     */
    class NewModuleCityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public List<Object> dataSource;

        public NewModuleCityAdapter(List<Object> dataSource) {
            this.dataSource = dataSource;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_new_module_city_view_holder, parent, false);
            return new NewModuleCityViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof NewModuleCityViewHolder) {
                NewModuleCityViewHolder viewHolder = (NewModuleCityViewHolder) holder;

                Object object = dataSource.get(position);
                if (object instanceof DownloadDataPackageObject) {
                    DownloadDataPackageObject downloadDataPackageObject = (DownloadDataPackageObject) object;
                    viewHolder.tv_name.setText(downloadDataPackageObject.getName());

                    // The image view's tag holds the key of the image it shows or is loading. A
                    // recycled holder with the same key is left alone; a different key clears the
                    // picture and starts a new load.
                    if (downloadDataPackageObject.thumb_file_md5 != null) {
                        String key = downloadDataPackageObject.thumb_file_md5;
                        boolean needAddPic = false;
                        if (viewHolder.imageView.getTag() == null) {
                            needAddPic = true;
                        } else if (!viewHolder.imageView.getTag().equals(key)) {
                            needAddPic = true;
                        }

                        if (needAddPic) {
                            viewHolder.imageView.setTag(key);
                            viewHolder.imageView.setImageDrawable(null);
                            MyApp.getInstance().loadMidImageUnlimted(key, viewHolder.imageView, new OnImageDownloadedReturn() {
                                @Override
                                public void onSuccess(final Bitmap bmp, Object name, final ImageView iv, boolean isFromMemory) {
                                    final ImageView imageView = viewHolder.imageView;
                                    // The tag is checked again when the bitmap arrives, so a late
                                    // result for a holder since rebound to another row is dropped.
                                    if (key.equals(imageView.getTag())) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                imageView.setImageBitmap(bmp);
                                                // Fades the new image in from half to full opacity
                                                // over 200 ms and keeps the end state.
                                                AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 1.0f);
                                                alphaAnimation.setFillAfter(true);
                                                alphaAnimation.setDuration(200);
                                                imageView.startAnimation(alphaAnimation);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailed() {

                                }
                            });
                        }

                    }
                    // Count shown on the card: audio_num 4 plus complex_num 2 shows 6.
                    int iAudio_count = downloadDataPackageObject.audio_num + downloadDataPackageObject.complex_num;
                    viewHolder.tv_count.setText(String.format(getString(R.string.include_audio_count), iAudio_count));

                    if (NEED_DOWNLOAD_DATA_WHEN_IN) {
                        int dataDownloadStatus = DownloadService.isThisItemDownload(downloadDataPackageObject.id, downloadDataPackageObject.type, getDataType(downloadDataPackageObject.type));
                        // Status 0 is what the click handler treats as downloaded: the progress
                        // view shows, the need-download marker hides, and the mask is filled
                        // without animation.
                        if (dataDownloadStatus == 0) {
                            viewHolder.progressView.setVisibility(View.VISIBLE);
                            viewHolder.view_needDownload.setVisibility(View.GONE);

                            viewHolder.maskView.setProgress(SEEK_BAR_MAX, SEEK_BAR_MAX, false);
                            viewHolder.tv_count.setText(String.format(getString(R.string.include_audio_count), iAudio_count));

                            viewHolder.tv_download_type.setVisibility(View.GONE);

                        } else {
                            // Undownloaded city cards (type 0) use the string that says data is
                            // included.
                            if (downloadDataPackageObject.type == 0) {
                                viewHolder.tv_count.setText(String.format(getString(R.string.include_audio_count_with_data), iAudio_count));
                            }

                            // The card is the tracked download: progress animates the mask, and
                            // city cards label whether data (downloadType 1) or audio (2) is being
                            // fetched.
                            if (now_type == downloadDataPackageObject.type && now_id == downloadDataPackageObject.id) {
                                if (now_message.equals("DOWNLOAD_ACTION_PROGRESS")) {
                                    viewHolder.maskView.setProgress(now_progress, SEEK_BAR_MAX, true);

                                    //下载方式，数据和音频
                                    if (downloadDataPackageObject.type == 0) {
                                        viewHolder.tv_download_type.setVisibility(View.VISIBLE);
                                        String name = null;
                                        if (now_downloadType == 1) {
                                            name = getString(R.string.download_data_now);
                                        } else if (now_downloadType == 2) {
                                            name = getString(R.string.download_audio_now);
                                        }
                                        viewHolder.tv_download_type.setText(name);
                                    }

                                } else if (now_message.equals("DOWNLOAD_ACTION_PAUSE")) {

                                    viewHolder.tv_download_type.setVisibility(View.GONE);
                                    viewHolder.maskView.setProgress(SEEK_BAR_MAX, SEEK_BAR_MAX, false);

                                }
                            } else {
                                viewHolder.tv_download_type.setVisibility(View.GONE);
                                viewHolder.view_needDownload.setVisibility(View.VISIBLE);
                                viewHolder.progressView.setVisibility(View.GONE);

                            }

                        }
                    } else {
                        // Outside download mode the type label stays hidden for recycled holders.
                        viewHolder.tv_download_type.setVisibility(View.GONE);
                    }
                }

            }
        }

        @Override
        public int getItemCount() {
            return dataSource.size();
        }

        public class NewModuleCityViewHolder extends RecyclerView.ViewHolder {
            public ImageView imageView;
            public StrokeTextView tv_name;
            public StrokeTextView tv_count;
            public TextView tv_download_type;
            public Button button;
            public MaskView maskView;

            public View view_needDownload;
            public IOSProgressView progressView;

            public NewModuleCityViewHolder(View itemView) {
                super(itemView);

                // Card is the full screen width and half as tall; on a 1080 px wide screen that is
                // 1080 by 540.
                DisplayMetrics displayMetrics = new DisplayMetrics();
                WindowManager windowManager = NewModuleCityActivity.this.getWindowManager();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);


                itemView.getLayoutParams().width = displayMetrics.widthPixels;
                itemView.getLayoutParams().height = (int) (displayMetrics.widthPixels / 2.0f);

                imageView = (ImageView) itemView.findViewById(R.id.imageView);
                imageView.getLayoutParams().width = itemView.getLayoutParams().width;
                imageView.getLayoutParams().height = itemView.getLayoutParams().height;

                progressView = (IOSProgressView) itemView.findViewById(R.id.progressView);
                view_needDownload = itemView.findViewById(R.id.view_needDownload);
                view_needDownload.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);

                tv_download_type = (TextView) itemView.findViewById(R.id.tv_download_type);

                tv_name = (StrokeTextView) itemView.findViewById(R.id.tv_name);
                tv_name.setStrokeColor(Color.BLACK);
                tv_name.setStrokeWidth(2);
                tv_count = (StrokeTextView) itemView.findViewById(R.id.tv_count);
                tv_count.setStrokeColor(Color.BLACK);
                tv_count.setStrokeWidth(2);

                maskView = (MaskView) itemView.findViewById(R.id.maskView);


                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Adapter and list share positions in this adapter because it adds no
                        // extra rows.
                        int pos = getLayoutPosition();
                        Object object = dataSource.get(pos);
                        if (object instanceof DownloadDataPackageObject) {
                            DownloadDataPackageObject downloadDataPackageObject = (DownloadDataPackageObject) object;
                            if (NEED_DOWNLOAD_DATA_WHEN_IN) {

                                int downloadOk = DownloadService.isThisItemDownload(downloadDataPackageObject.id, downloadDataPackageObject.type, getDataType(downloadDataPackageObject.type));
                                // Status 0 means the card's data is ready, so it opens as a grid
                                // page.
                                if (downloadOk == 0) {
                                    //数据下载OK 跳转界面
                                    downloadDataPackageObject.ActivityStyleType = 2;
                                    Intent intent = new Intent(v.getContext(), NewModuleCityActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("object", downloadDataPackageObject);
                                    intent.putExtras(bundle);
                                    v.getContext().startActivity(intent);
                                } else {
                                    //数据没有下载OK 且当前没有下载数据

                                    if (now_id == 0 && now_type == 0) {
                                        startDownloadWhenStyleA(downloadDataPackageObject);
                                    } else if (now_id != downloadDataPackageObject.id || now_type != downloadDataPackageObject.type) {
                                        Toast.makeText(v.getContext(), v.getContext().getResources().getString(R.string.wait_for_next), Toast.LENGTH_SHORT).show();
                                    }
                                }

                            } else {
                                downloadDataPackageObject.ActivityStyleType = 2;
                                Intent intent = new Intent(v.getContext(), NewModuleCityActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("object", downloadDataPackageObject);
                                intent.putExtras(bundle);
                                v.getContext().startActivity(intent);
                            }
                        }
                    }
                });

            }
        }

        /**
         * Prepares a card's package for the download service: zero audio or data sizes become 1,
         * downloadType comes from getDataType, and the package waits in needDownloadWhenStyleA.
         * The service start broadcast then sends it as an add, so nothing reaches the service
         * before it is running.
         */
        private void startDownloadWhenStyleA(DownloadDataPackageObject downloadDataPackageObject) {

            if (downloadDataPackageObject != null) {
                if (downloadDataPackageObject.audiosize == 0) {
                    downloadDataPackageObject.audiosize = 1l;
                }
                if (downloadDataPackageObject.datasize == 0) {
                    downloadDataPackageObject.datasize = 1l;
                }

                downloadDataPackageObject.downloadType = getDataType(downloadDataPackageObject.type);

                needDownloadWhenStyleA = downloadDataPackageObject;
                DownloadService.startDownloadService(NewModuleCityActivity.this);
                isNeedAddToDownloadService = true;//标记要加入下载
            }
        }
    }

    /**
     * Converts an item type to the download data type used by DownloadService: 0 gives 3, 2 gives
     * 2, anything else -1.
     */
    private int getDataType(int type) {
        if (type == 0) {//各级城市
            return 3;
        } else if (type == 2) {//各级乡镇
            return 2;
        }
        return -1;
    }

    /**
     * Grid for style 2 and extended pages. Position 0 is a wide header card (TYPE_A), positions 1
     * to size-1 are one-column cards (TYPE_B), and one bottom row (TYPE_BOTTOM) after the data
     * opens error-report screens. An empty list shows no rows at all, not even the bottom one.
     */
    public class NewModuleSpotAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public List<Object> dataSource;

        public NewModuleSpotAdapter(List<Object> dataSource) {
            this.dataSource = dataSource;
        }


        private final int TYPE_A = 1;
        private final int TYPE_B = 2;
        private final int TYPE_BOTTOM = 3;

        @Override
        public int getItemCount() {
            // Adds the bottom row: five data items give six rows, with the bottom row at position
            // 5, which equals dataSource.size().
            if (dataSource.size() == 0) {
                return 0;
            }
            return dataSource.size() + 1;//底部的那个布局
        }


        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_A;
            } else if (position == dataSource.size()) {
                return TYPE_BOTTOM;
            } else {
                return TYPE_B;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view;


            if (viewType == TYPE_A || viewType == TYPE_B) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_new_module_spot_view_holder, parent, false);

                if (viewType == TYPE_A) {
                    return new NewModuleSpotViewHolderA(view);
                }
                if (viewType == TYPE_B) {
                    return new NewModuleSpotViewHolderB(view);
                }
            }

            if (viewType == TYPE_BOTTOM) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_share_experience_two_btn, parent, false);
                return new NewModuleSpotBottomViewHolder(view);
            }

            // Reached only for view types other than the three this adapter returns.
            return null;

        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The bottom holder is not a NewModuleSpotViewHolder, so its position, which is past
            // the end of dataSource, is never read here.
            if (holder instanceof NewModuleSpotViewHolder) {
                NewModuleSpotViewHolder viewHolder = (NewModuleSpotViewHolder) holder;
                Object object = dataSource.get(position);


                String thumb_file_md5 = null;
                String name = null;
                int type = -1;
                int id = -1;
                int complex_count = 0;
                String audio_file_md5 = null;
                boolean isShowPlayButton = true;

                if (object instanceof DownloadDataPackageObject) {
                    DownloadDataPackageObject downloadDataPackageObject = (DownloadDataPackageObject) object;

                    thumb_file_md5 = downloadDataPackageObject.thumb_file_md5;
                    name = downloadDataPackageObject.name;
                    type = downloadDataPackageObject.type;
                    id = downloadDataPackageObject.id;

                    complex_count = downloadDataPackageObject.complex_num;
                    audio_file_md5 = downloadDataPackageObject.audio_file_md5;

                } else if (object instanceof ComplexObject) {
                    ComplexObject complexObject = (ComplexObject) object;

                    thumb_file_md5 = complexObject.thumb;
                    name = complexObject.title;
                    type = complexObject.type;
                    id = complexObject.id;

                    audio_file_md5 = complexObject.source;

                    // Non-audio complex items show the link marker instead of a play button.
                    if (complexObject.media_type_id != 3) {
                        isShowPlayButton = false;
                    }
                }


                // The thumbnail is loaded only when the row has a thumbnail key. Name, badge and
                // play button are bound for every row.
                if (thumb_file_md5 != null) {
                    String key = thumb_file_md5;

                    boolean needAddPic = false;

                    if (viewHolder.imageView.getTag() == null) {
                        needAddPic = true;
                    } else if (!viewHolder.imageView.getTag().equals(key)) {
                        needAddPic = true;
                    }

                    if (needAddPic) {

                        viewHolder.imageView.setTag(key);
                        viewHolder.imageView.setImageDrawable(null);
                        MyApp.getInstance().loadMidImageUnlimted(key, viewHolder.imageView, new OnImageDownloadedReturn() {
                            @Override
                            public void onSuccess(final Bitmap bmp, Object name, final ImageView iv, boolean isFromMemory) {
                                final ImageView imageView = viewHolder.imageView;
                                if (key.equals(imageView.getTag())) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            imageView.setImageDrawable(null);
                                            imageView.setImageBitmap(bmp);
                                            AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 1.0f);
                                            alphaAnimation.setFillAfter(true);
                                            alphaAnimation.setDuration(200);
                                            imageView.startAnimation(alphaAnimation);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailed() {
                            }
                        });
                    }
                }


                if (name != null) {
                    // The header prints its name over the image with the stroked view; other cards
                    // use the plain name view below.
                    if (position == 0) {//第一个布局，显示在图片中
                        viewHolder.tv_name.setVisibility(View.VISIBLE);
                        viewHolder.tv_name2.setVisibility(View.GONE);
                        viewHolder.tv_name.setText(name);
                    } else {
                        viewHolder.tv_name.setVisibility(View.GONE);
                        viewHolder.tv_name2.setVisibility(View.VISIBLE);
                        viewHolder.tv_name2.setText(name);
                    }
                }

                // Badge for non-header type 3 packages with complex items, showing complex_num
                // plus one: complex_num 3 shows 4.
                if (position != 0 && type == 3 && complex_count > 0) {

                    viewHolder.tv_complex_num.setVisibility(View.VISIBLE);
                    String string = viewHolder.tv_complex_num.getContext().getString(R.string.include_audio_count_short);
                    viewHolder.tv_complex_num.setText(String.format(string, complex_count + 1));

                } else {
                    viewHolder.tv_complex_num.setVisibility(View.GONE);
                }

                if (isShowPlayButton) {
                    viewHolder.view_link.setVisibility(View.GONE);

                    viewHolder.progressView.setVisibility(View.VISIBLE);
                    // Progress is reset first so a recycled holder does not keep another row's
                    // progress.
                    viewHolder.progressView.setProgress(0, SEEK_BAR_MAX);
                    // The active row gets play_status and, while playing, the stored progress;
                    // other rows are forced to status 1 in case the holder came from the active
                    // row.
                    if (play_md5 != null && play_md5.equals(audio_file_md5)) {
                        if (play_status == 2) {
                            viewHolder.progressView.setProgress(nowPlayProgress, SEEK_BAR_MAX);
                        }
                        viewHolder.progressView.setStatus(play_status);
                    } else {
                        if (viewHolder.progressView.getStatus() != 1) {
                            viewHolder.progressView.setStatus(1);
                        }
                    }

                } else {
                    viewHolder.progressView.setVisibility(View.GONE);
                    viewHolder.view_link.setVisibility(View.VISIBLE);
                }


            }

        }

        public class NewModuleSpotViewHolderA extends NewModuleSpotViewHolder {

            public NewModuleSpotViewHolderA(View itemView) {
                super(itemView);


                // Header image fills the screen width less rl_main's horizontal padding and is
                // half the screen width tall less vertical padding; on a 1080 px screen with 10 px
                // padding per side that is 1060 by 520.
                int witdh = getDisplayMetrics().widthPixels - (rl_main.getPaddingLeft() + rl_main.getPaddingRight());
                int height = (int) (getDisplayMetrics().widthPixels / 2.0f - (rl_main.getPaddingTop() + rl_main.getPaddingBottom()));

                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                params.height = height;
                params.width = witdh;

            }
        }

        public class NewModuleSpotViewHolderB extends NewModuleSpotViewHolder {

            public NewModuleSpotViewHolderB(View itemView) {
                super(itemView);
                // One-column image takes a third of the screen width less padding: on a 1080 px
                // screen with 10 px per side, 360 - 20 = 340 wide and 540 - 20 = 520 tall.
                int witdh = getDisplayMetrics().widthPixels / 3 - (rl_main.getPaddingLeft() + rl_main.getPaddingRight());
                int height = (int) (getDisplayMetrics().widthPixels / 2.0f - (rl_main.getPaddingTop() + rl_main.getPaddingBottom()));

                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                params.height = height;
                params.width = witdh;

            }
        }

        public class NewModuleSpotViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout rl_main;
            public ImageView imageView;
            public IOSProgressView progressView;
            public StrokeTextView tv_name;
            public TextView tv_name2;
            public StrokeTextView tv_complex_num;
            public View view_link;

            public NewModuleSpotViewHolder(View itemView) {
                super(itemView);

                rl_main = (RelativeLayout) itemView.findViewById(R.id.rl_main);
                imageView = (ImageView) itemView.findViewById(R.id.imageView);
                tv_name = (StrokeTextView) itemView.findViewById(R.id.tv_name);
                tv_name.setStrokeWidth(2);
                tv_name.setStrokeColor(Color.BLACK);

                tv_name2 = (TextView) itemView.findViewById(R.id.tv_name2);

                tv_complex_num = (StrokeTextView) itemView.findViewById(R.id.tv_complex_num);
                tv_complex_num.setStrokeWidth(2);
                tv_complex_num.setStrokeColor(Color.BLACK);


                progressView = (IOSProgressView) itemView.findViewById(R.id.progressView);
                // Buttons start idle so a new holder looks stopped until onBindViewHolder marks
                // the active row.
                progressView.setStatus(1);
                view_link = itemView.findViewById(R.id.view_link);
                progressView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Clearing the flag ends a queued poll step before the new request;
                        // onStartOnlinePlay sets it again once playback starts.
                        if (play_refresh) {
                            play_refresh = false;
                        }

                        int pos = getLayoutPosition();
                        Log.d("XXBB", "pos " + pos);

                        clickItem(pos, dataSource.get(pos));
                    }
                });
                // Non-audio complex items open a web view with their title and url; audio complex
                // items open the spot screen at this position. Packages look up their full tour
                // data: with complex items they open the city true-voice screen, otherwise the
                // spot screen; nothing opens when no data is found.
                rl_main.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = getLayoutPosition();
                        Object object = dataSource.get(pos);
                        if (object instanceof ComplexObject) {
                            ComplexObject complexObject = (ComplexObject) object;
                            if (complexObject.media_type_id != 3) {
                                try {
                                    String strTitle = complexObject.title;
                                    Bundle bundleLocal = new Bundle();
                                    bundleLocal.putString("title", strTitle);

                                    bundleLocal.putString("url", complexObject.url);

                                    Intent intent = new Intent(NewModuleCityActivity.this, WebViewWindow.class);
                                    intent.putExtras(bundleLocal);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                gotoSpotActivity(dataSource, pos);
                            }
                        } else if (object instanceof DownloadDataPackageObject) {
                            DownloadDataPackageObject dObject = (DownloadDataPackageObject) object;
                            int id = dObject.id;
                            int type = dObject.type;
                            ITourData itData = TourDataTool.getCompleteTourDataForId(id, type);
                            if (itData != null) {
                                if (itData.getComplexNum() > 0) {
                                    MyApp.startCityTrueVoiceActivity_ITourData(NewModuleCityActivity.this, itData, false);
                                } else {
                                    gotoSpotActivity(dataSource, pos);
                                }
                            }
                        }


                    }
                });
            }


            /**
             * Stops the active row's playback and resets it before the spot screen opens with the
             * whole list and the tapped position.
             */
            private void gotoSpotActivity(List<Object> objects, int positon) {
                if (objects != null && positon > -1) {
                    if (play_md5 != null) {
                        RingPlayer.getShareRingPlayer().stopPlayback();
                        play_status = 1;
                        nowPlayProgress = 0;
                        updateSeekBarProgressOrStatus();
                        play_md5 = null;
                    }
                    MyApp.startSpotTrueVoiceActivity(NewModuleCityActivity.this, objects, positon);
                }
            }

            /**
             * Fresh screen metrics read through the holder's context, used by the A and B holders
             * to size images.
             */
            public DisplayMetrics getDisplayMetrics() {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                WindowManager windowManager = (WindowManager) rl_main.getContext().getSystemService(Context.WINDOW_SERVICE);
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                return displayMetrics;
            }

        }

        /**
         * Bottom row with two report buttons; both pass the page item's id from
         * TourDataTool.getTourDataId as "itourid" to their report screens.
         */
        public class NewModuleSpotBottomViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout ll_spot_info;
            public LinearLayout ll_spot_pic;

            public NewModuleSpotBottomViewHolder(View itemView) {

                super(itemView);

                ll_spot_info = (LinearLayout) itemView.findViewById(R.id.ll_spot_info);

                ll_spot_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        int iPlaceId = TourDataTool.getTourDataId(inObject.getType(), inObject.getId());
                        bundle.putInt("itourid", iPlaceId);

                        intent.putExtras(bundle);
                        intent.setClass(view.getContext(), SpotOtherErrorActivity.class);
                        startActivity(intent);
                    }
                });

                ll_spot_pic = (LinearLayout) itemView.findViewById(R.id.ll_spot_pic);

                ll_spot_pic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        int iPlaceId = TourDataTool.getTourDataId(inObject.getType(), inObject.getId());
                        bundle.putInt("itourid", iPlaceId);
                        intent.putExtras(bundle);
                        intent.setClass(view.getContext(), SpotImageErrorActivity.class);

                        startActivity(intent);

                    }
                });

            }


        }
    }

    /**
     * Handles the four actions registered in onCreate. The service-start action sends the pending
     * add. Progress, success and pause either update the now_* fields and the tracked city card in
     * per-row mode, or update the overlay when the broadcast is for this page's own item.
     */
    private BroadcastReceiver downloadBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("START_SERVICE_BROADCAST_ACTION")) {
                if (isNeedAddToDownloadService) {
                    if (NEED_DOWNLOAD_DATA_WHEN_IN) {
                        if (needDownloadWhenStyleA != null) {
                            DownloadService.sendAddDownloadBoradcast(context, needDownloadWhenStyleA);
                            Log.d("devtag", "23333:加入下载:" + needDownloadWhenStyleA.id + "," + needDownloadWhenStyleA.type);
                            needDownloadWhenStyleA = null;
                        }
                    } else {
                        // Overlay mode adds the page's own item with its download type and sizes
                        // set to 1 before it is sent.
                        inObject.downloadType = getDataType(inObject.type);
                        inObject.audiosize = 1;
                        inObject.datasize = 1;

                        DownloadService.sendAddDownloadBoradcast(context, inObject);
                        Log.d("devtag", "23333:加入下载:" + inObject.id + "," + inObject.type);
                    }
                    isNeedAddToDownloadService = false;
                }
            } else if (action.equals("DOWNLOAD_ACTION_PROGRESS")) {
                int id = intent.getIntExtra("id", -1);
                int type = intent.getIntExtra("type", -1);
                int downloadType = intent.getIntExtra("downloadType", -1);
                String name = intent.getStringExtra("name");


                long allLength = intent.getLongExtra("allLength", -1);
                long nowLength = intent.getLongExtra("nowLength", -1);

                // Percentage of bytes received: 3 MB of 12 MB gives 25, matching SEEK_BAR_MAX.
                float progress = ((float) nowLength / (float) allLength) * 100;


                if (NEED_DOWNLOAD_DATA_WHEN_IN) {
                    if (now_id == id && now_type == type) {
                        prev_progress = now_progress;
                    } else {
                        prev_progress = 0;
                    }
                    now_id = id;
                    now_type = type;
                    now_downloadType = downloadType;
                    now_progress = progress;
                    now_message = "DOWNLOAD_ACTION_PROGRESS";

                    // Refreshes only the tracked card; in the grid adapter this call does nothing.
                    updateAdaperWhenStyleA();

                    MyApp.saveLog("nowLength=" + nowLength + " " + allLength, "DOWNLOAD_ACTION_PROGRESS.log");
                    Log.d("devtag", "23333:更新进度" + nowLength + "," + allLength + "," + now_progress);
                } else {
                    // Overlay mode reacts to progress for this page's item and its data type;
                    // other downloads are ignored.
                    if (id == inObject.id && type == inObject.type && downloadType == getDataType(inObject.type)) {
                        Log.d("devtag", "23333:更新进度" + progress);

                        if (maskView != null) {
                            maskView.setProgress(progress, SEEK_BAR_MAX, true);
                        }
                    }
                }
            } else if (action.equals("DOWNLOAD_ACTION_SUCCESS")) {
                int id = intent.getIntExtra("id", -1);
                int type = intent.getIntExtra("type", -1);
                int downloadType = intent.getIntExtra("downloadType", -1);
                //下载成功

                if (NEED_DOWNLOAD_DATA_WHEN_IN) {
                    now_id = id;
                    now_type = type;
                    now_downloadType = downloadType;
                    now_message = "DOWNLOAD_ACTION_SUCCESS";

                    // The card is refreshed with the success message before tracking is reset, so
                    // the binder reads the final status from DownloadService while still matching
                    // now_id.
                    updateAdaperWhenStyleA();


                    now_id = 0;
                    now_type = 0;
                    now_downloadType = 0;
                    now_progress = 0;
                    now_message = null;
                    Log.d("devtag", "23333:下载完成" + now_id + "," + now_type);
                } else {
                    if (id == inObject.id && type == inObject.type && downloadType == getDataType(inObject.type)) {

                        Log.d("devtag", "23333:下载完成" + id + "," + type);
                        if (maskView != null) {
                            // The finished download hides the overlay and the download menu item
                            // for this page.
                            maskView.setProgress(SEEK_BAR_MAX, SEEK_BAR_MAX, true);
                            ((View) maskView.getParent()).setVisibility(View.GONE);
                        }

                        if (menuItemDownload != null) {
                            menuItemDownload.setVisible(false);
                        }
                    }
                }
            } else if (action.equals("DOWNLOAD_ACTION_PAUSE")) {
                int id = intent.getIntExtra("id", -1);
                int type = intent.getIntExtra("type", -1);

                //下载失败,删除此项
                if (NEED_DOWNLOAD_DATA_WHEN_IN) {
                    // A paused item is deleted from the service in per-row mode, its card is
                    // refreshed, and tracking is reset so another card can start.
                    DownloadService.sendDeleteDownloadItemBroadcast(NewModuleCityActivity.this, id, type);

                    now_id = id;
                    now_type = type;
                    now_message = "DOWNLOAD_ACTION_PAUSE";
                    updateAdaperWhenStyleA();


                    now_id = 0;
                    now_type = 0;
                    now_downloadType = 0;
                    now_progress = 0;
                    now_message = null;

                    Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                } else {
                    if (id == inObject.id && type == inObject.type) {
                        stopDownload();
                        Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };


    /**
     * With network, the first call inflates the overlay and adds it to the list's parent; later
     * calls show the same overlay again. The mask resets to 0, the service is started and the add
     * is flagged for the service-start broadcast. Without network a toast shows.
     */
    private void startDownload() {

        if (MyApp.getInstance().getNetworkStatus()) {
            if (maskView == null) {
                ViewGroup parent = (ViewGroup) recyclerView.getParent();
                View subView = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.view_mask_progress_view, null);

                //消化事件
                subView.setOnClickListener(null);

                parent.addView(subView);
                maskView = (MaskView) subView.findViewById(R.id.maskView);
                // The overlay's close button cancels through stopDownload.
                Button btn_x = (Button) subView.findViewById(R.id.btn_x);
                btn_x.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //停止下载

                        stopDownload();

                    }
                });
            } else {
                View view = (View) maskView.getParent();
                view.setVisibility(View.VISIBLE);
            }
            maskView.setProgress(0, SEEK_BAR_MAX, false);

            DownloadService.startDownloadService(this);
            isNeedAddToDownloadService = true;//标记要加入下载
        } else {
            Toast.makeText(this, "没有网络", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the overlay, drops an add still waiting for the service to start, and removes
     * unfinished downloads from the running service. That covers this page's own item, and in
     * per-row mode also the row currently being tracked. Items with status 0 are left alone.
     */
    private void stopDownload() {
        isNeedAddToDownloadService = false;

        if (maskView != null) {

            View view = (View) maskView.getParent();
            view.setVisibility(View.GONE);
        }

        // Status 0 counts as finished, so a completed download of this item is not deleted.
        int downloadStatus = DownloadService.isThisItemDownload(inObject.id, inObject.type, getDataType(inObject.type));

        if (DownloadService.isServiceStart && downloadStatus != 0) {
            DownloadService.sendDeleteDownloadItemBroadcast(this, inObject.id, inObject.type);
            Log.d("devtag", "23333:停止下载:" + inObject.id + "," + inObject.type);
        }

        // now_id 0 means no card is tracked, so there is nothing else to delete.
        if (now_id != 0) {
            int nowDownloadStatus = DownloadService.isThisItemDownload(now_id, now_type, getDataType(now_type));
            if (nowDownloadStatus != 0 && DownloadService.isServiceStart) {
                DownloadService.sendDeleteDownloadItemBroadcast(this, now_id, now_type);
                Log.d("devtag", "23333:停止下载:" + now_id + "," + now_type);
            }

        }


    }


    /**
     * Refreshes the card of the tracked download, and only while the linear city adapter is in
     * use, since the grid shows no download state. The first package matching now_id and now_type
     * is used.
     */
    private void updateAdaperWhenStyleA() {

        if (adapter == null || !(adapter instanceof NewModuleCityAdapter)) {
            return;
        }
        if (listDataSource.size() > 0) {
            int pos = -1;

            for (int i = 0; i < listDataSource.size(); i++) {
                Object object = listDataSource.get(i);
                if (object instanceof DownloadDataPackageObject) {
                    DownloadDataPackageObject downloadDataPackageObject = (DownloadDataPackageObject) object;
                    if (downloadDataPackageObject.id == now_id && downloadDataPackageObject.type == now_type) {
                        pos = i;
                        break;
                    }
                }
            }
            if (pos > -1) {
                adapter.notifyItemChanged(pos);
            }
        }
    }

    /**
     * Finds the first row whose audio md5 (a package's audio_file_md5 or a complex item's source)
     * equals play_md5 and refreshes it, so onBindViewHolder applies play_status and
     * nowPlayProgress. List indexes equal adapter positions because the grid's extra row comes
     * after the data. Callers set state before clearing play_md5, since a null value skips the
     * refresh.
     */
    private void updateSeekBarProgressOrStatus() {
        if (play_md5 == null) {
            return;
        }
        int pos = -1;

        for (int i = 0; i < listDataSource.size(); i++) {
            Object object = listDataSource.get(i);
            String file_md5 = null;
            if (object instanceof DownloadDataPackageObject) {
                DownloadDataPackageObject downloadDataPackageObject = (DownloadDataPackageObject) object;
                file_md5 = downloadDataPackageObject.audio_file_md5;

            } else if (object instanceof ComplexObject) {
                ComplexObject complexObject = (ComplexObject) object;
                file_md5 = complexObject.source;
            }
            if (play_md5.equals(file_md5)) {
                pos = i;
                break;
            }
        }

        if (pos > -1) {
            adapter.notifyItemChanged(pos);
        }

    }

}
