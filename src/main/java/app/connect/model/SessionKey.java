/*
 * Gson-mapped pair: JSON "pk" into publicKey, "sid" into sessionId.
 */
package app.connect.model;

import com.google.gson.annotations.SerializedName;

public class SessionKey {
    @SerializedName("pk")
    public String publicKey;
    @SerializedName("sid")
    public String sessionId;
}
