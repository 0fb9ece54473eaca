/*
 * A response carrying its TicketInfo entries at the top level, not under a data object.
 */
package com.melnovio.common.ticket.entity;

import com.melnovio.common.api.base.BaseResponse;

import java.util.List;

public class TicketList extends BaseResponse {
    private List<TicketInfo> list;

    public List<TicketInfo> getList() {
        return list;
    }
}
