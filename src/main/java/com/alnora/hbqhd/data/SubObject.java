package com.alnora.hbqhd.data;

/** A city's child that points at a scene (id, type 2) and counts its true-voice narrations. */
public class SubObject extends ITourData {
    public int trueVoiceNum;

    public int getTrueVoiceNum() {
        return trueVoiceNum;
    }
}
