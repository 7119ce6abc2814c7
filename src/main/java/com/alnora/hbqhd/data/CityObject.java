/*
 * A city or country; its subs sit both in subObjectList and in children, while getAllSpotList
 * filters children down to SpotPlace items only.
 */
package com.alnora.hbqhd.data;

import java.util.ArrayList;
import java.util.List;

public class CityObject extends ITourData {
    public List<SubObject> subObjectList = new ArrayList<SubObject>();

    public List<SpotPlace> getAllSpotList() {
        List<SpotPlace> list = new ArrayList<SpotPlace>();
        for (ITourData child : children) {
            if (child instanceof SpotPlace) {
                list.add((SpotPlace) child);
            }
        }
        return list;
    }
}
