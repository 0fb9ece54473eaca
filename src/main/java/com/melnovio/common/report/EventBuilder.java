package com.melnovio.common.report;

/**
 * A named app event ("client_event"), with its entrance, data and the SNS type when given.
 */
public class EventBuilder extends BaseBuilder {

    public EventBuilder start() {
        start(ReportManager.EVENT_STORE);
        return this;
    }

    public EventBuilder event(String eventName) {
        andPut("mod_event_name", eventName);
        return this;
    }

    public EventBuilder event(String eventName, String entrance, String data) {
        andPut("mod_event_name", eventName);
        andPutIfHasValue("entrance", entrance);
        andPutIfHasValue("data", data);
        return this;
    }

    // Connection time earned from a reward ad: the page and place it came from, the time given,
    // and whether the ad was watched to the end.
    public void reportEarn(String from, String place, long rewardTime, boolean finish) {
        start().event("earn_time", from, place);
        andPut("reward_time", String.valueOf(rewardTime));
        andPut("finish", String.valueOf(finish));
        report();
    }

    public EventBuilder sns(String type) {
        andPutIfHasValue("sns", type);
        return this;
    }
}
