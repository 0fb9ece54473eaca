/*
 * Holds one support ticket as an ApiModel: who filed it, its title and images, the app and device
 * context, a numeric status, a new-reply flag and the thread of Note replies. Each accessor reads
 * or writes one field with no checks or copies, so unset strings and lists stay null and callers
 * must allow for that.
 */
package com.melnovio.common.ticket.entity;

import java.util.List;

import model.ApiModel;

public class TicketInfo implements ApiModel {

    private int id;
    /**
     * Kept as an int, while Note keeps created_time as a long, so values above Integer.MAX_VALUE
     * cannot be held here.
     */
    private int created_time;
    private String email;
    private String title;
    private String app_version;
    private String channel;
    private String device;
    private String package_name;
    /**
     * Raw status code; this class gives no meaning to its values.
     */
    private int status;
    private boolean new_reply;
    /**
     * Replies in the thread; each Note picks its own view type from from_official.
     */
    private List<Note> notes;
    private List<String> images;
    private int user_id;

    public String getApp_version() {
        return app_version;
    }

    public String getChannel() {
        return channel;
    }

    public int getCreated_time() {
        return created_time;
    }

    public String getDevice() {
        return device;
    }

    public String getEmail() {
        return email;
    }

    public int getId() {
        return id;
    }

    public List<String> getImages() {
        return images;
    }

    public List<Note> getNotes() {
        return notes;
    }

    public String getPackage_name() {
        return package_name;
    }

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public int getUser_id() {
        return user_id;
    }

    public boolean isNew_reply() {
        return new_reply;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setCreated_time(int created_time) {
        this.created_time = created_time;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public void setNew_reply(boolean new_reply) {
        this.new_reply = new_reply;
    }

    public void setNotes(List<Note> notes) {
        this.notes = notes;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }
}
