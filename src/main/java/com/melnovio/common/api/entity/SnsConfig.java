/*
 * Holds a social link's name, icon, url and id; V1 adds countryId and jscode, and deprecated V2
 * adds regionId and categoryId.
 */
package com.melnovio.common.api.entity;

public class SnsConfig implements model.ApiModel {

    public String name;
    public String icon;
    public String url;
    public int id;

    public static class V1 extends SnsConfig {
       public int countryId;
       public String jscode;
    }

    @Deprecated
    public static class V2 extends SnsConfig {
        public int regionId;
        public int categoryId;
    }
}
