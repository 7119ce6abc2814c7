package com.alnora.hbqhd.rangeaudio;

import com.alnora.hbqhd.data.ITourData;

/** A point to play and its distance in metres from the user. */
public class PointTag {
    public ITourData data;
    public double distance;

    public PointTag(ITourData data, double distance) {
        this.data = data;
        this.distance = distance;
    }
}
