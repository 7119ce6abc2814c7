package com.alnora.hbqhd;

import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;

import com.alnora.hbqhd.data.ITourData;
import com.alnora.hbqhd.data.TourDataTool;
import com.alnora.hbqhd.service.GlobalParam;

/**
 * Stand-in for the guide map: no map SDK is had here, so a plain text view shows the last selected
 * spot and the current location.
 */
public class NewGuidMapActivity_SdkMapNew extends BaseActivity {
    private static boolean enterGuideUI = false;
    /** True while a simulated track plays; this stand-in has none. */
    public static boolean isAnalogPlay = false;
    private TextView textView;

    public static boolean getEnterGuideUI() {
        return enterGuideUI;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textView = new TextView(this);
        setContentView(textView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        enterGuideUI = true;
        ITourData spot = TourDataTool.getCompleteTourDataForId(TourDataTool.last_select_id, TourDataTool.last_select_type);
        Location location = GlobalParam.getInstance().getLocation();
        textView.setText((spot == null ? "" : spot.getTourName()) + "\n"
                + (location == null ? "" : location.getLatitude() + ", " + location.getLongitude()));
    }

    @Override
    protected void onPause() {
        enterGuideUI = false;
        super.onPause();
    }
}
