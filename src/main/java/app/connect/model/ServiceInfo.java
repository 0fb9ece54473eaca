/*
 * Gson-mapped holder for a single "service" JSON string field.
 */
package app.connect.model;

import com.google.gson.annotations.SerializedName;

public class ServiceInfo {
    @SerializedName("service")
    public String service;
}
