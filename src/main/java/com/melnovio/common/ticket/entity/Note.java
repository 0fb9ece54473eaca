/*
 * Models one reply in a ticket's conversation, with fields named after the JSON keys in the sample
 * comment. getItemType turns the from_official flag into the view type for a multi-item list, so
 * official and user notes can be shown differently.
 */
package com.melnovio.common.ticket.entity;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

import model.ApiModel;

public class Note implements ApiModel, MultiItemEntity {

    /**
     * "id": 1,
     * "created_time": 1621964608,
     * "content": "",
     * "from_official": true,
     * "images": [
     * "domain/path.png",
     * "domain/path.png",
     */


    private int id;
    private long created_time;
    private String content;
    private boolean from_official;
    /**
     * Null until set; the getter returns this same list object.
     */
    private List<String> images;

    public String getContent() {
        return content;
    }

    public long getCreated_time() {
        return created_time;
    }

    public int getId() {
        return id;
    }

    public List<String> getImages() {
        return images;
    }

    @Override
    public int getItemType() {
        // Official notes report type 1 and all others report 0; any layout keyed on item type must
        // use these two values.
        return from_official ? 1 : 0;
    }

    public boolean isFrom_official() {
        return from_official;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreated_time(long created_time) {
        this.created_time = created_time;
    }

    public void setFrom_official(boolean from_official) {
        this.from_official = from_official;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }
}
