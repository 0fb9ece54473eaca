/*
 * Checks that a string is a dotted IPv4 address: it splits on dots and requires exactly four
 * sections, each of which parses as an integer from 0 to 255.
 */
package com.melnovio.common.connect;

import com.tordevio.core.util.StringUtils;

public class IpUtils {
    public static boolean isValidIpv4(String ipStr) {
        if (StringUtils.isEmpty(ipStr)) {
            return false;
        }
        int start = 0;
        int pos = ipStr.indexOf(46);
        int count = 0;
        // parse each dot-separated section, the last one runs to the end of the string
        while (start < ipStr.length()) {
            if (pos == -1) {
                pos = ipStr.length();
            }
            try {
                int section = Integer.parseInt(ipStr.substring(start, pos));
                if (section > 255 || section < 0) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
            start = pos + 1;
            pos = ipStr.indexOf('.', start);
            count++;
        }
        return count == 4;
    }
}
