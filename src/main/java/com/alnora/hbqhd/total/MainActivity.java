/*
 * Home screen: starts FloatWindowService, then lists the names of the tour objects that
 * TourDataTool has cached. Tapping a row builds that object's download pack description and sets
 * its style type to 1. It then opens NewModuleCityActivity with the description and the flag to
 * download data on entry.
 */
package com.alnora.hbqhd.total;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alnora.hbqhd.BaseActivity;
import com.alnora.hbqhd.data.ITourData;
import com.alnora.hbqhd.data.TourDataTool;
import com.alnora.hbqhd.floatwindow.FloatWindowService;
import com.alnora.hbqhd.newmodule.NewModuleCityActivity;
import com.alnora.hbqhd.total.model.DownloadDataPackageObject;

import java.util.ArrayList;
import java.util.List;

/** Home: starts the auto tour service and lists the loaded tour data. */
public class MainActivity extends BaseActivity {
    private final List<ITourData> list = new ArrayList<ITourData>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every create; if the service is already running, Android only calls its
        // onStartCommand again.
        startService(new Intent(this, FloatWindowService.class));

        // The list is copied once here, and row positions index this copy, so later changes to the
        // cache don't shift which object a tap opens.
        list.addAll(TourDataTool.allSpotCacheList);
        List<String> names = new ArrayList<String>();
        for (ITourData data : list) {
            names.add(data.getTourName());
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DownloadDataPackageObject object = TourDataTool.getDownloadDataPackageObject(list.get(position));
                object.ActivityStyleType = 1;
                Intent intent = new Intent(MainActivity.this, NewModuleCityActivity.class);
                intent.putExtra("object", object);
                intent.putExtra(NewModuleCityActivity.FLAG_NEED_DOWNLOAD_DATA_WHEN_IN, true);
                startActivity(intent);
            }
        });
        setContentView(listView);
    }
}
