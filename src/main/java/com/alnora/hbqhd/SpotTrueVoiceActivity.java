/*
 * Shows one spot page built in code: a title, an image and the start of its narration. The
 * "object" extra decides where the data comes from. A ComplexObject gives a title, a thumb and an
 * audio file under the audio folder. Anything else is cast to DownloadDataPackageObject and uses
 * the narration of its id and type. The thumbnail loads through MyApp's image cache and may arrive
 * on a background thread.
 */
package com.alnora.hbqhd;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnora.hbqhd.data.ComplexObject;
import com.alnora.hbqhd.happytour.download.FileUtil;
import com.alnora.hbqhd.happytour.utils.DefinitionAdv;
import com.alnora.hbqhd.happytour.utils.RingPlayer;
import com.alnora.hbqhd.total.imagedownloader.OnImageDownloadedReturn;
import com.alnora.hbqhd.total.model.DownloadDataPackageObject;

import java.io.Serializable;

/** A spot's page: its name, its picture, and its narration playing. */
public class SpotTrueVoiceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Serializable item = getIntent().getSerializableExtra("object");
        String name;
        String thumb;
        String path;
        if (item instanceof ComplexObject) {
            ComplexObject complex = (ComplexObject) item;
            name = complex.title;
            thumb = complex.thumb;
            // source holds the audio file's name, which is appended to the audio folder path.
            path = DefinitionAdv.getAudioPath() + complex.source;
        } else {
            DownloadDataPackageObject object = (DownloadDataPackageObject) item;
            name = object.name;
            thumb = object.thumb_file_md5;
            path = DefinitionAdv.getNarrationPath(object.id, object.type);
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(name);
        title.setTextSize(22);
        layout.addView(title);
        final ImageView image = new ImageView(this);
        layout.addView(image);
        setContentView(layout);

        // Without a thumbnail nothing is loaded and the image stays empty.
        if (thumb != null) {
            MyApp.getInstance().loadMidImageUnlimted(thumb, image, new OnImageDownloadedReturn() {
                @Override
                public void onSuccess(final Bitmap bmp, Object name, ImageView iv, boolean isFromMemory) {
                    // Posted to the UI thread because a cache miss calls back from MyApp's
                    // download thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            image.setImageBitmap(bmp);
                        }
                    });
                }

                @Override
                public void onFailed() {
                }
            });
        }
        // Narration starts only when its file is already on disk; nothing is downloaded here.
        if (FileUtil.fileExist(path)) {
            RingPlayer.getShareRingPlayer().onlinePlay(path, 0, name, 0);
        }
    }
}
