/*
 * Mutable holder for a DNS message as plain fields: header bits, a numeric status, and lists of
 * questions and answers. Nothing is validated or derived. Each field keeps whatever its setter was
 * given, starting at false, 0 or null, so both lists are null until set.
 */
package com.melnovio.common.api.entity;

import java.util.List;

public class DnsMessage {

    /**
     * These booleans carry the DNS header bits AD, CD, RD, RA and TC, in declaration order.
     */
    private boolean authenticData;
    private boolean checkingDisabled;
    private boolean recursionDesired;
    private boolean recursionAvailable;
    private boolean truncated;
    private int status;

    private List<DnsQuestion> questions;
    private List<DnsAnswer> answers;

    /**
     * One question: the queried name and its numeric record type.
     */
    public static class DnsQuestion {
        private int type;
        private String name;

        public String getName() {
            return name;
        }

        public int getType() {
            return type;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setType(int type) {
            this.type = type;
        }
    }

    /**
     * One answer record: owner name, numeric type, TTL, and its data kept as a string rather than
     * decoded.
     */
    public static class DnsAnswer {
        private String name;
        private int type;
        private int ttl;
        private String data;


        public String getData() {
            return data;
        }

        public String getName() {
            return name;
        }

        public int getTtl() {
            return ttl;
        }

        public int getType() {
            return type;
        }

        public void setData(String data) {
            this.data = data;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setTtl(int ttl) {
            this.ttl = ttl;
        }

        public void setType(int type) {
            this.type = type;
        }
    }

    /**
     * Returns the stored list itself rather than a copy, and may return null.
     */
    public List<DnsAnswer> getAnswers() {
        return answers;
    }

    public List<DnsQuestion> getQuestions() {
        return questions;
    }

    public int getStatus() {
        return status;
    }

    public boolean isRecursionAvailable() {
        return recursionAvailable;
    }

    public boolean isAuthenticData() {
        return authenticData;
    }

    public boolean isCheckingDisabled() {
        return checkingDisabled;
    }

    public boolean isRecursionDesired() {
        return recursionDesired;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public void setAuthenticData(boolean authenticData) {
        this.authenticData = authenticData;
    }

    public void setAnswers(List<DnsAnswer> answers) {
        this.answers = answers;
    }

    public void setCheckingDisabled(boolean checkingDisabled) {
        this.checkingDisabled = checkingDisabled;
    }

    public void setQuestions(List<DnsQuestion> questions) {
        this.questions = questions;
    }

    public void setRecursionAvailable(boolean recursionAvailable) {
        this.recursionAvailable = recursionAvailable;
    }

    public void setRecursionDesired(boolean recursionDesired) {
        this.recursionDesired = recursionDesired;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }
}
