/*
 * Lets the user pick a picture for a tour object and copies it into the image upload folder. The
 * single button opens a content picker with request code 1. onActivityResult names the copy from
 * the caller's itourid extra and the current time, then closes the screen whether or not the copy
 * worked.
 */
package com.alnora.hbqhd.spotrectification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.alnora.hbqhd.R;
import com.alnora.hbqhd.happytour.download.FileUtil;
import com.alnora.hbqhd.happytour.utils.DefinitionAdv;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SpotImageErrorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.report_picture);
        Button button = new Button(this);
        button.setText(R.string.pick_picture);
        setContentView(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel or a missing uri only shows a toast and keeps the screen open for another pick.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            Toast.makeText(this, R.string.no_picture, Toast.LENGTH_SHORT).show();
            return;
        }
        // A missing extra defaults to 0, so such copies are named starting with 0_.
        int itourid = getIntent().getIntExtra("itourid", 0);
        FileUtil.createFolders(DefinitionAdv.SUMMERPALACE_IMAGE_UPLOAD_PATH);
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            // itourid 12 gives a name like 12_ plus the milliseconds plus .jpg; the .jpg ending is
            // used whatever type of picture was picked.
            OutputStream out = new FileOutputStream(DefinitionAdv.SUMMERPALACE_IMAGE_UPLOAD_PATH + itourid + "_" + System.currentTimeMillis() + ".jpg");
            FileUtil.copy(in, out);
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finish();
    }
}
