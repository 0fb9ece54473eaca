/*
 * Supplies the hooks of an HTTP task: results go to Reporter, stream bodies to Uploader, and jobs
 * to JobScheduler, while the finish and reset hooks do nothing.
 */
package com.belrenor.r3;

import com.belrenor.g7.HttpTask;
import com.belrenor.m3.Uploader;
import com.belrenor.m7.Job;
import com.belrenor.m7.JobScheduler;
import com.belrenor.v3.Messages;

import java.io.InputStream;
import java.util.Map;

public class StreamSyncTask extends HttpTask {

    private final String tag = getClass().getSimpleName();

    public StreamSyncTask(String url) {
        super(url);
    }

    @Override
    protected void onFinish(String error, String adCampaign) {

    }

    @Override
    protected void reportResult(String url, String adCampaign) {
        // The task's own url field picks the report target, while the url parameter only feeds the
        // formatted message.
        Reporter.getInstance().report(this.url, Messages.format(url, adCampaign));
    }

    @Override
    protected void onReset() {
    }

    @Override
    protected Map<String, String> getHeaders() {
        // Returns null rather than a header map.
        return null;
    }

    @Override
    protected boolean uploadStream(InputStream stream) {
        return Uploader.getInstance().upload(url, stream, 3);
    }

    @Override
    protected void scheduleJob(Job job) {
        JobScheduler.getInstance().schedule(job, 5);
    }

}
