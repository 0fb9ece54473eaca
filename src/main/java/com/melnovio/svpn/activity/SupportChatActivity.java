/*
 * Runs a support chat screen that lists stored chat history, a greeting with suggested questions,
 * and messages the user sends to a support ticket. History is read from the local database in
 * pages of ten and prepended above what is already shown. A send goes through sendMessage: on an
 * io thread it loads the ticket for this screen's session id, saves the user's row through a
 * MessageSaver, sends text or images, and turns each reply or error into an immutable PostState.
 * Back on the main thread, updateMessageState applies that state to the adapter. The send button
 * stays disabled until the chain ends, so only one send runs at a time.
 */
package com.melnovio.svpn.activity;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.rxjava.rxlife.RxLife;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melnovio.common.api.error.ApiError;
import insets.ContentInsetsCallback;
import insets.InsetsAnimationCallback;
import app.support.TicketManager;

import com.chad.library.adapter.base.BaseViewHolder;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.NetworkUtils;
import com.tordevio.core.util.StringUtils;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.api.error.TikServerException;
import com.melnovio.common.app.ChatResponse;
import com.melnovio.common.app.QAResponse;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.ticket.entity.Note;
import com.melnovio.common.ticket.entity.RspPicFile;
import com.melnovio.common.ticket.entity.TicketDetail;
import com.melnovio.common.ticket.entity.TicketInfo;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.RxErrorUtils;
import com.melnovio.common.widget.ListenerClickableSpan;
import com.melnovio.common.widget.VerticalImageSpan;
import com.melnovio.svpn.R;
import com.melnovio.svpn.data.AppDatabase;
import com.melnovio.svpn.data.Message;
import com.melnovio.svpn.helper.LoadMoreHelper;
import com.melnovio.svpn.helper.ShareUtils;

import io.reactivex.ObservableSource;
import io.reactivex.Observable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Screen state stays on the main thread: the adapter's list, the current history page, the user id
 * and a per-instance session id. Background work runs in Rx chains that end on the main thread,
 * and most of them are bound to the activity lifecycle through RxLife.
 */
@SuppressLint({"NonConstantResourceId", "CheckResult"})
public class SupportChatActivity extends BaseActivity {

    private static void toast(ApiError e) {
        ToastUtils.showAppMessage(e.getErrorMessage());
    }

    // Shows the error's message as an app toast. showApiErrorToast below does the same through its
    // own private helper.
    public static void showErrorToast(ApiError error) {
        toast(error);
    }

    private static void toastApiError(ApiError e) {
        ToastUtils.showAppMessage(e.getErrorMessage());
    }

    public static void showApiErrorToast(ApiError error) {
        toastApiError(error);
    }

    // Multi-type adapter. Each ChatItem type has its own layout, and a single footer hosts the
    // loading and retry view. Partial rebinds are chosen by the identity of the payload object
    // passed with notifyItemChanged.
    private static final class MessageAdapter
            extends com.chad.library.adapter.base.BaseMultiItemQuickAdapter<ChatItem, BaseViewHolder>
            implements com.chad.library.adapter.base.BaseQuickAdapter.RequestLoadMoreListener {
        /**
         * Payload for a status-only rebind (time label and send error). onBindViewHolder compares
         * payloads by reference, so only this exact object selects bindStatus.
         */
        private final Object lockToken = new Object();
        /**
         * Payload for a text-only rebind, used by refreshText when a reply's text grows after it
         * has been shown.
         */
        private final Object payloadToken = new Object();
        private final MessageActionListener actionListener;
        private final LoadMoreView loadMoreView;
        /**
         * Uses the device locale. It is shared by every bind, which the RecyclerView runs on the
         * main thread.
         */
        private final SimpleDateFormat timeFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());
        /**
         * The footer is the LoadMoreView's own inflated root. It stays after all items, and the
         * activity sets its status directly, because the library's scroll-triggered load more is
         * turned off here.
         */
        public MessageAdapter(Context context, MessageActionListener actionListener) {
            super(new ArrayList<>());
            addItemType(ChatItem.TYPE_TEXT, R.layout.item_messaging_user);
            addItemType(ChatItem.TYPE_REMOTE_TEXT, R.layout.item_messaging_remote);
            addItemType(ChatItem.TYPE_SYSTEM_BUBBLE, R.layout.item_messaging_system_bubble);
            addItemType(ChatItem.TYPE_SYSTEM_ACTION, R.layout.item_messaging_system_action);
            this.actionListener = actionListener;
            this.loadMoreView = new LoadMoreView(context, actionListener, this);
            setOnLoadMoreListener(this, null);
            setEnableLoadMore(false);
            addFooterView(loadMoreView.rootView);
        }

		/**
		 * A null list counts as size 0. addData passes 1, so a full refresh follows only the
		 * insertion of the very first item.
		 */
		private void notifyIfSizeMatches(int expectedSize) {
            if ((getData() == null ? 0 : getData().size()) == expectedSize) {
                notifyDataSetChanged();
            }
        }

        /**
         * User items show their content as plain selectable text and hide the view when it is
         * empty. Remote items put the thinking text first and the content after it, then grey out
         * only the thinking part. For example, thinking "ab" and content "cd" display "abcd" with
         * the grey span over characters 0 to 2.
         */
        private void bindText(final BaseViewHolder helper, final ChatItem item, @NonNull List<Object> payloads) {
            ChatNote note = ((ChatMessage) item).note;
            TextView tvContent = (TextView) helper.getView(R.id.tv_content);
            if (helper.getItemViewType() == ChatItem.TYPE_TEXT) {
                if (TextUtils.isEmpty(note.getContent())) {
                    tvContent.setVisibility(View.GONE);
                }
                else {
                    tvContent.setVisibility(View.VISIBLE);
                    tvContent.setText(note.getContent());
                    tvContent.setTextIsSelectable(true);
                }
            } else {
                String thinking = note.getThinking();
                String content = note.getContent();
                if (thinking != null) {
                    tvContent.setText(thinking);
                    if (content != null) {
                        tvContent.append(content);
                    }
                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.LTGRAY);
                    Editable editable = (Editable) tvContent.getText();
                    editable.setSpan(foregroundColorSpan, 0, thinking.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    tvContent.setVisibility(View.VISIBLE);
                }
                else if (TextUtils.isEmpty(content)) {
                    tvContent.setVisibility(View.GONE);
                }
                else {
                    tvContent.setText(content);
                    tvContent.setVisibility(View.VISIBLE);
                }
                tvContent.setTextIsSelectable(true);
            }
        }

        /**
         * Time labels apply to both text types. The text is rewritten only when the formatted
         * value differs from what is shown. The send status part runs only for the user's own
         * messages, and a null state hides both error views.
         */
        private void bindStatus(final BaseViewHolder helper, final ChatItem item, @NonNull List<Object> payloads) {
            int itemType = item.getItemType();
            if (itemType == ChatItem.TYPE_TEXT || itemType == ChatItem.TYPE_REMOTE_TEXT) {
                ChatMessage message = (ChatMessage) item;
                TextView tvTime = (TextView) helper.getView(R.id.tv_time);
                tvTime.setVisibility(message.showTime ? View.VISIBLE : View.GONE);
                if (message.showTime) {
                    Note note = message.note;
                    String time = timeFormat.format(note.getCreated_time());
                    if (!TextUtils.equals(time, String.valueOf(tvTime.getText()))) {
                        tvTime.setText(time);
                    }
                }
            }
            if (itemType != ChatItem.TYPE_TEXT) {
                return;
            }
            PostState state = ((ChatMessage) item).postState;
            TextView tvError = (TextView) helper.getView(R.id.tv_error);
            TextView tvErrorLarge = (TextView) helper.getView(R.id.tv_error_large);

            if (state == null) {
                tvError.setVisibility(View.GONE);
                tvErrorLarge.setVisibility(View.GONE);
            }
            else if (state.type == PostState.TYPE_USER) {
                if (state.state == PostState.STATE_NEW) {
                    tvError.setVisibility(View.GONE);
                    tvErrorLarge.setVisibility(View.GONE);
                }
                else if (state.state == PostState.STATE_SENDING) {
                    tvError.setVisibility(View.GONE);

                    tvErrorLarge.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    tvErrorLarge.setMovementMethod(LinkMovementMethod.getInstance());
                    tvErrorLarge.setClickable(true);
                    tvErrorLarge.setText(state.response.errorText);
                    tvErrorLarge.setVisibility(View.VISIBLE);
                }
                else if (state.state == PostState.STATE_FAILED) {
                    tvErrorLarge.setVisibility(View.GONE);

                    tvError.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                    tvError.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_warning_gray, 0, 0, 0);
                    tvError.setText("Failed to send");
                    tvError.setVisibility(View.VISIBLE);
                }
                else {
                    tvError.setVisibility(View.GONE);
                    tvErrorLarge.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onLoadMoreRequested() {
        }

        @Override
        public void addData(@NonNull ChatItem nn) {
            getData().add(nn);
            // The position is shifted by getHeaderLayoutCount() like every other notify call. The full refresh
            // applies only when this was the first item.
            notifyItemInserted(getData().size() + getHeaderLayoutCount() - 1);
            notifyIfSizeMatches(1);
        }

        /**
         * Removes every item whose related field points at the given item, such as the suggestions
         * attached to a greeting. It walks backwards so each removal does not shift indices that
         * are still to be visited.
         */
        public void removeItem(ChatItem item) {
            List<ChatItem> data = getData();
            for (int i = data.size() - 1; i >= 0; i--) {
                ChatItem chatItem = data.get(i);
                if (chatItem.related == item) {
                    remove(i);
                }
            }
        }

        /**
         * Runs before every new send. Each user message still showing a clickable error is
         * downgraded to failed, and its error note is dropped, so only the message being sent can
         * show the large retry block. Only the status views are rebound.
         */
        public void clearPendingErrors() {
            List<ChatItem> data = getData();
            for (int i = 0; i < data.size(); i++) {
                ChatItem chatItem = data.get(i);
                if (chatItem.getItemType() == ChatItem.TYPE_TEXT) {
                    ChatMessage messageItem = (ChatMessage) chatItem;
                    PostState state = messageItem.postState;
                    if (state != null && state.state == PostState.STATE_SENDING) {
                        messageItem.postState = PostState.withError(state, null, PostState.STATE_FAILED);
                        notifyItemChanged(getHeaderLayoutCount() + i, lockToken);
                    }
                }
            }
        }

        /**
         * Tapping a suggestion asks its label as a new question. The bubble itself is passed along
         * so its payload reaches createAndSend as the client action.
         */
        private void onItemClick(final QuickAction item, final View v) {
            actionListener.onAction(QuickAction.ACTION_ASK, item.label, item);
        }

        private void onActionClick(final QuickAction action, final View v) {
            if (actionListener != null) {
                actionListener.onAction(action.action, null, action.related);
            }
        }

        /**
         * indexOf falls back to identity because ChatItem does not override equals. The index is
         * shifted past any header, and an item that is no longer in the list is ignored.
         */
        private void refreshText(ChatMessage message) {
            int ii = getData().indexOf(message);
            if (ii >= 0) {
                notifyItemChanged(getHeaderLayoutCount() + ii, payloadToken);
            }
        }

        private void refreshStatus(ChatMessage message) {
            int ii = getData().indexOf(message);
            if (ii >= 0) {
                notifyItemChanged(getHeaderLayoutCount() + ii, lockToken);
            }
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // 819: 底部加载视图类型
            if (getItemViewType(position) == 819) {
                loadMoreView.convert(holder);
            }
            // The footer is first given its loading or retry state by the LoadMoreView, and every
            // position, footer included, then gets the library's normal binding.
            super.onBindViewHolder(holder, position);
        }

        /**
         * Full binding. Text items bind both content and status. Suggestion bubbles show a time
         * only when showTime is set and they point to a message with a note; showSuggestions sets
         * showTime only on the last bubble. Action rows route taps to the activity with their
         * action code and related message.
         */
        @Override
        protected void convert(final BaseViewHolder helper, final ChatItem item) {
            int itemType = helper.getItemViewType();
            if (itemType == ChatItem.TYPE_TEXT
                    || itemType == ChatItem.TYPE_REMOTE_TEXT) {
                bindText(helper, item, Collections.emptyList());
                bindStatus(helper, item, Collections.emptyList());
            }
            else if (itemType == ChatItem.TYPE_SYSTEM_BUBBLE) {
                final QuickAction action = (QuickAction) item;
                helper.setText(R.id.tv_content, action.label);
                TextView tvTime = (TextView) helper.getView(R.id.tv_time);
                ChatMessage message = (ChatMessage) action.related;
                helper.itemView.setOnClickListener(v -> onItemClick(action, v));

                if (action.showTime && message != null && message.note != null) {
                    tvTime.setVisibility(View.VISIBLE);
                    tvTime.setText(timeFormat.format(message.note.getCreated_time()));
                    return;
                }
                tvTime.setVisibility(View.GONE);
            }
            else if (itemType == ChatItem.TYPE_SYSTEM_ACTION) {
                final QuickAction action = (QuickAction) item;
                helper.setText(R.id.tv_content, action.label);
                helper.setText(R.id.tv_action, "");
                helper.getView(R.id.tv_action).setOnClickListener(v ->
                        onActionClick(action, v));
            }
        }

        /**
         * An empty payload list means a full rebind. Otherwise only the first payload is
         * inspected. The two tokens rebind just status or just text for text items, and any other
         * payload, or a position with no item, leaves the views as they are.
         */
        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position, @NonNull List<Object> payloads) {
            if (payloads.isEmpty()) {
                super.onBindViewHolder(holder, position, payloads);
                return;
            }

            int index = position - getHeaderLayoutCount();
            ChatItem item =  getItem(index);
            if (item == null) {
                return;
            }
            Object token = payloads.get(0);
            if (token == lockToken) {
                int itemType = holder.getItemViewType();
                if (itemType == ChatItem.TYPE_TEXT || itemType == ChatItem.TYPE_REMOTE_TEXT) {
                    bindStatus(holder, item, payloads);
                    return;
                }
            }
            if (token == payloadToken) {
                int itemType = holder.getItemViewType();
                if (itemType == ChatItem.TYPE_TEXT || itemType == ChatItem.TYPE_REMOTE_TEXT) {
                    bindText(holder, item, payloads);
                    return;
                }
            }
        }

        /**
         * Uses one view inflated once at construction. Every status change re-notifies the adapter
         * position found by subtracting the footer count from the item count, so the bound footer
         * picks up the new state.
         */
        private static final class LoadMoreView extends com.chad.library.adapter.base.loadmore.LoadMoreView {
            private final View rootView;
            private final com.chad.library.adapter.base.BaseQuickAdapter<?, ?> adapter;

            public LoadMoreView(Context context, MessageActionListener actionListener,
                    com.chad.library.adapter.base.BaseQuickAdapter<?, ?> adapter) {
                rootView = LayoutInflater.from(context)
                        .inflate(R.layout.item_messaging_loading, null, false);
                this.adapter = adapter;
            }

            @Override
            public void convert(BaseViewHolder helper) {
                super.convert(helper);
            }

            @Override
            public int getLayoutId() {
                return R.layout.item_messaging_loading;
            }

            @Override
            protected int getLoadEndViewId() {
                return R.id.root_load_end;
            }

            @Override
            protected int getLoadFailViewId() {
                return R.id.root_load_fail;
            }

            @Override
            protected int getLoadingViewId() {
                return R.id.root_loading;
            }

            @Override
            public void setLoadMoreStatus(int state) {
                super.setLoadMoreStatus(state);
                adapter.notifyItemChanged(adapter.getItemCount() - adapter.getFooterLayoutCount());
            }

            public void showLoading() {
                setLoadMoreStatus(1);
            }

            public void showEnd() {
                showFailed(false);
            }

            public void showFailed(boolean loadError) {
                setLoadMoreStatus(4);
            }

            public void showRetry() {
                setLoadMoreStatus(3);
            }

            /**
             * Called by updateMessageState when a send ends in an error state. It puts the footer
             * into the status that showRetry sets.
             */
            public void showRetryFor(ChatItem item, ChatNote note) {
                showRetry();
            }

            public void showLoadDone() {
                setLoadMoreStatus(2);
            }

            /**
             * Keeps the status set by showRetry, so an error offer survives the send button being
             * re-enabled. Any other status is replaced with the one showEnd sets.
             */
            public void endIfNotFinished() {
                if (getLoadMoreStatus() != 3) {
                    showEnd();
                }
            }
        }

        /**
         * Receives an action code from QuickAction, an optional text value and the item involved.
         * The activity passes onMessageAction as the implementation.
         */
        private interface MessageActionListener {
            void onAction(int action, String value, ChatItem extra);
        }
    }

    // Persists one send to the local database. remoteId and remoteState track the user's own row,
    // and localId tracks the row for the reply. Its public methods run on the io thread inside the
    // send chain and are synchronized, and the fields are volatile so the main thread sees current
    // values.
    private static final class MessageSaver {
        public volatile Long remoteId = null;
        public volatile int remoteState = 0;
        public volatile Long localId = null;
        private final ChatMessage item;
        private volatile ChatMessage currentPost;

        /**
         * Reads the row id and state already stored on the note, so resending a message that
         * already has a row updates that row instead of inserting a second one.
         */
        private MessageSaver(ChatMessage item) {
            this.item = item;

            loadState();
        }

        @Nullable
        private Message saveMessage(AppDatabase db, int userId, ChatMessage item, boolean responsed) {
            try {
                Message entity = buildRecord(userId, item.note, responsed);
                long id = db.messageDao().insert(entity);
                entity.setId(id);
                item.note.setFromMessage(entity);
                return entity;
            } catch (Throwable e) {
                RxErrorUtils.reportError(e);
            }
            return null;
        }

        /**
         * Official notes are stored with source 2 and others with 1. The stored state is 1 once a
         * reply has arrived and 0 before that. The session id comes from the bridge sid set by
         * setSids.
         */
        private Message buildRecord(int userId, ChatNote note, boolean responsed) {
            Message entity = new Message();
            entity.setSessionId(note.bridgeSid);
            entity.setSource(note.isFrom_official() ? 2 : 1);
            entity.setUserId(userId);
            entity.setProducer(note.getProducer());
            entity.setThinking(note.getThinking());
            entity.setContent(note.getContent());

            entity.setState(responsed ? 1 : 0);
            entity.setTime(note.getCreated_time());
            return entity;
        }

        /**
         * Appends the new chunk to what has been gathered so far, and a null part in the chunk
         * changes nothing. For example, content "Hel" plus a chunk with "lo" gives "Hello". A note
         * with null content simply takes the chunk's value.
         */
        private void mergeResponse(ChatNote note, ChatNote resp) {
            if (note.getThinking() == null) {
                note.setThinking(resp.getThinking());
            }
            else if (resp.getThinking() != null){
                note.setThinking(note.getThinking() + resp.getThinking());
            }
            if (note.getContent() == null) {
                note.setContent(resp.getContent());
            }
            else if (resp.getContent() != null) {
                note.setContent(note.getContent() + resp.getContent());
            }
        }

        /**
         * The first call inserts the row. Later calls only move it from state 0 to 1 when a reply
         * arrives, with the time corrected by the server's. If the update throws, remoteState
         * stays unchanged, so the next reply tries again.
         */
        private void syncState(AppDatabase db, int userId, boolean responseOk) {
            if (remoteId == null) {
                Message entity = saveMessage(db, userId, item, responseOk);
                if (entity != null) {
                    remoteId = entity.getId();
                    remoteState = entity.getState();
                }
            }
            else if (responseOk && remoteState != 1) {
                try {
                    // The note's created time at this point may already have been replaced by
                    // buildResultPost with the server-adjusted time, because handleResponse saves
                    // only after that mapping has run.
                    db.messageDao().updateStateAndTime(remoteId, item.note.getCreated_time(), 1);
                    remoteState = 1;
                    item.note.setRemoteInfo(remoteId, remoteState);
                } catch (Throwable e) {
                    RxErrorUtils.reportError(e);
                }
            }
        }

        /**
         * The first reply inserts a row already marked responded. Later chunks overwrite its
         * thinking and content with the merged text held by currentPost. If the insert failed,
         * localId stays null and the next chunk tries the insert again.
         */
        private void saveResponseRecord(AppDatabase db, int userId) {
            ChatMessage resp = currentPost;
            if (resp == null || resp.note == null) {
                return;
            }

            if (localId == null) {
                Message entity = saveMessage(db, userId, resp, true);
                localId = entity == null ? null : entity.getId();
            }
            else {
                try {
                    ChatNote note = resp.note;
                    String thinking = note.getThinking();
                    String content = note.getContent();
                    db.messageDao().updateThinking(localId, thinking, content, 1);
                } catch (Throwable e) {
                    RxErrorUtils.reportError(e);
                }
            }
        }

        @Nullable
        public ChatMessage getCurrentPost() {
            return currentPost;
        }

        /**
         * Stores the ids on the note before the insert, so the new row is written with the bridge
         * sid as its session id. It is called before the network send with responseOk false, so
         * the row starts in state 0.
         */
        public synchronized void saveTicketSids(Context context, int userId, String bridgeSid, String authSid) {
            item.note.setSids(bridgeSid, authSid);

            AppDatabase db = AppDatabase.getInstance(context.getApplicationContext());
            syncState(db, userId, false);
        }

        /**
         * Marks the user's row as responded, then starts or extends the reply message. It always
         * returns true, because storage failures are reported inside. handleResponse calls it only
         * for completed states that have non-empty content.
         */
        public synchronized boolean saveResponse(Context context, int userId, ChatNote resp) {
            AppDatabase db = AppDatabase.getInstance(context.getApplicationContext());
            syncState(db, userId, true);

            if (resp != null) {
                if (currentPost == null) {
                    currentPost = ChatMessage.create(resp, null);
                }
                else {
                    mergeResponse(Objects.requireNonNull(currentPost).note, resp);
                }

                saveResponseRecord(db, userId);
            }
            return true;
        }

        public void loadState() {
            Integer state = item.note.getRemoteState();
            remoteState = state == null ? 0 : state;
            remoteId = item.note.getRemoteId();
        }
    }

    // Keeps the target view's bottom padding equal to the source view's height. Here it pads the
    // footer by the height of the hint bar so the last rows are not hidden behind it.
    private static final class KeyboardPaddingHelper implements View.OnLayoutChangeListener,
            ViewTreeObserver.OnGlobalLayoutListener {
        private final View sourceView;
        private final View targetView;
        private final View layoutView;

        private KeyboardPaddingHelper(@NonNull View sourceView, @NonNull View targetView, @Nullable View layoutView) {
            this.sourceView = sourceView;
            this.targetView = targetView;
            this.layoutView = layoutView;
        }

        /**
         * Returns early when the padding already matches. The layout request it would trigger
         * would otherwise run again through onLayoutChange for no change.
         */
        private void applyPadding(int bottomPadding) {
            if (targetView.getPaddingBottom() == bottomPadding) {
                return;
            }
            targetView.setPaddingRelative(
                    targetView.getPaddingStart(), targetView.getPaddingTop(),
                    targetView.getPaddingEnd(), bottomPadding);
            if (layoutView != null) {
                layoutView.requestLayout();
            }
        }

        public static void attach(@NonNull View sourceView, @NonNull View targetView, @Nullable View layoutView) {
            KeyboardPaddingHelper helper = new KeyboardPaddingHelper(sourceView, targetView, layoutView);
            sourceView.addOnLayoutChangeListener(helper);
            sourceView.getViewTreeObserver().addOnGlobalLayoutListener(helper);

            // An UNSPECIFIED measure gives the source's natural height before its first layout, so
            // the padding is right from the start. The global layout listener then removes itself
            // after one pass, and layout changes keep it in step afterwards.
            sourceView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            helper.applyPadding(sourceView.getMeasuredHeight());
        }

        @Override
        public void onGlobalLayout() {
            sourceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            applyPadding(sourceView.getHeight());
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                int oldRight, int oldBottom) {
            applyPadding(v.getHeight());
        }
    }

    // Base list entry. itemType selects the layout. Items with SOURCE_LOADING are removed when
    // page 0 loads and serve as the greeting's insertion anchor. related links a suggestion or
    // action row to the message it belongs to, which is what removeItem matches on.
    private static class ChatItem implements com.chad.library.adapter.base.entity.MultiItemEntity {
        public static final int TYPE_TEXT = 1;
        public static final int TYPE_REMOTE_TEXT = 2;
        public static final int TYPE_SYSTEM_BUBBLE = 3;
        public static final int TYPE_SYSTEM_ACTION = 4;

        public static final int SOURCE_CHAT = 100;
        public static final int SOURCE_LOADING = 101;

        public final int itemType;
        public final int source;
        public volatile boolean showTime = true;
        public volatile ChatItem related;

        public ChatItem withShowTime(boolean showTime) {
            this.showTime = showTime;
            return this;
        }
        private ChatItem(int itemType, int source) {
            this.itemType = itemType;
            this.source = source;
        }

        @Override
        public int getItemType() {
            return itemType;
        }
    }

    // The item type comes from the note: official notes become remote text and the rest become the
    // user's text. A null postState means the message is settled and shows no send status.
    private static final class ChatMessage extends ChatItem {
        public final ChatNote note;
        public PostState postState;
        public volatile Long messageId;
        
        private ChatMessage(int itemType, int source, ChatNote note) {
            super(itemType, source);
            this.note = note;
        }

        public static ChatMessage create(ChatNote note, PostState postState) {
            return createWithSource(note, postState, SOURCE_CHAT);
        }

        public static ChatMessage createWithSource(ChatNote note, PostState postState, int source) {
            int itemType = note.isFrom_official() ? TYPE_REMOTE_TEXT : TYPE_TEXT;
            ChatMessage messageItem = new ChatMessage(itemType, source, note);
            messageItem.postState = postState;
            return messageItem;
        }

        public static List<ChatItem> createAll(List<ChatNote> note, PostState postState) {
            return createAllWithSource(note, postState, SOURCE_CHAT);
        }

        public static List<ChatItem> createAllWithSource(List<ChatNote> note, PostState postState, int source) {
            List<ChatItem> list = new ArrayList<>();
            for (ChatNote note1 : note) {
                list.add(createWithSource(note1, postState, source));
            }
            return list;
        }

        /**
         * Sets the type directly instead of from the note, so the greeting renders as remote text
         * even though its note is not marked official.
         */
        public static ChatMessage createText(int itemType, String question, long createTime) {
            ChatNote note = new ChatNote();
            note.setContent(question);
            note.setCreated_time(createTime);
            return new ChatMessage(itemType, SOURCE_CHAT, note);
        }

        public static ChatMessage createGreeting(String question, long createTime) {
            ChatMessage message = createText(TYPE_REMOTE_TEXT, question, createTime);
            message.withShowTime(false);
            return message;
        }
    }

    // Note with the extra fields a chat message needs. localTimeMs is the elapsed-realtime clock
    // at send time, used to measure the round trip. remoteId and remoteState mirror the database
    // row. errorText holds the rich error shown under a user message.
    private static final class ChatNote extends Note {
        private String bridgeSid;
        private String authSid;

        private long localTimeMs; // 发送时候对应的本地时间
        private String thinking;
        private String producer;

        private volatile Long remoteId;
        private volatile Integer remoteState;

        @Nullable
        public Long getRemoteId() {
            return remoteId;
        }

        @Nullable
        public Integer getRemoteState() {
            return remoteState;
        }

        public String getProducer() {
            return producer;
        }

        public String getThinking() {
            return thinking;
        }

        public void setFromMessage(@NonNull Message entity) {
            setRemoteInfo(entity.getId(), entity.getState());
        }

        public void setRemoteInfo(Long remoteId, Integer remoteState) {
            this.remoteId = remoteId;
            this.remoteState = remoteState;
        }

        public void setErrorText(CharSequence errorText) {
            this.errorText = errorText;
        }

        public void setProducer(String producer) {
            this.producer = producer;
        }

        public void setSids(String bridgeSid, String authSid) {
            this.bridgeSid = bridgeSid;
            this.authSid = authSid;
        }

        public void setThinking(String thinking) {
            this.thinking = thinking;
        }

        public CharSequence errorText;
    }

    // Immutable send status. Every transition builds a new instance that keeps postId, type and
    // input. NEW marks a fresh or resent message. SENDING carries an error note with retry text.
    // RESPONDED marks images already uploaded whose chat send failed. COMPLETED marks a reply.
    // FAILED comes from clearPendingErrors or from stored rows that never got a reply.
    private static final class PostState {
        public static final int TYPE_USER = 1;      // 文字消息
        public static final int TYPE_REMOTE = 2;    // 图片消息

        public static final int STATE_NEW = 1;      // 刚生成
        public static final int STATE_SENDING = 2;  // 出错，可重试
        public static final int STATE_RESPONDED = 3; // 图片发送失败
        public static final int STATE_COMPLETED = 4; // 已收到回复
        public static final int STATE_FAILED = 5;           // 显示为发送失败

        public final String postId;
        public final int type;
        public final int state;
        public final ChatNote input;
        public final ChatNote response;

        private PostState(String postId, int type, int state, ChatNote input, ChatNote response) {
            this.postId = postId;
            this.type = type;
            this.state = state;
            this.input = input;
            this.response = response;
        }

        public static PostState withState(PostState postState, int state) {
            return withResponse(postState, postState.response, state);
        }

        public static PostState withResponse(PostState postState, ChatNote response, int state) {
            return new PostState(postState.postId, postState.type, state, postState.input, response);
        }

        /**
         * Same copy as withResponse. The response slot carries the error note, or null when
         * clearPendingErrors drops the error text.
         */
        public static PostState withError(PostState postState, ChatNote response, int state) {
            return new PostState(postState.postId, postState.type, state, postState.input, response);
        }

        /**
         * Always builds an image-type state, whatever type the original state had.
         */
        public static PostState createRemote(String postId, ChatNote input, ChatNote response, int state) {
            return new PostState(postId, TYPE_REMOTE, state, input, response);
        }

        public static PostState create(int type, String postId, ChatNote note, int postState) {
            return new PostState(postId, type, postState, note, null);
        }
    }

    // Either a suggestion bubble, which asks label and carries payload as the client action, or an
    // action row, which runs action on related. Both start with the time hidden.
    private static final class QuickAction extends ChatItem {
        public static final int ACTION_ASK = 1;
        public static final int ACTION_EMAIL = 2;
        public static final int ACTION_RETRY = 3;
        public final String label;
        public final String payload;
        public final int action;
        public QuickAction(int itemType, String label, String payload, int action) {
            this(itemType, label, payload, action, null);
        }

        public static QuickAction ofAction(int action, String label, String payload, ChatMessage related) {
            return new QuickAction(TYPE_SYSTEM_ACTION, label, payload, action, related);
        }

        public static QuickAction ofQuestion(String label, String payload, ChatMessage related) {
            return new QuickAction(TYPE_SYSTEM_BUBBLE, label, payload, ACTION_ASK, related);
        }

        public QuickAction(int itemType, String label, String payload, int action, ChatMessage related) {
            super(itemType, SOURCE_CHAT);
            showTime = false;
            this.label = label;
            this.payload = payload;
            this.action = action;
            this.related = related;
        }
    }

    @BindView(R.id.et_input)
    EditText etInput;
    @BindView(R.id.iv_send)
    ImageView ivSend;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.swipe)
    SwipeRefreshLayout swipe;
    @BindView(R.id.tv_hint)
    TextView tvHint;

    private LoadMoreHelper scrollHelper;
    private int currentPage = 0;
    // Random per activity instance and passed to loadTicketForSid on every send from this screen.
    private final String sessionId = UUID.randomUUID().toString();
    private MessageAdapter adapter;

    // Produces post ids "1", "2" and so on, unique only within this activity instance.
    private final AtomicLong requestCounter = new AtomicLong(0);

    // The user whose history is shown. loadPage compares it with the current user to detect a
    // switch and restart at page 0.
    private int userId;

    private String nextRequestId() {
        return String.valueOf(requestCounter.addAndGet(1));
    }

    @Override
    protected boolean isDarkMode() {
        return true;
    }

    // initViews must run before initData, because loading the greeting and history writes into the
    // adapter it creates. Edge-to-edge drawing plus adjustResize lets the insets callbacks move
    // content with the keyboard.
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intelligent_support);
        ButterKnife.bind(this);

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        initViews();
        initData();
    }

    // For ACTION_ASK the value is the question text, and a QuickAction's payload becomes the
    // client action that routes the send through startChat. ACTION_EMAIL copies the support
    // address only when the string is non-empty. ACTION_RETRY expects the message itself as extra.
    private void onMessageAction(int action, String value, ChatItem extra) {
        switch (action) {
            case QuickAction.ACTION_ASK: {
                String payload = null;
                if (extra instanceof QuickAction) {
                    payload = ((QuickAction) extra).payload;
                }
                createAndSend(nextRequestId(), value, payload, PostState.TYPE_USER);
                break;
            }
            case QuickAction.ACTION_EMAIL: {
                String email = getString(R.string.content_support_email);
                if (!TextUtils.isEmpty(email)) {
                    ShareUtils.copyToClipboard(this, email);
                }
                break;
            }
            case QuickAction.ACTION_RETRY: {
                resendMessage((ChatMessage) extra);
                break;
            }
        }
    }

    // A non-completed state is stored and rebound, and a retryable error also switches the footer
    // to retry. The first completed emission clears the status, copies uploaded image URLs onto an
    // image post and appends the reply item from the saver. Later completed emissions of the same
    // send find the status already null and only refresh the reply's text, so a reply that arrives
    // in chunks grows in place.
    private void updateMessageState(MessageSaver saver, ChatMessage nn, PostState state) {
        if (state.state != PostState.STATE_COMPLETED) {
            nn.postState = state;
            adapter.refreshStatus(nn);

            if (state.state == PostState.STATE_SENDING) {
                adapter.loadMoreView.showRetryFor(nn, state.response);
            }
        }
        else {
            if (nn.postState != null) {
                nn.postState = null;
                if (state.type == PostState.TYPE_REMOTE) {
                    nn.note.setImages(state.input.getImages());
                }
                adapter.refreshStatus(nn);

                nn = saver.getCurrentPost();
                if (nn != null && nn.note != null) {
                    adapter.addData(nn);
                    adapter.loadMoreView.endIfNotFinished();
                }
            }
            else {
                nn = saver.getCurrentPost();
                if (nn != null) {
                    adapter.refreshText(nn);
                }
            }
        }
    }

    // Ignored while another send is running. The message keeps its postId, type, input and error
    // note, and only the state goes back to NEW. The client action is null, so a text retry always
    // goes through sendChatMessage.
    private void resendMessage(final ChatMessage nn) {
        if (nn == null || !this.ivSend.isEnabled()) {
            return ;
        }
        PostState state = PostState.withState(nn.postState, PostState.STATE_NEW);
        nn.postState = state;
        adapter.refreshStatus(nn);
        sendMessage(nn, state, null);
    }

    // Only a completed state with non-empty reply content is saved, on the io thread. A storage
    // error still yields the same state, so the screen update never depends on the database.
    private ObservableSource<PostState> handleResponse(MessageSaver saver, PostState state) {
        if (state.state == PostState.STATE_COMPLETED) {
            ChatNote note = state.response;
            if (note != null && !TextUtils.isEmpty(note.getContent())) {
                return Observable.fromCallable(() -> saver.saveResponse(getApplicationContext(), userId, state.response))
                        .map(suc -> state)
                        .onErrorReturnItem(state)
                        .subscribeOn(Schedulers.io());
            }
        }
        return Observable.just(state);
    }

    // A RESPONDED state resends the relative image paths kept in its input without uploading
    // again, and a failure keeps it RESPONDED. NEW and SENDING upload the input images from the
    // start. Any other state passes through unchanged.
    private Observable<PostState> sendByCategory(
            TicketInfo ticket,
            PostState state) {
        switch (state.state) {
            case PostState.STATE_RESPONDED: {
                List<String> imagePaths = state.input.getImages();
                ChatNote note = Objects.requireNonNull(state.response);

                return TicketManager.getInstance().sendChatMessage(ticket, "", imagePaths)
                        .map(conv -> buildSentPost(state, note, conv))
                        .onErrorReturn(e -> buildFailedPost(state, note, e));
            }

            case PostState.STATE_NEW:
            case PostState.STATE_SENDING:
                return sendWithImages(state.postId, ticket, state.input);
            default:
        }
        return Observable.just(state);
    }

    private static PostState buildSentPost(PostState state, ChatNote output, ChatResponse conv) throws Exception {
        return PostState.createRemote(state.postId, output, null, PostState.STATE_COMPLETED);
    }

    private static PostState buildFailedPost(PostState state, ChatNote input, Throwable e) throws Exception {
        return PostState.withResponse(state, input, PostState.STATE_RESPONDED);
    }

    // An image post with no images returns before anything changes. The chain order matters. The
    // user's row is inserted before the network send. onErrorReturn turns a failure in the ticket
    // lookup or the send into a retryable state. Saving the reply runs before the switch to the
    // main thread. doFinally re-enables sending on success, error or disposal.
    private void sendMessage(final ChatMessage nn, PostState state, final String clientAction) {
        ChatNote note = nn.note;
        if (note == null) {
            return;
        }
        if (state.type == PostState.TYPE_REMOTE && note.getImages().isEmpty()) {
            return;
        }

        ivSend.setEnabled(false);
        ivSend.setAlpha(0.35f);
        adapter.clearPendingErrors();
        adapter.loadMoreView.showLoadDone();

        MessageSaver saver = new MessageSaver(nn);

        // Read now, before any thread switch, so buildResultPost measures from the moment the
        // message was created.
        long localTime = nn.note.localTimeMs;

        TicketManager.getInstance().loadTicketForSid(sessionId)
                .subscribeOn(Schedulers.io())
                    .map(ticket -> bindTicketSids(saver, ticket))
                    .flatMap(ticket -> sendToTicket(state, note, clientAction, localTime, nn, ticket))
                        // 处理发送消息的异常
                    .onErrorReturn(error -> buildErrorPost(state, nn, error))
                        // 处理需要再次加工
                    .flatMap(newState -> handleResponse(saver, newState))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(newState -> applyResult(saver, nn, newState))
                    .doFinally(this::enableSendButton)
                    .as(RxLife.as(this))
                    .subscribe(RxErrorUtils.missingErrorConsumer(), new SupportChatConsumer());
    }

    // An image post uploads its files. A text post starts a chat when a client action is given and
    // otherwise sends plain text with no images. A send error becomes a SENDING state whose
    // response holds the clickable error text.
    private ObservableSource<PostState> sendToTicket(PostState state, ChatNote note, String clientAction, long localTime, ChatMessage nn, TicketInfo ticket) {
        if (state.type == PostState.TYPE_REMOTE) {
            return sendWithImages(state.postId, ticket, note);
        }
        else {
            Observable<ChatResponse> sendFlow;
            String content = note.getContent();
            if (!TextUtils.isEmpty(clientAction)) {
                sendFlow = TicketManager.getInstance().startChat(ticket, content, clientAction);
            }
            else {
                sendFlow = TicketManager.getInstance().sendChatMessage(ticket, content, Collections.emptyList());
            }
            return sendFlow
                    .map(conv -> buildResultPost(localTime,nn, state, conv))
                    .onErrorReturn(error -> buildErrorResult(state, nn, error));
        }
    }

    private PostState buildErrorPost(PostState state, ChatMessage message, Throwable error) throws Exception {
        return PostState.withError(state, buildErrorMessage(message, error), PostState.STATE_SENDING);
    }

    private PostState buildErrorResult(PostState state, ChatMessage message, Throwable error) throws Exception {
        return PostState.withError(state, buildErrorMessage(message, error), PostState.STATE_SENDING);
    }

    // Runs synchronously on the io thread before the network send, so the user's row exists even
    // if the send fails. The ticket's device id becomes the bridge sid, and the auth sid is empty.
    private TicketInfo bindTicketSids(MessageSaver saver, TicketInfo ticket) throws Exception {
        saver.saveTicketSids(getApplicationContext(), userId, TicketManager.getInstance().getDeviceId(ticket), "");
        return ticket;
    }

    // Builds the reply as an official note. The round trip is the elapsed clock now minus
    // localTimeMs. For example, a send at 10000 ms answered at 10800 ms passes 800 to
    // getAdjustedTime. The user message's time is replaced only when the server reports a positive
    // time. A null response still completes, but with empty content, so nothing is saved.
    private static PostState buildResultPost(long localTime, ChatMessage message, PostState state, ChatResponse conv) throws Exception {
        ChatNote note = new ChatNote();
        note.setFrom_official(true);

        if (conv != null) {
            long totalElapsed = SystemClock.elapsedRealtime() - localTime;
            if (conv.getServerTimeMs() > 0) {
                message.note.setCreated_time(TicketManager.getInstance().getAdjustedTime(conv, totalElapsed));
            }

            note.setCreated_time(TicketManager.getInstance().getServerTime(conv));

            ChatResponse.ChatPayload assistData = conv.data;
            if (assistData != null) {
                note.setSids(assistData.localDraft, assistData.conversationId);
                note.setContent(conv.data.message);
            }
        }
        return PostState.withResponse(state, note, PostState.STATE_COMPLETED);
    }

    private void applyResult(MessageSaver saver, ChatMessage nn, PostState state) throws Exception {
        updateMessageState(saver, nn, state);
    }

    // Runs from doFinally on the main thread. The footer is ended unless an error left it showing
    // retry.
    private void enableSendButton() throws Exception {
        ivSend.setAlpha(1f);
        ivSend.setEnabled(true);
        adapter.loadMoreView.endIfNotFinished();
    }

    // Turns stored local paths into files and uploads them. If the upload fails, or its result has
    // no data, the post returns as SENDING with the original note as input, so a retry uploads
    // again.
    private Observable<PostState> sendWithImages(String postId, TicketInfo ticket, ChatNote note) {
        List<File> images = new ArrayList<>();
        for (String image1 : note.getImages()) {
            images.add(new File(image1));
        }
        return ApiClient.getInstance().uploadTicketFiles(images)
                .flatMap(path -> uploadImages(ticket, postId, path))
                .onErrorReturn(error -> buildFailPost(postId, note, error));
    }

    private static PostState buildSuccessPost(String postId, ChatNote input, ChatResponse conv) throws Exception {
        return PostState.createRemote(postId, input, null, PostState.STATE_COMPLETED);
    }

    // The upload result gives a domain and relative paths. The ticket receives the relative paths,
    // and the display note gets domain plus path for each one. A result with no data raises an
    // error, which sendWithImages turns into a SENDING state.
    private static ObservableSource<PostState> uploadImages(TicketInfo ticket, String postId, RspPicFile path) throws Exception {
        if (path.getData() == null) {
            return Observable.error(new Throwable(""));
        }
        List<String> imagePaths = new ArrayList<>(path.getData().getPaths());
        List<String> images = new ArrayList<>();
        String p = path.getData().getDomain();
        for (String s : imagePaths) {
            images.add(p + s);
        }
        ChatNote note = new ChatNote();
        note.setImages(images);

        return TicketManager.getInstance().sendChatMessage(ticket, "", imagePaths)
                .map(conv -> buildSuccessPost(postId, note, conv))
                .onErrorReturn(error -> buildImageFailPost(imagePaths, postId, note, error));
    }

    // Input holds the relative paths that were already uploaded and response holds the display
    // note, which is what sendByCategory needs to resend without uploading again.
    private static PostState buildImageFailPost(List<String> imagePaths, String postId, ChatNote note, Throwable e) throws Exception {
        ChatNote err = new ChatNote();
        err.setImages(imagePaths);

        return PostState.createRemote(postId, err, note, PostState.STATE_RESPONDED);
    }

    private static PostState buildFailPost(String postId, ChatNote note, Throwable e) throws Exception {
        return PostState.createRemote(postId, note, null, PostState.STATE_SENDING);
    }

    // The pull-to-refresh gesture and the library's up-fetch both load the next older page. Each
    // one shows its own progress indicator first.
    private void onRefresh() {
        swipe.setRefreshing(true);
        loadNextPage();
    }

    private void onLoadMore() {
        adapter.setUpFetching(true);
        loadNextPage();
    }

    // The database read happens inside map, so subscribeOn in loadPage moves it to the io thread.
    // Rows are converted one by one and collected into a single list that is emitted once, even
    // when it is empty.
    private Observable<List<ChatMessage>> queryMessages(final int userId, final int page, final int size) {
        return Observable.just(0)
                .map((id) ->queryLocalMessages(userId, page, size, id))
                .flatMap(Observable::fromIterable)
                .map((e) -> toChatMessage(e))
                .<List<ChatMessage>>collectInto(new ArrayList<>(), List::add)
                .toObservable();
    }

    // A stored row that never got a reply comes back with a failed user status, so it shows the
    // failed label. Rows in state 1 load with no status.
    private static ChatMessage toChatMessage(Message e) throws Exception {
        ChatNote note = new ChatNote();
        note.setFromMessage(e);
        note.setProducer(e.getProducer());
        note.setThinking(e.getThinking());
        note.setContent(e.getContent());
        note.setFrom_official(e.isAssistant());
        note.setCreated_time(e.getTime());

        PostState state = e.getState() != 1
                ? PostState.create(PostState.TYPE_USER, "", null, 5) : null;
        return ChatMessage.create(note, state);
    }

    private void loadNextPage() {
        loadPage(currentPage + 1);
    }

    private void loadFirstPage() {
        loadPage(0);
    }

    // Does nothing when TicketManager holds no ticket. stopLoading runs whether the request
    // succeeds or fails.
    private void loadTicketDetail() {
        TicketInfo ticket = TicketManager.getInstance().getTicket();
        if (ticket == null) {
            return;
        }
        int id = ticket.getId();
        ApiClient.getInstance().getTicketDetail(id)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::stopLoading)
                .as(RxLife.as(this))
                .subscribe(detail -> onTicketDetail(detail), new SupportChatCallback());
    }

    // Copies each server note into a chat note and puts all of them at the top of the list. Each
    // one becomes user or remote text according to its official flag.
    private void onTicketDetail(TicketDetail detail) throws Exception {
        ApiClient.getInstance().markAllTicketsRead().as(RxErrorUtils.noopObservableTransformer());
        if (detail != null && !CollectionUtils.isEmpty(detail.getData().getNotes())) {
            List<ChatNote> notes = new ArrayList<>();
            for (Note note : detail.getData().getNotes()) {
                ChatNote chatNote = new ChatNote();
                chatNote.setId(note.getId());
                chatNote.setContent(note.getContent());
                chatNote.setCreated_time(note.getCreated_time());
                chatNote.setImages(note.getImages());
                chatNote.setFrom_official(note.isFrom_official());
                notes.add(chatNote);
            }
            adapter.addData(0, ChatMessage.createAll(notes, null));
        }
    }

    // The query is told whether TicketManager has a session id yet and whether this is the first
    // page.
    private List<Message> queryLocalMessages(int userId, int page, int count, Integer t) throws Exception {
        boolean firstChat = TextUtils.isEmpty(TicketManager.getInstance().getSessionId());
        return AppDatabase.getInstance(getApplicationContext())
                .messageDao().getPage(userId, page, count, firstChat, page == 0);
    }

    // A change of user forces page 0 and records the new id. Page 0 disables both up-fetch and
    // pull-to-refresh until onPageLoaded decides whether older rows may exist. A page holds at
    // most ten rows.
    private void loadPage(final int pageIndex) {
        int nextId = UserManager.getInstance().getUserId();
        boolean indexChanged = nextId != userId;
        if (indexChanged) {
            userId = nextId;
        }
        int targetPage = indexChanged ? 0 : pageIndex;
        int maxSize = 10;
        if (targetPage == 0) {
            adapter.setUpFetchEnable(false);
            swipe.setEnabled(false);
        }
        queryMessages(nextId, targetPage, maxSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::stopRefreshing)
                .subscribe(RxErrorUtils.createObserver(e -> onPageLoaded(targetPage, e)));
    }

    private void stopRefreshing() throws Exception {
        swipe.setRefreshing(false);
    }

    // A page 0 result replaces any loading-source items and goes in front of everything, including
    // the greeting. Later pages go in front as well. A full page of ten means more may exist. For
    // example, ten rows on page 0 enable pull-to-refresh. Ten rows on page 1 then switch to
    // up-fetch and turn pull-to-refresh off. Paging stops at the first page with fewer than ten.
    private void onPageLoaded(int targetPage, List list) throws Exception {
        currentPage = targetPage;
        List<ChatItem> curList = adapter.getData();
        if (targetPage == 0) {
            Iterator<ChatItem> iterator = curList.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().source == ChatItem.SOURCE_LOADING) {
                    iterator.remove();
                }
            }
            curList.addAll(0, list);
            adapter.notifyDataSetChanged();
        }
        else {
            adapter.addData(0, list);
        }

        boolean hasMore = list.size() >= 10;
        adapter.setUpFetching(false);
        adapter.setUpFetchEnable(hasMore && (targetPage != 0));
        if (targetPage == 0) {
            swipe.setEnabled(hasMore);
        } else if (swipe.isEnabled()) {
            swipe.setRefreshing(false);
            swipe.setEnabled(false);
        }
    }

    // The greeting is added first and history loads asynchronously. History is inserted at index
    // 0, so it always ends up above the greeting.
    private void initData() {
        userId = UserManager.getInstance().getUserId();
        TicketManager.getInstance().refreshConversationIfStale();
        loadGreeting();
        loadFirstPage();
    }

    // Uses the greeting from TicketManager, or the built-in default when it is empty. It goes
    // right after the last loading-source item, or at the end of the list. Suggestions load with a
    // two-second timeout, and an error or timeout falls back to the built-in question list.
    private void loadGreeting() {
        String greeting = TicketManager.getInstance().getQaHello();
        if (TextUtils.isEmpty(greeting)) {
            greeting = getResources().getString(R.string.chat_q_and_a_default_greeting);
        }

        List<ChatItem> curList = adapter.getData();
        int toIndex = curList.size();
        for (int i = curList.size() - 1; i >= 0; i--) {
            ChatItem chatItem = curList.get(i);
            if (chatItem.source == ChatItem.SOURCE_LOADING) {
                toIndex = i + 1;
                break;
            }
        }
        ChatMessage message = ChatMessage.createGreeting(greeting, System.currentTimeMillis());

        adapter.addData(toIndex, message);
        recyclerView.post(this::scrollToBottom);
        TicketManager.getInstance().loadQaTemplate(this)
                .timeout(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .as(RxLife.as(this))
                .subscribe(qa -> onQaResponse(message, qa), e -> onQaError(message, e));
    }

    private void onQaError(ChatMessage message, Throwable e) throws Exception {
        showSuggestions(null, message);
    }

    private void onQaResponse(ChatMessage message, QAResponse qa) throws Exception {
        showSuggestions(qa, message);
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, SupportChatActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // With no connection other than a VPN, the text offers copying the support email and is never
    // a retry. Otherwise the generic server text is used unless the exception carries one of the
    // listed codes, which show the server's message. Code 20002 with input over 1024 characters
    // shows the too-long text with no retry. An "unknown conversation" message clears the session
    // before showing the server text.
    private ChatNote buildErrorMessage(ChatMessage messageItem, Throwable throwable) {
        ChatNote message = new ChatNote();
        if (!NetworkUtils.isNetworkConnectedExcludingVpn(this)) {
            message.setErrorText(buildClickableText(R.mipmap.ic_copy,
                    getString(R.string.tips_error_network_issues,
                            getString(R.string.content_support_email)),
                    v -> onCopyClick(messageItem, v)));
        }
        else {
            CharSequence errorMessage = getString(R.string.tips_error_server_bad_code);
            boolean canRetry = true;
            if (throwable instanceof TikServerException) {
                TikServerException exception = (TikServerException) throwable;
                int code = exception.getApiCode();
                if (code == 20001 || code == 20010) {
                    errorMessage = exception.getApiMessage();
                }
                else if (code == 30010) {
                    errorMessage = exception.getApiMessage();
                }
                else if (code == 20013) {
                    errorMessage = exception.getApiMessage();
                }
                else if (code == 20002) {
                    String input = messageItem.note.getContent();
                    String backMsg = exception.getApiMessage();
                    if (backMsg == null) {
                        backMsg = "";
                    }

                    backMsg = backMsg.toLowerCase(Locale.ROOT);
                    if (input != null && input.length() > 1024) {
                        errorMessage = getString(R.string.tips_chat_error_input_too_long_format, 1024);
                        canRetry = false;
                    } else if (backMsg.contains("unknown conversation")) {
                        TicketManager.getInstance().clearSession();
                        errorMessage = exception.getApiMessage();
                    }
                }
            }

            // 错误提示
            if (canRetry) {
                message.setErrorText(buildClickableText(R.mipmap.ic_retry,
                        errorMessage,
                        v -> onRetryClick(messageItem, v)));
            }
            else {
                message.setErrorText(buildClickableText(0, errorMessage, null));
            }
        }

        return message;
    }

    // Appends three spaces and puts the spans on the last one only. For example, "Error" becomes
    // eight characters with the spans over index 7 to 8, so the icon replaces that space and is
    // the only tap target. An icon of 0 adds no image and a null listener adds no click span.
    private CharSequence buildClickableText(int icon, CharSequence text, View.OnClickListener clickListener) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(text).append("   ");
        List<Object> spanList = new ArrayList<>(2);
        if (icon != 0) {
            spanList.add(new VerticalImageSpan(this, icon, 2));
        }
        if (clickListener != null) {
            spanList.add(new ListenerClickableSpan(clickListener));
        }

        int pos = builder.length() - 1;
        for (Object span : spanList) {
            builder.setSpan(span, pos, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    private void onCopyClick(ChatMessage item, View v) {
        onMessageAction(QuickAction.ACTION_EMAIL, "", item);
    }

    private void onRetryClick(ChatMessage item, View v) {
        onMessageAction(QuickAction.ACTION_RETRY, "", item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Server suggestions win when there is at least one. Otherwise the resource arrays are used.
    // Answers pair with questions by index, and a missing answer gives a null payload. Only the
    // last bubble shows the time. For example, three questions put the time on the third. The
    // bubbles go right after the anchor message, or at the end if it is gone.
    private void showSuggestions(@Nullable QAResponse qa, @NonNull ChatMessage chatItem) {
        String[] partQ = null;
        String[] partA = null;
        if (qa != null && qa.suggest_questions != null && !qa.suggest_questions.isEmpty()) {
            partQ = new String[qa.suggest_questions.size()];
            partA = new String[partQ.length];
            for (int i = 0; i < qa.suggest_questions.size(); i++) {
                QAResponse.Model qa2 = qa.suggest_questions.get(i);
                partQ[i] = qa2.question;
                partA[i] = qa2.answer;
            }
        }

        if (partQ == null) {
            partQ = getResources().getStringArray(R.array.chat_q_and_a_default_part_q);
            partA = getResources().getStringArray(R.array.chat_q_and_a_default_part_a);
        }

        List<ChatItem> suggestions = new ArrayList<>();
        int lastIndex = partQ.length - 1;
        for (int i = 0; i < partQ.length; i++) {
            String ass = null;
            if (partA != null && i < partA.length) {
                ass = partA[i];
            }
            suggestions.add(QuickAction.ofQuestion(partQ[i], ass, chatItem)
                    .withShowTime(i == lastIndex));
        }

        List<ChatItem> curList = adapter.getData();
        int toIndex = curList.size();
        for (int i = curList.size() - 1; i >= 0; i--) {
            ChatItem curItem = curList.get(i);
            if (curItem == chatItem) {
                toIndex = i + 1;
                break;
            }
        }
        adapter.addData(toIndex, suggestions);
        recyclerView.post(this::scrollToBottomDeferred);
    }

	private void sendTextMessage(final String postId, String text, int type) {
        createAndSend(postId, text, null, type);
    }

    // Blocked with a toast while a send is running. Text posts fill content and image posts hold
    // the single path. The wall-clock time set first is then replaced with TicketManager's offset
    // time, and the elapsed clock is captured for the round trip. The item is shown before the
    // network work starts.
    private void createAndSend(final String postId, String text, String clientPayload, int type) {
        if (!this.ivSend.isEnabled()) {
            ToastUtils.showAppResource(R.string.wait_text);
            return;
        }
        ChatNote note = new ChatNote();
        note.setCreated_time(System.currentTimeMillis());
        if (type == PostState.TYPE_USER) {
            note.setContent(text);
        }
        else {
            note.setImages(Collections.singletonList(text));
        }

        PostState messageState = PostState.create(type, postId, note,
                PostState.STATE_NEW);


        ChatMessage nn = ChatMessage.create(note, messageState);

        nn.note.setCreated_time(TicketManager.getInstance().getElapsedSinceOffset());
        nn.note.localTimeMs = SystemClock.elapsedRealtime();
        adapter.addData(nn);
        scrollHelper.showLoadingTips();

        sendMessage(nn, messageState, clientPayload);
    }

    // Input is trimmed, and blank input only shows a tip. The field is cleared before sending, so
    // the text is not kept when the send fails. The hint bar opens the ticket submission screen
    // instead.
    @OnClick({R.id.iv_send, R.id.tv_hint})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_send: {
                String inputContent = etInput.getText().toString().trim();
                if (StringUtils.isEmpty(inputContent)) {
                    ToastUtils.showAppResource(R.string.support_input_tips);
                    return;
                }
                etInput.setText("");
                sendTextMessage(nextRequestId(), inputContent, PostState.TYPE_USER);
                break;
            }
            case R.id.tv_hint: {
                SupportSubmitActivity.launch(this);
                break;
            }
        }
    }

    // Change animations are off, so payload rebinds update the rows in place without a cross-fade.
    // Up-fetch starts disabled while pull-to-refresh starts enabled, and loadPage adjusts both
    // once data arrives. The insets callbacks move the first content child and the root content
    // with the system bars and keyboard, and the root's callback also targets the list.
    private void initViews() {
        adapter = new MessageAdapter(this, this::onMessageAction);
        // 关闭条目变更动画
        androidx.recyclerview.widget.SimpleItemAnimator itemAnimator = new androidx.recyclerview.widget.DefaultItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setAdapter(adapter);
        adapter.bindToRecyclerView(recyclerView);
        scrollHelper = LoadMoreHelper.create(recyclerView, adapter, null);

        // 底部加载视图的内边距跟随提示栏高度
        KeyboardPaddingHelper.attach(tvHint, adapter.loadMoreView.rootView, recyclerView);

        recyclerView.getItemAnimator();
        adapter.setUpFetchEnable(false);
        swipe.setEnabled(true);
        swipe.setOnRefreshListener(this::onRefresh);
        adapter.setStartUpFetchPosition(0);
        adapter.setUpFetchListener(this::onLoadMore);

        ViewGroup decorView = findViewById(android.R.id.content);
        View contentView = decorView.getChildAt(0);
        View rootContent = findViewById(R.id.root_content);
        InsetsAnimationCallback bottomAnim = new InsetsAnimationCallback(WindowInsetsCompat.Type.systemBars(), WindowInsetsCompat.Type.ime());
        ViewCompat.setWindowInsetsAnimationCallback(contentView, bottomAnim);
        ViewCompat.setOnApplyWindowInsetsListener(contentView, bottomAnim);

        ViewCompat.setWindowInsetsAnimationCallback(rootContent, new ContentInsetsCallback(rootContent, WindowInsetsCompat.Type.systemBars(), WindowInsetsCompat.Type.ime())
                .withTarget(recyclerView));
    }

    // Delegates to LoadMoreHelper and runs after a post, once the newly added items have been laid
    // out.
    private void scrollToBottom() {
        scrollHelper.onLoadMoreDone();
    }

    private void scrollToBottomDeferred() {
        scrollHelper.onLoadMoreDone();
    }
}
