package com.alnora.hbqhd.total.imagedownloader;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface OnImageDownloadedReturn {
    void onSuccess(Bitmap bmp, Object name, ImageView iv, boolean isFromMemory);

    void onFailed();
}
