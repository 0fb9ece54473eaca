package com.melnovio.common.api.base;

/**
 * The envelope every server answer carries: a business code, a status word and an error text.
 */
public class BaseResponse {
    /**
     * The code of an answer that carried none.
     */
    public static final int INITIAL_CODE = -9999;

    private int code = INITIAL_CODE;
    private String status;
    private String error;
    private int extBehavior;

    public static boolean isInitialCode(int code) {
        return code == INITIAL_CODE;
    }

    /**
     * Either status word, or code 0, is enough.
     */
    public boolean isSuccess() {
        return "ok".equals(status) || "success".equals(status) || code == 0;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public int getExtBehavior() {
        return extBehavior;
    }

    public void setExtBehavior(int extBehavior) {
        this.extBehavior = extBehavior;
    }
}
