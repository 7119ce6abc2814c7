/*
 * Finds the tour objects around the user by checking GlobalParam's location against every loaded
 * object and all of its descendants.
 */
package com.alnora.hbqhd.floatwindow;

import android.location.Location;

import com.alnora.hbqhd.data.ITourData;
import com.alnora.hbqhd.data.SpotPlace;
import com.alnora.hbqhd.data.TourDataTool;
import com.alnora.hbqhd.happytour.map.utils.GeoUtils;
import com.alnora.hbqhd.service.GlobalParam;

import java.util.ArrayList;
import java.util.List;

public class FenceTool {
    /** Play range of spots in metres; set by MyApp.setCityModeRadiusNew. */
    public static int spotRadius = 20;

    /** The loaded tour objects whose range holds the current location. */
    public static List<ITourData> getPointPlayList() {
        List<ITourData> list = new ArrayList<ITourData>();
        Location location = GlobalParam.getInstance().getLocation();
        // Without a fix there is nothing to compare, so the list comes back empty.
        if (location == null) {
            return list;
        }
        for (ITourData data : TourDataTool.getAllTourData()) {
            // Spots use the shared spotRadius, while other objects use their own range. Example: a
            // spot 15 m away with spotRadius 20 is included.
            int range = data instanceof SpotPlace ? spotRadius : data.range;
            if (GeoUtils.distance(location.getLatitude(), location.getLongitude(), data.lat, data.lng) <= range) {
                list.add(data);
            }
        }
        return list;
    }
}
