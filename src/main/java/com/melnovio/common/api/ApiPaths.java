/*
 * Holds the HTTP API request paths as string constants, grouped loosely by area; any entry
 * containing %d or %s is a template to fill with String.format before use.
 */
package com.melnovio.common.api;

public interface ApiPaths {

    String notifications = "/app/notifications";
    /**
     * Template with one integer and one string placeholder: String.format(notificationRead, 12,
     * "x") gives /app/notifications/12/x.
     */
    String notificationRead = "/app/notifications/%d/%s";
    String updateInfo = "/app/update-info";
    String log = "/log";
    String logFile = "/log/file";

    // app
    String invitation = "/app/invitation";
    String ads = "/app/ads";
    String redeem = "/charges/redeem";
    String rules = "/app/rules";
    String links = "/app/links";
    String adsReport = "/app/ads/report";
    String feedbacks = "/app/feedbacks";
    String uploadFile = "/uploads/file";
    String ticketList = "/ticket/list";
    String ticket = "/ticket";
    /**
     * Ends with a slash so an identifier can be appended directly, as in ticketPrefix + id.
     */
    String ticketPrefix = "/ticket/";
    String ticketRead = "/ticket/read";

    String googleReward = "/google/reward";
    String connectionInfoLog = "/log/connection-info";
    String kochavaDevice = "/app/kochava/device";
    String customerChat = "/app/customer/chat";
    String customerContact = "/app/customer/contact";
    String customerGreeting = "/app/customer/greeting";

    // user
    String login = "login";
    String logout = "logout";
    String miscInfo = "/user/misc-info";
    String userDelete = "/user/delete";
    String register = "/app/user/register";
    String userSetup = "/user/setup";

    // region
    String regionLines = "/region-lines";

    String staticData = "/app/static-data";
    String ip = "/ip";

    String changePassword = "/user/change-password";
    String forgetPassword = "/user/forget-password";
    String userEmail = "/user/email";
    String orders = "/orders";
    String goods = "/goods";
    String goodViews = "/charges/good-views";
    String play = "/charges/play";
    String pay = "/charges/pay";
    String paymentMethods = "/charges/payment-methods";
    /**
     * Holds the same path as pay.
     */
    String payAlternate = "/charges/pay";
    String huaweiPay = "/charges/huawei";

    // Server Region
    String region = "/line/region";
    String connectSmartUn = "/line/connectsmartun";
    String lineByCategory = "/line/bycategory";
    String categoryCountryRegion = "/line/category_country_region";
    String connectFree = "/line/connectfree";
    /**
     * connect and disconnect each take one %d value placed after the last slash, e.g. 7 gives
     * /line/connect/7.
     */
    String connect = "/line/connect/%d";
    String connectRegion = "/line/connectregion";
    String connectMultiple = "/line/connectmultiple";
    String disconnect = "/line/disconnect/%d";
}
