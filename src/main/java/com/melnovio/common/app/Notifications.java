/*
 * Server answer that adds a list of notification entries, each with id, type, title and content,
 * to the shared code, status and error envelope.
 */
package com.melnovio.common.app;

import com.melnovio.common.api.base.BaseResponse;

import java.util.List;

import model.ApiModel;

public class Notifications extends BaseResponse {
    public List<NotificationInfo> notifications;

    public static class NotificationInfo implements ApiModel {
        public int id;
        public String type;
        public String title;
        public String content;
    }
}
