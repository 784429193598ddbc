package com.blogspot.fentaro.formatter.activity;

import okhttp3.ResponseBody;

import com.blogspot.fentaro.formatter.util.DebugLog;

import java.io.File;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Passes a successful download body to WriteFileTask for writing. Failures and unsuccessful
 * responses are ignored, leaving any earlier file in place.
 */
final class DownloadCallback implements Callback<ResponseBody> {

    final File file;
    final Runnable onLoaded;
    final AdActivity activity;

    DownloadCallback(AdActivity activity, File file, Runnable onLoaded) {
        this.activity = activity;
        this.file = file;
        this.onLoaded = onLoaded;
    }

    @Override
    public final void onFailure(Call<ResponseBody> call, Throwable throwable) {
    }

    @Override
    public final void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (response.isSuccessful()) {
            DebugLog.logDownloaded();
            new AdActivity.WriteFileTask(file, response.body(), onLoaded).execute();
        }
    }
}
