/*
 * Loads one object's JSON data file, builds the object tree recursively, and puts the root into
 * TourDataTool's cache, replacing any root with the same id and type. After loading, it broadcasts
 * DataLoadAction with the name of the root and of each direct child. parse picks each object's
 * class from its "type" field, then fills complex items, subs and spots in that order.
 */
package com.alnora.hbqhd.data;

import android.content.Intent;

import com.alnora.hbqhd.MyApp;
import com.alnora.hbqhd.happytour.download.FileUtil;
import com.alnora.hbqhd.happytour.utils.DefinitionAdv;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;

/** Reads an object's data file, AUDIOTOUR_PATH/data/<type>_<id>.json, into TourDataTool's cache. */
public class DataLoad {
    public static final String DataLoadAction = "com.alnora.hbqhd.DATA_LOAD";

    /** False when the object's data file is not there or cannot be read. */
    public static boolean startDataLoad(int id, int type, int dataType) {
        // Example: type 2 with id 15 reads AUDIOTOUR_PATH/data/2_15.json.
        File file = new File(DefinitionAdv.AUDIOTOUR_PATH + "data/" + type + "_" + id + ".json");
        if (!file.exists()) {
            return false;
        }
        try {
            // Any parse error, including a missing id anywhere in the tree, is caught below and
            // gives false, with nothing cached.
            ITourData data = parse(new JSONObject(FileUtil.readText(new FileInputStream(file))), null);
            TourDataTool.putCache(data);
            sendName(data.name);
            // Only direct children are announced, not spots nested deeper.
            for (ITourData child : data.children) {
                sendName(child.name);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void sendName(String name) {
        Intent intent = new Intent(DataLoadAction);
        intent.putExtra("DataLoadName", name);
        MyApp.getInstance().sendBroadcast(intent);
    }

    private static ITourData parse(JSONObject json, ITourData data) throws JSONException {
        // An item without a type is read as a spot (3).
        int type = json.optInt("type", 3);
        if (data == null) {
            // An object passed in keeps its class; otherwise types 0 and 1 become CityObject, 2
            // becomes SceneObject, and anything else becomes SpotPlace.
            data = type == 0 || type == 1 ? new CityObject() : type == 2 ? new SceneObject() : new SpotPlace();
        }
        // getInt throws for an item without an id, which fails the whole load.
        data.id = json.getInt("id");
        data.type = type;
        data.name = json.optString("name");
        data.lat = json.optDouble("lat", 0);
        data.lng = json.optDouble("lng", 0);
        data.range = json.optInt("range");
        // Absent values give null here, unlike name, which becomes an empty string.
        data.thumb = json.optString("thumb", null);
        data.audio = json.optString("audio", null);
        data.audio_num = json.optInt("audio_num");
        if (data instanceof SpotPlace) {
            ((SpotPlace) data).audioFlag = json.optBoolean("audio_flag");
        }
        JSONArray array = json.optJSONArray("complex");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            ComplexObject complex = new ComplexObject();
            complex.id = item.getInt("id");
            complex.type = item.optInt("type", 3);
            complex.media_type_id = item.optInt("media_type_id");
            complex.title = item.optString("title");
            complex.thumb = item.optString("thumb", null);
            complex.source = item.optString("source", null);
            complex.url = item.optString("url", null);
            data.complexList.add(complex);
        }
        // "subs" point at scenes, so they take type 2 and the scene's id.
        array = json.optJSONArray("subs");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // Written into the item before parse so that the sub reads as type 2.
            item.put("type", 2);
            SubObject sub = (SubObject) parse(item, new SubObject());
            // Because of the cast to CityObject below, subs are only accepted on type 0 or 1
            // objects; on any other object it throws and startDataLoad returns false.
            sub.trueVoiceNum = item.optInt("truevoice");
            ((CityObject) data).subObjectList.add(sub);
            data.children.add(sub);
        }
        array = json.optJSONArray("spots");
        for (int i = 0; array != null && i < array.length(); i++) {
            // Each spot is parsed with no preset object, so its own type picks its class, and it
            // may hold nested lists of its own.
            data.children.add(parse(array.getJSONObject(i), null));
        }
        return data;
    }
}
