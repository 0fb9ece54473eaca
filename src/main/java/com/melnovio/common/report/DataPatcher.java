package com.melnovio.common.report;

import java.util.Map;

/**
 * Adds fields to a report's map just before it is turned into a log.
 */
public interface DataPatcher {

    void apply(Map<String, String> params);
}
