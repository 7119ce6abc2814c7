/*
 * A spot; audioFlag comes from the data file's audio_flag and is false when absent.
 */
package com.alnora.hbqhd.data;

public class SpotPlace extends ITourData {
    public boolean audioFlag;

    public boolean isAudioFlag() {
        return audioFlag;
    }
}
