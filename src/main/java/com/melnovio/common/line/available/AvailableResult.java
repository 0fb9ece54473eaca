/*
 * Carries one probe outcome for a line, the success flag plus the LineInfo it refers to, from
 * which all other details are read; toString shows only success and the ip.
 */
package com.melnovio.common.line.available;

import com.melnovio.common.line.entity.LineInfo;

//节点在所在的区域组中是否激活（可用与否），其它信息请从lineInfo中获取
public class AvailableResult {
    //是否激活
    public boolean success;
    public LineInfo lineInfo;

    @Override
    public String toString() {
        return "AvailableResult{" +
                "success=" + success +
                ", ip='" + lineInfo.ipaddr + '}';
    }

    enum REASON {
        TCP_FAIL,
        TCP_TIMEOUT,
        UDP_FAIL,
        UDP_TIMEOUT
    }

    public AvailableResult(boolean success_, LineInfo lineInfo_) {
        this.lineInfo = lineInfo_;
        this.success = success_;
    }
}
