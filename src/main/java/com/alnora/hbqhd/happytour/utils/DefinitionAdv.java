package com.alnora.hbqhd.happytour.utils;

import android.content.Context;

/**
 * Folders and asset names of the app. The folders hang off the app's external files folder and
 * are set once MyApp starts.
 */
public class DefinitionAdv {
    public static String SUMMERPALACE_PATH;
    public static String SUMMERPALACE_TEMP_PATH;
    public static String SUMMERPALACE_IMAGE_UPLOAD_PATH;
    public static String AUDIOTOUR_PATH;
    public static String INSTALLED_FILE;
    public static final String DATA_EMBED_PACK = "data.zip";
    public static final String DATA_EMBED_PACK_AUDIO = "audio.zip";
    public static final String DATA_EMBED_PACK_SPEAKER = "speaker.zip";
    public static final String SUMMERPALACE_SPOT_BRIEF_AUDIO = ".mp3";
    public static String sScenicName = "";
    public static String filesDirPath;
    public static int screenWidth;
    public static int screenHeight;

    public static void init(Context context) {
        SUMMERPALACE_PATH = context.getExternalFilesDir(null).getAbsolutePath() + "/";
        SUMMERPALACE_TEMP_PATH = SUMMERPALACE_PATH + "temp/";
        SUMMERPALACE_IMAGE_UPLOAD_PATH = SUMMERPALACE_PATH + "upload/";
        AUDIOTOUR_PATH = SUMMERPALACE_PATH + "audiotour/";
        INSTALLED_FILE = SUMMERPALACE_PATH + "installed.txt";
    }

    public static String getAudioPath() {
        return AUDIOTOUR_PATH + "audio/";
    }

    /** The narration file of a tour object, named as NewModuleCityActivity.getLocalAudioPath names it. */
    public static String getNarrationPath(int id, int type) {
        String prefix = type == 0 ? "c_" : type == 2 ? "s_" : "";
        return getAudioPath() + prefix + id + SUMMERPALACE_SPOT_BRIEF_AUDIO;
    }

    public static void setScreen(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }
}
