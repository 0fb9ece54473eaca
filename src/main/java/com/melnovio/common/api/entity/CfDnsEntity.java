package com.melnovio.common.api.entity;

import java.util.List;

/**
 * Mirrors a DNS JSON answer. Field names keep that format's capitalized keys (Status, TC, RD, RA,
 * AD, CD, Question, Answer), so binding by field name depends on their exact spelling.
 */
public class CfDnsEntity {

    /**
     * The AD (Authenticated Data) flag. A resolver SHOULD include AD in responses only if the resolver considers all RRsets in the Answer and Authority sections of the response to be authentic.
     */
    private boolean AD;

    private List<AnswerBean> Answer;
    
    /**
     * Checking Disabled flag specifies that validation should be disabled for this query and indicates that the DNS client takes responsibility for security.
     */
    private boolean CD;
    private List<QuestionBean> Question;
    
    /**
     * Recursion Available flag specifies whether recursive query support is available in the name server.
     */
    private boolean RA;
    
    /**
     * RD (Recursion Desired) flag. If the DNS server receives a query with the RD flag set, it will recursively query other DNS servers as necessary until it finds an answer.
     */
    private boolean RD;
    /**
     * DNS response code, where 0 means no error. An instance whose Status was never set also reads
     * 0.
     */
    private int Status;
    
    /**
     * Truncated flag, set when the response was truncated.
     */
    private boolean TC;

    /**
     * Returns the stored list itself, not a copy, and null when no Answer was set.
     */
    public List<AnswerBean> getAnswer() {
        return Answer;
    }

    public List<QuestionBean> getQuestion() {
        return Question;
    }

    public int getStatus() {
        return Status;
    }

    public boolean isAD() {
        return AD;
    }

    public boolean isCD() {
        return CD;
    }

    public boolean isRA() {
        return RA;
    }

    public boolean isRD() {
        return RD;
    }

    public boolean isTC() {
        return TC;
    }

    public void setAD(boolean AD) {
        this.AD = AD;
    }

    public void setAnswer(List<AnswerBean> Answer) {
        this.Answer = Answer;
    }

    public void setCD(boolean CD) {
        this.CD = CD;
    }

    public void setQuestion(List<QuestionBean> Question) {
        this.Question = Question;
    }

    public void setRA(boolean RA) {
        this.RA = RA;
    }

    public void setRD(boolean RD) {
        this.RD = RD;
    }

    public void setStatus(int Status) {
        this.Status = Status;
    }

    public void setTC(boolean TC) {
        this.TC = TC;
    }

    /**
     * One resource record. For type 1 (A) data is an IPv4 address string and for 28 (AAAA) an IPv6
     * one; a CNAME record (type 5) carries a host name instead.
     */
    public static class AnswerBean {
        private String data;
        private String name;

        /**
         * Time To Live, in seconds
         */
        private int TTL;

        public String getData() {
            return data;
        }

        public String getName() {
            return name;
        }

        public int getTTL() {
            return TTL;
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

        public void setTTL(int TTL) {
            this.TTL = TTL;
        }

        public void setType(int type) {
            this.type = type;
        }

        /**
         * Standard DNS RR type
         */
        private int type;
    }

    public static class QuestionBean {
        private String name;
        private int type;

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
}
