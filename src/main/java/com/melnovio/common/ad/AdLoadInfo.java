/*
 * Holds the name, type and unit id of one ad load, all fixed at construction, plus a reason string
 * that stays null until setReason is called.
 */
package com.melnovio.common.ad;

public class AdLoadInfo {
    private final String name;  // 广告名称
    private final String type;  // 广告类型
    private final String unitId;  // 广告单元ID
    /**
     * The only mutable field, unlike the three identifying ones.
     */
    private String reason;

    public AdLoadInfo(String name, String type, String unitId) {
        this.name = name;
        this.type = type;
        this.unitId = unitId;
    }

    public String getType() {
        return this.type;
    }

    public String getUnitId() {
        return this.unitId;
    }

    public String getName() {
        return this.name;
    }

    public String getReason() {
        return this.reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
