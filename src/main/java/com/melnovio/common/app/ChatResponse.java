/*
 * Gson model for a chat reply: the "data" object maps to ChatPayload, and the server time and
 * clock offset are stored when setTimeAndOffsetMs is called through TimeOffsetListener.
 */
package com.melnovio.common.app;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.api.base.TimeOffsetListener;

import model.ApiModel;

@Keep
public class ChatResponse extends BaseResponse implements ApiModel, TimeOffsetListener {
    @SerializedName("data")
    public ChatPayload data;
    private long serverTimeMs;
    private long offsetTimeMs;

    public long getOffsetTimeMs() {
        return offsetTimeMs;
    }

    public long getServerTimeMs() {
        return serverTimeMs;
    }

    @Override
    public void setTimeAndOffsetMs(long serverTimeMs, long offsetTimeMs) {
        this.serverTimeMs = serverTimeMs;
        this.offsetTimeMs = offsetTimeMs;
    }

    public static final class ChatPayload {
        @SerializedName("chat_id")
        public String chatId;
        @SerializedName("conversation_id")
        public String conversationId;
        @SerializedName("message")
        public String message;
        /**
         * Marked transient, so Gson neither reads nor writes it, and it only holds a value set
         * locally.
         */
        public transient String localDraft;
    }
}
