package com.alnora.hbqhd.data;

import java.util.ArrayList;
import java.util.List;

/** A tour object read from a data file: a city (type 0) or country (1), both loaded as CityObject, a scene (2), a spot (3) or a city's SubObject. */
public abstract class ITourData {
    public int id;
    public int type;
    public String name;
    public double lat;
    public double lng;
    /** Radius in metres around lat/lng that counts as inside. */
    public int range;
    public String thumb;
    public String audio;
    public int audio_num;
    public List<ComplexObject> complexList = new ArrayList<ComplexObject>();
    /** Sub objects and spots, in file order. */
    public List<ITourData> children = new ArrayList<ITourData>();

    public int getTourId() {
        return id;
    }

    public int getTourType() {
        return type;
    }

    public String getTourName() {
        return name;
    }

    public List<ComplexObject> getComplexList() {
        return complexList;
    }

    public int getComplexNum() {
        return complexList.size();
    }
}
