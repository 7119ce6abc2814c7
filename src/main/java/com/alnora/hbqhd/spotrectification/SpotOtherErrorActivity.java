/*
 * Collects a free-text report for a tour object, saves it as a text file and closes. The layout is
 * built in code from a multi-line field and a submit button. Blank text only shows a toast. The
 * file goes in a folder keyed by the itourid extra and is named by the current time.
 */
package com.alnora.hbqhd.spotrectification;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alnora.hbqhd.R;
import com.alnora.hbqhd.happytour.download.FileUtil;
import com.alnora.hbqhd.happytour.utils.DefinitionAdv;

public class SpotOtherErrorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.report_text);
        final int itourid = getIntent().getIntExtra("itourid", 0);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText editText = new EditText(this);
        editText.setMinLines(4);
        layout.addView(editText);
        Button button = new Button(this);
        button.setText(R.string.submit);
        layout.addView(button);
        setContentView(layout);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editText.getText().toString();
                // trim makes input of only spaces or newlines count as empty, and the screen stays
                // open.
                if (text.trim().length() == 0) {
                    Toast.makeText(SpotOtherErrorActivity.this, R.string.empty_report, Toast.LENGTH_SHORT).show();
                    return;
                }
                // itourid 12 gives AUDIOTOUR_PATH plus the package name plus /yhy_onsite/12/. A
                // failed write is only logged, and the screen still closes.
                String folder = DefinitionAdv.AUDIOTOUR_PATH + getPackageName() + "/yhy_onsite/" + itourid + "/";
                try {
                    FileUtil.createFile(folder + System.currentTimeMillis() + ".txt", text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            }
        });
    }
}
