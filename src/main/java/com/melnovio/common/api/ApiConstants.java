package com.melnovio.common.api;

/**
 * Fixed request values and the API base URL. The base URL is read from the system property
 * "api.base.url" when it is set, so runs and tests point the app at a server of their choice.
 */
public final class ApiConstants {
    public static final String BASE_URL_PROPERTY = "api.base.url";
    public static final String ORG = "default";
    public static final String DEVICE = "android";
    public static final String AUTH_TYPE = "password";

    public static volatile String baseUrl = "";
    public static volatile String language = "en";

    private ApiConstants() {
    }

    public static void init(String baseUrl, String language) {
        ApiConstants.baseUrl = System.getProperty(BASE_URL_PROPERTY, baseUrl);
        ApiConstants.language = language;
        BestUrlManager.baseUrlV1 = ApiConstants.baseUrl;
    }
}
