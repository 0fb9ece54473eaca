/*
 * Declares the queries on the chat table and one paging method that may prune rows before it reads
 * a page, with pruning and reading run together in a transaction.
 */
package com.melnovio.svpn.data;

import android.text.TextUtils;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;

import java.util.List;

@Dao
public abstract class MessageDao {
    @Transaction
    public List<Message> getPage(int userId, int pageIndex, int pageSize, boolean outOfDate, boolean validate) {
        // Pruning happens only for the first page: outOfDate clears the table, otherwise validate
        // keeps just the rows sharing the newest row's uid and sid.
        if (pageIndex == 0) {
            if (outOfDate) {
                deleteAll();
            } else if (validate) {
                Message latest = getLatest();
                if (latest != null && !TextUtils.isEmpty(latest.getSessionId())) {
                    deleteOthers(latest.getUserId(), latest.getSessionId());
                }
            }
        }
        // The offset skips earlier pages: pageIndex 2 with pageSize 20 skips the 40 newest rows of
        // the user and returns the next 20, oldest first.
        return queryPage(userId, pageSize, pageIndex * pageSize);
    }

    /**
     * 1 selects replace-on-conflict; the matching insert SQL is INSERT OR REPLACE.
     */
    @Insert(onConflict = 1)
    public abstract long insert(Message message);

    @Query("delete from chat")
    public abstract void deleteAll();

    /**
     * A row whose sid is NULL compares as not true here, so it is deleted only when its uid
     * differs.
     */
    @Query("delete from chat where sid !=:sessionId or uid!=:userId")
    public abstract int deleteOthers(int userId, String sessionId);

    @Query("update chat set thinking=:thinking, content=:content, state=:state where id=:id")
    public abstract void updateThinking(long id, String thinking, String content, int state);

    @Query("update chat set content=:content, state=:state where id=:id")
    public abstract void updateContent(long id, String content, int state);

    @Query("update chat set state=:state where id=:id")
    public abstract void updateState(long id, int state);

    @Query("update chat set sid=:sessionId where id=:id")
    public abstract void updateSessionId(long id, String sessionId);

    @Query("update chat set state=:state, time=:create where id=:id")
    public abstract void updateStateAndTime(long id, long create ,int state);

    @Query("select * from chat order by id desc limit 1")
    protected abstract Message getLatest();

    @Query("select * from (select * from chat where uid=:userId order by time desc limit (:limit) offset (:offset)) order by time asc")
    protected abstract List<Message> queryPage(int userId, int limit, int offset);
}
