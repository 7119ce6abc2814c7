package com.alnora.hbqhd.tts;

import android.os.AsyncTask;

import com.alnora.hbqhd.happytour.download.FileUtil;
import com.alnora.hbqhd.total.network.IOStatusObject;
import com.alnora.hbqhd.total.network.ServerConnectionReturn;

public class DownloadAsyncTask extends AsyncTask<Void, Void, IOStatusObject> {
    private final String url;
    private final String savePath;
    private final ServerConnectionReturn callback;

    public DownloadAsyncTask(String url, String savePath, Object unused, ServerConnectionReturn callback) {
        this.url = url;
        this.savePath = savePath;
        this.callback = callback;
    }

    @Override
    protected IOStatusObject doInBackground(Void... params) {
        IOStatusObject result = new IOStatusObject();
        result.savePath = savePath;
        result.status = FileUtil.download(url, savePath, null) ? 111 : 0;
        return result;
    }

    @Override
    protected void onPostExecute(IOStatusObject result) {
        callback.ServerConnectionReturn(result);
    }
}
