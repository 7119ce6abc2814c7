/*
 * A scene; its children list is returned as is, not copied.
 */
package com.alnora.hbqhd.data;

import java.util.List;

public class SceneObject extends ITourData {
    public List<ITourData> getAllITourData() {
        return children;
    }
}
