/*
 * Exercises the Room message DAO through the app's database singleton. All writes and the page
 * query run on a worker thread, and the assertions run on the returned list.
 */
package com.melnovio.svpn.data;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** Job 30: the support chat keeps its history in Room; a reply updates the row of its question. */
@RunWith(RobolectricTestRunner.class)
public class MessageDaoTest {

    /**
     * Room refuses queries on the main thread by default, so the work runs on a new single-thread
     * executor and get() blocks until it returns or rethrows.
     */
    private static <T> T offMain(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    @Test
    public void replyUpdatesTheSameRowAndPagesAreNewestLast() throws Exception {
        MessageDao dao = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).messageDao();
        List<Message> page = offMain(() -> {
            long question = dao.insert(new Message(0, 7, "s1", Message.SOURCE_USER, Message.TYPE_TEXT, "me", null, "hello", 1000, 0));
            // The assistant reply is inserted empty, and its returned row id is then used to
            // update that row's text and state.
            long answer = dao.insert(new Message(0, 7, "s1", Message.SOURCE_ASSISTANT, Message.TYPE_TEXT, "bot", null, "", 2000, 1));
            dao.updateThinking(answer, "thinking", "hi there", 2);
            // The message for conversation 8 must not show up in the page for 7.
            dao.insert(new Message(0, 8, "s2", Message.SOURCE_USER, Message.TYPE_TEXT, "other", null, "x", 3000, 0));
            return dao.getPage(7, 0, 20, false, false);
        });
        // The two rows of 7 are ordered by time: the question at 1000 first, then the reply at
        // 2000, which now holds the updated text and state 2.
        assertEquals(2, page.size());
        assertEquals("hello", page.get(0).getContent());
        assertEquals("hi there", page.get(1).getContent());
        assertEquals(2, page.get(1).getState());
    }
}
