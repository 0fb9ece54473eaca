package com.melnovio.common.report;

/**
 * Line ping results; the sender drops an unstarted one without a log line.
 */
public class PingBuilder extends BaseBuilder {
}
