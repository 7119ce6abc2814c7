package com.alnora.hbqhd;

public class ApkXFInstaller {
    /** Preference key of the narration play mode that RingPlayer.getPlayMode() reads. */
    public static final String PlayModeKey = "PlayModeKey";
}
