package com.melnovio.common.report;

/**
 * A report ready to go; send() hands it to the upload queue.
 */
public interface ReportSender {

    void send();
}
