// Stand-in for the device's iFlytek speech service: no such service is installed here.
package com.iflytek.cloud;

public class SpeechUtility {
    private static final SpeechUtility utility = new SpeechUtility();

    public static SpeechUtility getUtility() {
        return utility;
    }

    public boolean checkServiceInstalled() {
        return false;
    }
}
