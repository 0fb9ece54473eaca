/*
 * Zips the log files on an IO thread, uploads the archive, and delivers the server's answer on the
 * main thread.
 */
package com.melnovio.common.report;

import com.tordevio.core.log.LogHelper;
import com.tordevio.core.log.XlogConfig;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.api.base.BaseResponse;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

/**
 * Uploads the app's log files: they are zipped into one archive named after the reason, which
 * ApiClient.uploadLogFile sends and then deletes.
 */
public class LogUploader {

    private static final LogUploader instance = new LogUploader();

    public static LogUploader getInstance() {
        return instance;
    }

    public Observable<BaseResponse> uploadLogs(String reason) {
        // fromCallable defers the zipping until subscription, so nothing is zipped or sent unless
        // the caller subscribes.
        return Observable.fromCallable(() -> zipLogs(reason))
                .subscribeOn(Schedulers.io())
                .flatMap(file -> ApiClient.getInstance().uploadLogFile(file))
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static File zipLogs(String reason) {
        // The time suffix keeps names apart across uploads with the same reason, e.g. "feedback"
        // gives "feedback_<millis>.zip".
        String fileName = reason + "_" + System.currentTimeMillis() + ".zip";
        LogHelper.zipLogs(fileName);
        // This path expects the archive in the logs folder under the xlog directory.
        return new File(XlogConfig.logDir + File.separator + "logs", fileName);
    }
}
