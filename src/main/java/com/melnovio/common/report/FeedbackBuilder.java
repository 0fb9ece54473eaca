/*
 * Builds a feedback report in chained calls: start picks the feedback store, then setFeedback adds
 * the message and email.
 */
package com.melnovio.common.report;

/**
 * A user's feedback ("client_feedback").
 */
public class FeedbackBuilder extends BaseBuilder {

    public FeedbackBuilder start() {
        start(ReportManager.FEEDBACK_STORE);
        return this;
    }

    public FeedbackBuilder setFeedback(String content, String email) {
        andPutIfHasValue("content", content);
        andPutIfHasValue("email", email);
        return this;
    }
}
