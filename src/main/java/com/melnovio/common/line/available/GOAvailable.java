package com.melnovio.common.line.available;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;

import linetest.LineTestTrigger;

/**
 * The app side of the line tests that AvailableService runs: a trigger starts a test, the scores
 * the service sends back go to TikAvailable, and the last scores are read from there.
 */
public class GOAvailable {
    public static final Companion Companion = new Companion();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private GOAvailable(Context context) {
        this.context = context;
        AvailableService.receiveAvailableUpdates(context, TikAvailable.get());
        LineTestTrigger.Companion.getInstance().getTestSubject()
                .subscribe(start -> {
                    if (Boolean.TRUE.equals(start)) {
                        AvailableService.requestLineTest(this.context);
                    }
                }, Throwable::printStackTrace);
    }

    public void stopTcpTestWithDelayMs(long delayMs) {
        handler.postDelayed(() -> AvailableService.requestStopLineTest(context), delayMs);
    }

    /**
     * The scores received so far; the service is asked to send back its running result too.
     */
    public ILineQuality getTestLinesNow() {
        AvailableService.requestSendBackCache(context);
        return TikAvailable.get().getLastTest();
    }

    public ILineQuality getTestScoresIncludeExpired() {
        return TikAvailable.get().getLastTest();
    }

    @Nullable
    public String getTcpTestBestGraph() {
        return null;
    }

    public void setHttpExcludeLines(int id) {
        ILineQuality quality = TikAvailable.get().getLastTest();
        if (quality instanceof AvailableService.Result) {
            ((AvailableService.Result) quality).httpExcludeLines.add(id);
        }
    }

    public static final class Companion {
        private volatile GOAvailable shared;

        private Companion() {
        }

        public GOAvailable getShared() {
            if (shared == null) {
                synchronized (this) {
                    if (shared == null) {
                        shared = new GOAvailable(FobApp.getAppContext().getApplicationContext());
                    }
                }
            }
            return shared;
        }
    }
}
