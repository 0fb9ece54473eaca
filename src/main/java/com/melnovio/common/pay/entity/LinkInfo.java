/*
 * Holds link strings for signup, email verification, password reset, account center, payment and a
 * telegram URL, with no logic beyond plain accessors.
 */
package com.melnovio.common.pay.entity;

import model.ApiModel;

public class LinkInfo implements ApiModel {
    /**
     * All six fields are private strings that only their getter and setter reach, and each stays
     * null until assigned.
     */
    private String signup; // 注册链接
    private String verify_email;
    private String forget_password; // 忘记密码
    private String account_center; // 账号中心地址
    private String payment;
    /**
     * The getter and setter names keep the snake case of the field names they wrap, as with every
     * field here.
     */
    private String telegram_url;


    public String getSignup() {
        return signup;
    }

    public void setSignup(String signup) {
        this.signup = signup;
    }

    public String getVerify_email() {
        return verify_email;
    }

    public void setVerify_email(String verify_email) {
        this.verify_email = verify_email;
    }

    public String getForget_password() {
        return forget_password;
    }

    public void setForget_password(String forget_password) {
        this.forget_password = forget_password;
    }

    public String getAccount_center() {
        return account_center;
    }

    public void setAccount_center(String account_center) {
        this.account_center = account_center;
    }

    public String getPayment() {
        return payment;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public String getTelegram_url() {
        return telegram_url;
    }

    public void setTelegram_url(String telegram_url) {
        this.telegram_url = telegram_url;
    }
}
