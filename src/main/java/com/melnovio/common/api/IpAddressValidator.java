package com.melnovio.common.api;

/**
 * Class that provides functionality to test if a given IP address is valid.
 */
public class IpAddressValidator {

    /**
     * Tests wheter a given String is an IPv4 or IPv6 address.
     */
    public static boolean isValidIpAddress(String ipAddress) {
        return isValidIpv4Address(ipAddress) || isValidIpv6Address(ipAddress);
    }

    /**
     * Tests wheter a given String is an IPv4 address.
     */
    public static boolean isValidIpv4Address(String ipAddress) {
        int ipLen = ipAddress.length();
        if (ipLen == 0) {
            return false;
        }
        int currentIpPart = 0; // ipAddress components are 0-3
        // Appending the dot lets the last part end at a dot like all the others.
        String part = ipAddress + "."; // allows us to parse last part

        for (int i = 0, len = part.length(), nextDot; i < len; currentIpPart++) {
            nextDot = part.indexOf('.', i);
            if (nextDot <= i) {
                return false; // an empty part is not allowed
            }
            // A fifth part is rejected before it is parsed.
            if (currentIpPart == 4) {
                return false;
            }

            try {
                // Only decimal is accepted. Leading zeros are allowed, so "001" is read as 1.
                int value =  Integer.parseInt(part.substring(i, nextDot));
                if ((value < 0) || (value > 255)) {
                    return false;
                }
                i = nextDot + 1; // skip .
            } catch (NumberFormatException parseException) {
                return false;
            }
        }
        return currentIpPart == 4;
    }

    /**
     * Validates an IPv4 CIDR block.
     */
    public static boolean isValidIpv4Cidr(String cidr) {
        int slashIdx = cidr.indexOf("/");
        String cidrPart = cidr.substring(slashIdx + 1);
        return slashIdx > 0 && isValidIpv4Address(cidr.substring(0, slashIdx)) && (isValidIpv4Address(cidrPart) || isInRange(cidrPart, 32));
    }

    /**
     * Tests wheter a given String is an IPv6 address.
     */
    public static boolean isValidIpv6Address(String ipAddress) {
        // For example, "1:2:3:4:5:6:7:8" has eight groups, and "fe80::1" passes because it
        // contains "::".
        int ipLen = ipAddress.length();
        if (ipLen == 0) {
            return false;
        }
        boolean valid = false;
        boolean seenDoubleColon = false;
        int currentIpPart = 0; // ipAddress components are 0-7
        // Appending the colon lets the last group end at a colon like all the others.
        String part = ipAddress + ":"; // allows us to parse last part

        for (int i = 0, len = part.length(), nextColon; i < len; currentIpPart++) {
            // A ninth group is rejected before it is parsed.
            if (currentIpPart == 8) {
                return false;
            }

            nextColon = part.indexOf(':', i);
            if (nextColon < i) {
                break; // no colon left
            }

            if (i != nextColon) {
                String ipv6Part = part.substring(i, nextColon);
                // If the last part of the ipv6 address contains a '.' assume its an ipv4 address
                if (nextColon == part.length() - 1 && ipv6Part.indexOf('.') > 0) {
                    if (!isValidIpv4Address(ipv6Part)) {
                        return false;
                    }
                    currentIpPart++; // an embedded ipv4 address takes two parts
                } else {
                    try {
                        // Parsed as hex, so "10000" gives 65536 and is rejected.
                        int value =  Integer.parseInt(part.substring(i, nextColon), 16);
                        // ipv6 only has values from 0x0 - 0xffff
                        if ((value < 0) || (value > 0xffff)) {
                            return false;
                        }
                    } catch (NumberFormatException parseException) {
                        return false;
                    }
                }
            } else {
                // An empty part is allowed once, and again only as part of a leading or trailing "::"
                //
                // Examples:
                //
                //    ::0042:11:aaaa
                //
                // Not an ok address
                //    fe80::a300::0042:11:aaaa
                //
                if ((nextColon != 1) && (nextColon != part.length() - 1)
                        && seenDoubleColon) {
                    return false;
                }
                seenDoubleColon = true;
            }
            i = nextColon + 1; // skip :
        }
        // Exactly eight groups are valid without "::". Fewer groups are valid only if an empty
        // part was seen, so "1:2:3" fails.
        if (currentIpPart == 8) {
            valid = true;
        } else {
            valid = seenDoubleColon;
        }
        return valid;
    }

    /**
     * Validates an IPv6 CIDR block.
     */
    public static boolean isValidIpv6Cidr(String cidr) {
        // The mask may be a prefix length from 0 to 128 or a full IPv6 address. With no slash,
        // slashIdx is -1 and the check fails.
        int slashIdx = cidr.indexOf("/");
        String cidrPart = cidr.substring(slashIdx + 1);
        return slashIdx > 0 && isValidIpv6Address(cidr.substring(0, slashIdx)) && (isValidIpv6Address(cidrPart) || isInRange(cidrPart, 128));
    }

    public static boolean isValidCidr(String cidr) {
        return isValidIpv4Cidr(cidr) || isValidIpv6Cidr(cidr);
    }

    /**
     * The range is inclusive on both ends, so "32" passes for max 32 and "33" fails. Anything that
     * is not an integer returns false.
     */
    private static boolean isInRange(String part, int max) {
        try {
            int value =  Integer.parseInt(part);
            return (value >= 0) && (value <= max);
        } catch (NumberFormatException parseException) {
            return false;
        }
    }

}
