/*
 * Holds one connection attempt's measurements; dns_duration starts at -1 and the other numbers at
 * zero until assigned.
 */
package com.melnovio.common.api.entity;

public class ReqConnectionInfo implements model.ApiModel {

    public int server_id;
    public String proto;

    public String server_ip;
    public String user_ip;

    public boolean dns_success;
    public long dns_duration = -1;
    public boolean http_success;
    public long http_duration;
    public long total_duration;

    public long bandwidth;

    public int icmp_delay;
    public float icmp_loss;
}
