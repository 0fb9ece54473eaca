package com.melnovio.common.ticket.entity;

import com.melnovio.common.api.base.BaseResponse;

import java.util.List;

import model.ApiModel;

/**
 * The answer to an image upload: the stored relative paths and the domain they are served from.
 */
public class RspPicFile extends BaseResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements ApiModel {
        private String domain;
        private List<String> paths;

        public String getDomain() {
            return domain;
        }

        public List<String> getPaths() {
            return paths;
        }
    }
}
