package com.alnora.hbqhd.data;

import java.io.Serializable;

/** An extra item of a spot: media type 3 is audio (source is its md5), others open url. */
public class ComplexObject implements Serializable {
    public int id;
    public int type;
    public int media_type_id;
    public String title;
    public String thumb;
    public String source;
    public String url;
}
