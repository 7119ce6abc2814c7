package com.alnora.hbqhd;

import android.app.Activity;

/** Superclass of the app's plain screens. */
public class BaseActivity extends Activity {
}
