/*
 * Holds message texts; the connect and disconnect texts each have an _en variant.
 */
package com.melnovio.common.api.entity;

public class MessageInfo implements model.ApiModel {

    public String connected_msg;
    public String connected_msg_en;

    public String disconnect_msg;
    public String disconnect_msg_en;

    //服务不可用
    public String server_unavaliable_msg;

   //促销回流
    public String promote_sponser_msg;



}
