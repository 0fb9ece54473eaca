/*
 * Describes one stored chat message mapped to the chat table: who sent it, which user and session
 * it belongs to, its content and thinking text, a time value and a state value, with plain getters
 * and setters that the DAO layer reads and writes.
 */
package com.melnovio.svpn.data;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

@Entity(tableName = "chat")
public class Message {
    /**
     * Values for source; isUser and isAssistant test against the last two, and SOURCE_NONE matches
     * neither.
     */
    public static final int SOURCE_NONE = 0;
    public static final int SOURCE_USER = 1;
    public static final int SOURCE_ASSISTANT = 2;

    /**
     * The only type value defined here.
     */
    public static final int TYPE_TEXT = 1;

    /**
     * An id of 0 is bound as NULL on insert, so SQLite assigns the next id; a nonzero id replaces
     * the row that has that id.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    private long id;

    @ColumnInfo(name = "uid")
    private int userId;

    /**
     * May be null; getPage only prunes by the latest row's session when that value is non-empty.
     */
    @ColumnInfo(name = "sid", defaultValue = "")
    private String sessionId;

    //1:user 2:assistant
    @ColumnInfo(name = "src")
    private int source;

    @ColumnInfo(name = "type")
    private int type;

    @ColumnInfo(name = "producer")
    private String producer;

    @ColumnInfo(name = "thinking")
    private String thinking;

    @ColumnInfo(name = "content")
    private String content;

    @ColumnInfo(name = "time")
    private long time;

    @ColumnInfo(name = "state")
    private int state;

    @Ignore
    public Message() {
    }

    /**
     * Argument order follows the column order of the chat table, and the DAO passes the values
     * read from a row in exactly this order.
     */
    public Message(long id,int userId,String sessionId,int source,int type,String producer,String thinking,String content,long time,int state) {
        this.id = id;
        this.userId = userId;
        this.sessionId = sessionId;
        this.source = source;
        this.type = type;
        this.producer = producer;
        this.thinking = thinking;
        this.content = content;
        this.time = time;
        this.state = state;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getProducer() {
        return producer;
    }

    public void setProducer(String producer) {
        this.producer = producer;
    }

    public String getThinking() {
        return thinking;
    }

    public void setThinking(String thinking) {
        this.thinking = thinking;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isUser() {
        return source == SOURCE_USER;
    }

    public boolean isAssistant() {
        return source == SOURCE_ASSISTANT;
    }
}
