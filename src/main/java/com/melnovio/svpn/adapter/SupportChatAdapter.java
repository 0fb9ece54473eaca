/*
 * Shows a ticket's notes as a chat: setup maps each item type to a layout, and convert fills the
 * text, time and first picture of each note. setup must run before any row is bound, or the
 * adapter has no layout for the types. Every item must be a Note, because convert casts to it.
 */
package com.melnovio.svpn.adapter;

import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.melnovio.common.ticket.entity.Note;
import com.melnovio.svpn.ImageLoader;
import com.melnovio.svpn.R;

import java.util.List;

/**
 * The notes of a support ticket: the user's on one side, official replies on the other, each with
 * its text, time and first picture.
 */
public class SupportChatAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {

    public SupportChatAdapter(@Nullable List<MultiItemEntity> data) {
        super(data);
    }

    /**
     * Note.getItemType gives 0 for the user's notes and 1 for official replies.
     */
    public void setup() {
        addItemType(0, R.layout.item_ticket_user);
        addItemType(1, R.layout.item_ticket_customer);
    }

    public void addMessage(MultiItemEntity message) {
        addData(message);
    }

    public void setMessages(List<MultiItemEntity> messages) {
        setNewData(messages);
    }

    @Override
    protected void convert(BaseViewHolder helper, MultiItemEntity item) {
        // An item that is not a Note throws ClassCastException here.
        Note note = (Note) item;
        helper.setText(R.id.tv_content, note.getContent());
        // An empty note hides its text view, so a note with only a picture shows no blank bubble.
        helper.setGone(R.id.tv_content, !TextUtils.isEmpty(note.getContent()));
        // The time uses a fixed 24-hour pattern.
        helper.setText(R.id.tv_time, DateFormat.format("yyyy-MM-dd HH:mm", note.getCreated_time()));
        ImageView pic = helper.getView(R.id.iv_pic);
        List<String> images = note.getImages();
        // Visibility is set in both branches because rows are recycled. Only the first picture is
        // shown.
        if (images == null || images.isEmpty()) {
            pic.setVisibility(View.GONE);
        } else {
            pic.setVisibility(View.VISIBLE);
            ImageLoader.loadUrl(pic, images.get(0));
        }
    }
}
