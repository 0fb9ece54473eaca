/*
 * Turns an install referrer query string into a map from short keys such as campaign and source to
 * the values of utm_ and click id parameters. parseReferrer prefixes "?" so that Uri.parse reads
 * the text as a query. extractParams then copies each known, non-empty parameter under its key. A
 * hand-split decode of only five utm_ fields runs if extractParams returns null.
 */
package com.melnovio.common.analytics;

import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ReferrerParser {
    public final String campaignParam = "campaign";
    public final String sourceParam = "source";
    public final String mediumParam = "medium";
    public final String termParam = "term";
    public final String contentParam = "content";
    public final String gclidParam = "gclid";
    public final String aclidParam = "aclid";
    public final String cp1Param = "cp1";
    public final String anidParam = "anid";
    public final String campaignIdParam = "campaign_id";
    public final String dclidParam = "dclid";

    public final String sourcePlatformParam = "source_platform";

    public final String creativeFormatParam = "creative_format";

    public final String marketingTacticParam = "marketing_tactic";

    public final String srsltidParam = "srsltid";

    /**
     * Returns null for a null or non-hierarchical Uri, and otherwise a map that may be empty. The
     * first flag adds utm_id, dclid and the platform, format and tactic fields; the second flag
     * adds srsltid.
     */
    private Map<String, String> extractParams(Uri uri, boolean isEnhancedCampaignTrackingEnabled, boolean isEnhancedCampaignSrsltidEnabled) {
        if (uri == null) {
            return null;
        } else if (!uri.isHierarchical()) {
            return null;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        try {
            // getQueryParameter decodes the value and returns the first occurrence, so
            // "?utm_campaign=spring%20sale&utm_campaign=x" stores campaign as "spring sale".
            putIfNotEmpty(params, campaignParam, uri.getQueryParameter("utm_campaign"));
            putIfNotEmpty(params, sourceParam, uri.getQueryParameter("utm_source"));
            putIfNotEmpty(params, mediumParam, uri.getQueryParameter("utm_medium"));
            putIfNotEmpty(params, gclidParam, uri.getQueryParameter("gclid"));
            if (isEnhancedCampaignTrackingEnabled) {
                putIfNotEmpty(params, campaignIdParam, uri.getQueryParameter("utm_id"));
                putIfNotEmpty(params, dclidParam, uri.getQueryParameter("dclid"));
            }
            if (isEnhancedCampaignSrsltidEnabled) {
                putIfNotEmpty(params, srsltidParam, uri.getQueryParameter("srsltid"));
            }
            putIfNotEmpty(params, termParam, uri.getQueryParameter("utm_term"));
            putIfNotEmpty(params, contentParam, uri.getQueryParameter("utm_content"));
            putIfNotEmpty(params, aclidParam, uri.getQueryParameter("aclid"));
            putIfNotEmpty(params, cp1Param, uri.getQueryParameter("cp1"));
            putIfNotEmpty(params, anidParam, uri.getQueryParameter("anid"));
            // Enhanced campaign tracking parameters
            if (isEnhancedCampaignTrackingEnabled) {
                putIfNotEmpty(params, sourcePlatformParam,
                        uri.getQueryParameter("utm_source_platform"));
                putIfNotEmpty(params, creativeFormatParam,
                        uri.getQueryParameter("utm_creative_format"));
                putIfNotEmpty(params, marketingTacticParam,
                        uri.getQueryParameter("utm_marketing_tactic"));
            }
        }
        catch (UnsupportedOperationException e) {
            // getQueryParameter throws UnsupportedOperationException on opaque Uris; if this is
            // caught, whatever was stored before the throw is still returned.
            System.err.println("Install referrer url isn't a hierarchical URI");

        }
        return params;
    }


    /**
     * Null or empty values are skipped, so an absent parameter leaves no key rather than an empty
     * entry.
     */
    public static void putIfNotEmpty(Map<String, String> map, String key, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        map.put(key, value);
    }

    public Map<String, String> parseReferrer(String refer) throws UnsupportedEncodingException {
        final String HTTPS_SCHEME = "?";
        // Example: refer "utm_source=google&utm_medium=cpc" becomes
        // "?utm_source=google&utm_medium=cpc" and yields {source=google, medium=cpc}. refer must
        // be non-null, because concat throws NullPointerException on null.
        Uri uri = Uri.parse(HTTPS_SCHEME.concat(refer));
        Map<String, String> referreParams = extractParams(uri, true, true);
        if (referreParams != null) {
            return referreParams;
        }
        Map<String, String> attributes = new HashMap<String, String>();
        // The whole string is decoded before splitting, so an encoded & or = inside a value also
        // splits it. A pair such as "a=" splits into one part and maps to "", while "a=b=c" has
        // three parts and is dropped.
        String[] referreParamsArr = URLDecoder.decode(refer, "UTF-8").split("&");
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : referreParamsArr) {
            final String[] pairSplit = pair.split("=");
            if (pairSplit.length == 1) {
                params.put(pairSplit[0], "");
            } else if (pairSplit.length == 2) {
                params.put(pairSplit[0], pairSplit[1]);
            }
        }
        // Unlike extractParams, this path stores missing keys with null values.
        attributes.put(sourceParam, params.get("utm_source"));
        attributes.put(mediumParam, params.get("utm_medium"));
        attributes.put(termParam, params.get("utm_term"));
        attributes.put(contentParam, params.get("utm_content"));
        attributes.put(campaignParam, params.get("utm_campaign"));
        return attributes;
    }
}
