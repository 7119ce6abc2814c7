package com.alnora.hbqhd.data;

import android.util.Log;

import com.alnora.hbqhd.total.model.DownloadDataPackageObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TourDataTool {
    /** The objects loaded from their own data files; their children hang off them. */
    public static List<ITourData> allSpotCacheList = new CopyOnWriteArrayList<ITourData>();
    public static int last_select_id = -1;
    public static int last_select_type = -1;

    public static ITourData getTourDataForId(List<ITourData> list, int id, int type) {
        for (ITourData data : list) {
            if (data.id == id && data.type == type) {
                return data;
            }
        }
        return null;
    }

    /** Like getTourDataForId on the cache, but also finds children; loaded objects come first. */
    public static ITourData getCompleteTourDataForId(int id, int type) {
        return getTourDataForId(getAllTourData(), id, type);
    }

    /** The loaded objects, then all their children, breadth first. */
    public static List<ITourData> getAllTourData() {
        List<ITourData> list = new ArrayList<ITourData>(allSpotCacheList);
        for (int i = 0; i < list.size(); i++) {
            list.addAll(list.get(i).children);
        }
        return list;
    }

    static void putCache(ITourData data) {
        ITourData old = getTourDataForId(allSpotCacheList, data.id, data.type);
        if (old != null) {
            allSpotCacheList.remove(old);
        }
        allSpotCacheList.add(data);
    }

    public static DownloadDataPackageObject getDownloadDataPackageObject(ITourData data) {
        DownloadDataPackageObject object = new DownloadDataPackageObject();
        object.id = data.id;
        object.type = data.type;
        object.name = data.name;
        object.thumb_file_md5 = data.thumb;
        object.audio_file_md5 = data.audio;
        object.audio_num = data instanceof SubObject ? ((SubObject) data).getTrueVoiceNum() : data.audio_num;
        object.complex_num = data.getComplexNum();
        return object;
    }

    /** The id that user reports about a place are filed under, unique across types. */
    public static int getTourDataId(int type, int id) {
        return type * 1000000 + id;
    }

    public static void setLast_select_spot(int id, int type, String source) {
        Log.d("TourDataTool", "last select " + type + "_" + id + " from " + source);
        last_select_id = id;
        last_select_type = type;
    }
}
