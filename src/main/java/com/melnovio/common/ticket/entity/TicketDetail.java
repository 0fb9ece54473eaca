/*
 * A response whose data part carries the list of notes of one ticket, each note a Note.
 */
package com.melnovio.common.ticket.entity;

import com.melnovio.common.api.base.BaseResponse;

import java.util.List;

import model.ApiModel;

public class TicketDetail extends BaseResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements ApiModel {
        private List<Note> notes;

        public List<Note> getNotes() {
            return notes;
        }
    }
}
