package com.alnora.hbqhd.happytour.map.utils;

import com.alnora.hbqhd.happytour.utils.DefinitionAdv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** The app version seen at the last launch, kept in the app folder. */
public class PackageInfos implements Serializable {
    public boolean updateStatus;
    public String pkgVersion;

    private static PackageInfos shareObject;

    private static File file() {
        return new File(DefinitionAdv.SUMMERPALACE_PATH, "pkginfo.dat");
    }

    /** Loads the saved instance and makes it the shared one; null when none was saved. */
    public static PackageInfos getShareAdObject() {
        shareObject = null;
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file()));
            shareObject = (PackageInfos) in.readObject();
            in.close();
        } catch (Exception e) {
            // nothing saved yet
        }
        return shareObject;
    }

    public static void SetShareADObject(PackageInfos object) {
        shareObject = object;
    }

    public static void SaveShareADObject() throws Exception {
        file().getParentFile().mkdirs();
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file()));
        out.writeObject(shareObject);
        out.close();
    }
}
