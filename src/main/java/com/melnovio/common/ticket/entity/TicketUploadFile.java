/*
 * Holds an upload result as one domain string plus a list of paths; both are plain fields that
 * stay null until set.
 */
package com.melnovio.common.ticket.entity;

import java.util.List;

import model.ApiModel;

public class TicketUploadFile implements ApiModel {

    private String domain;
    private List<String> paths;

    public String getDomain() {
        return domain;
    }

    public List<String> getPaths() {
        return paths;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }
}
