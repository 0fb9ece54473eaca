/*
 * Runs the support chat screen: it shows the current ticket's notes in a list anchored to the
 * bottom, sends typed text or one picked image as a reply, and opens live chat from a link in the
 * header text. Text and image sends share one chain. When TicketManager holds no ticket,
 * createTicket and then fetchTicket run before anything is sent, and the minput flag decides at
 * the end whether to upload the image first or submit the text. The fields content, files, paths,
 * urlPaths and minput carry the pending message between these asynchronous callbacks, and both
 * send routes reset files and minput before starting. RxLife ties every request to the activity's
 * lifecycle.
 */
package com.melnovio.svpn.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.StringUtils;
import com.tordevio.core.util.ToastUtils;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.engine.UriToFileTransformEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.manager.PictureCacheManager;
import com.luck.picture.lib.style.BottomNavBarStyle;
import com.luck.picture.lib.style.PictureSelectorStyle;
import com.luck.picture.lib.style.PictureWindowAnimationStyle;
import com.luck.picture.lib.style.SelectMainStyle;
import com.luck.picture.lib.style.TitleBarStyle;
import com.luck.picture.lib.utils.DensityUtil;
import com.luck.picture.lib.utils.SandboxTransformUtils;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.api.error.OnError;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.base.BaseActivity;
import app.support.TicketManager;
import com.melnovio.common.ticket.entity.Note;
import com.melnovio.common.ticket.entity.RspPicFile;
import com.melnovio.common.ticket.entity.TicketDetail;
import com.melnovio.common.ticket.entity.TicketList;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.AppUtils;
import com.melnovio.common.utils.RxErrorUtils;
import com.melnovio.svpn.R;
import com.melnovio.svpn.pic.GalleryImageEngine;

import com.melnovio.common.api.error.ErrorInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;

/**
 * 支持中心的聊天主页面
 */
@SuppressLint({"NonConstantResourceId", "CheckResult"})
public class SupportDetailActivity extends BaseActivity {

    // True while the pending send is an image and false for text. onTicketFetched uses it to
    // choose between uploading and a plain submit, and onNoteSent uses it to decide whether to add
    // a local image bubble.
    private boolean minput;

    @BindView(R.id.tv_online)
    TextView tvOnline;

    @BindView(R.id.iv_file)
    ImageView ivFile;

    @BindView(R.id.et_input)
    EditText etInput;

    @BindView(R.id.iv_send)
    ImageView ivSend;

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    private com.melnovio.svpn.adapter.SupportChatAdapter chatAdapter;


    // Server-side paths returned by the upload and sent with the note. They are cleared before
    // each text send and refilled by onPicUploaded.
    private final List<String> paths = new ArrayList<>();
    // Local image files to upload. It holds at most the single picked image, because
    // onActivityResult clears it first.
    private final List<File> files = new ArrayList<>();

    @Override
    protected boolean isDarkMode() {
        return true;
    }


    /**
     * 页面入口
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, SupportDetailActivity.class);
        context.startActivity(intent);
    }

    // Notes loaded from the server. onDetailLoaded appends to it and hands it to the adapter as
    // the full list.
    private List<com.chad.library.adapter.base.entity.MultiItemEntity> chatMessages = new ArrayList<>();

    // Full image URLs, made by prefixing the domain to each uploaded path. They are used only to
    // render the local image bubble after the note is sent.
    private List<String> urlPaths = new ArrayList<>();

    // Text of the last message sent. It is kept so the create-then-fetch chain can still submit it
    // once the ticket exists.
    private String content = "";

    @Override
    protected void onCreate(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_detail);
        ButterKnife.bind(this);
        // Resize mode shrinks the layout when the keyboard opens, so the input row stays visible
        // above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        initView();
    }

    private void initView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps the newest messages at the bottom, as in a chat.
        layoutManager.setStackFromEnd(true);
        chatAdapter = new com.melnovio.svpn.adapter.SupportChatAdapter(null);
        chatAdapter.setup();
        layoutManager.scrollToPositionWithOffset(chatAdapter.getItemCount() - 1, Integer.MIN_VALUE);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(chatAdapter);
        // Change animations are turned off so that a message updated in place does not flash.
        if (recyclerView.getItemAnimator() != null) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        // Only an existing ticket has history to load. With none, the list stays empty until the
        // first send creates a ticket.
        if (TicketManager.getInstance().getTicket() != null) {
            loadTicketDetail(TicketManager.getInstance().getTicket().getId());
        }
        String text = getString(R.string.chat_online);
        String replace = getString(R.string.chat_now);
        // chat_now must appear inside chat_online, and both spans cover exactly that substring.
        // For example, if the match starts at 12 and chat_now is 3 characters long, both spans run
        // from 12 to 15, exclusive at each end.
        int startInd = text.indexOf(replace);
        int endInd = startInd + replace.length();
        SpannableString ss = new SpannableString(text);
        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AppUtils.openLiveChat(SupportDetailActivity.this);
            }
        };
        int color = ContextCompat.getColor(this, R.color.color_1C82A1);
        ss.setSpan(clickSpan, startInd, endInd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(color), startInd, endInd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvOnline.setText(ss);

        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        tvOnline.setMovementMethod(LinkMovementMethod.getInstance());
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 188 is the request code that openGallery2 passes to forResult. Other results and
        // cancellations are ignored.
        if (requestCode != 188 || resultCode != RESULT_OK) {
            return;
        }
        List<LocalMedia> result = PictureSelector.obtainSelectorList(data);
        if (CollectionUtils.isEmpty(result)) {
            return;
        }
        // Only the first item is used, since the selector allows one image.
        LocalMedia media = result.get(0);
        File file;
        // Prefers the compressed copy. Next, on API 29 and later, it uses the path the selector
        // reports as available, and otherwise it falls back to the real path.
        if (media.isCompressed() && !StringUtils.isEmpty(media.getCompressPath())) {
            file = new File(media.getCompressPath());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !StringUtils.isEmpty(media.getAvailablePath())) {
            file = new File(media.getAvailablePath());
        } else {
            file = new File(media.getRealPath());
        }
        files.clear();
        files.add(file);
        // Marks this send as an image, so whichever route runs next ends by uploading instead of
        // submitting text.
        minput = true;
        // With a ticket the upload starts at once. Without one, the ticket is created and fetched
        // first, and onTicketFetched then starts the upload.
        if (TicketManager.getInstance().getTicket() != null) {
            uploadPic();
        } else {
            submitOrCreateTicket();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles the permission result under the same 188 code. Each granted entry clears the
        // selector's image cache, and each denied entry shows a toast.
        if (requestCode == 188) {
            for (int grant : grantResults) {
                if (grant == PackageManager.PERMISSION_GRANTED) {
                    PictureCacheManager.deleteCacheDirFile(this, SelectMimeType.ofImage());
                } else {
                    ToastUtils.showAppMessage(getString(R.string.ps_jurisdiction));
                }
            }
        }
    }

    @OnClick({R.id.iv_send, R.id.iv_file})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_send:
                // Blank or whitespace-only input is rejected with a hint, and nothing is sent.
                if (StringUtils.isEmpty(etInput.getText().toString().trim())) {
                    ToastUtils.showAppResource(R.string.support_input_tips);
                } else {
                    content = etInput.getText().toString().trim();
                    // The message is shown locally right away, stamped with the current time in
                    // milliseconds, before the server confirms it.
                    Note message = new Note();
                    message.setCreated_time(System.currentTimeMillis());
                    message.setContent(content);
                    chatAdapter.addMessage(message);
                    recyclerView.smoothScrollToPosition(chatAdapter.getItemCount() - 1);
                    etInput.setText("");
                    // Clearing files and paths and resetting minput keeps an earlier image from
                    // being attached to this text note.
                    files.clear();
                    paths.clear();
                    minput = false;
                    submitOrCreateTicket();

                }
                break;
            case R.id.iv_file:
                openGallery2();
                break;
        }
    }

    private void submitOrCreateTicket() {
        // Without a ticket the note cannot be sent yet, so createTicket starts the chain that ends
        // in onTicketFetched.
        if (TicketManager.getInstance().getTicket() == null) {
            createTicket();
        } else {
            submitNote(TicketManager.getInstance().getTicket().getId(), content, paths);
        }
    }

    private void openGallery2() {
        SandboxCompressEngine sandboxEngine = new SandboxCompressEngine();
        PictureSelectorStyle selectorStyle = buildPictureStyle(this);
        // Opens a gallery for a single image, and the selection comes back to onActivityResult
        // under request code 188. One SandboxCompressEngine serves as both the compress engine and
        // the sandbox-copy engine.
        PictureSelector.create(SupportDetailActivity.this)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(GalleryImageEngine.getInstance())
                .setSelectorUIStyle(selectorStyle)
                .setLanguage(2)
                .isPageStrategy(true)
                .setRecyclerAnimationMode(-1)
                .isWithSelectVideoImage(true)
                .isMaxSelectEnabledMask(true)
                .isAutomaticTitleRecyclerTop(true)
                .setMaxSelectNum(1)
                .setMinSelectNum(1)
                .setMaxVideoSelectNum(1)
                .setImageSpanCount(4)
                .isEmptyResultReturn(true)
                .setSandboxFileEngine(sandboxEngine)
                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .isOriginalControl(false)
                .setSelectionMode(2)
                .isPreviewImage(true)
                .isPreviewVideo(true)
                .isDisplayCamera(false)
                .isSelectZoomAnim(true)
                .setCompressEngine(sandboxEngine)
                .isGif(true)
                .isOpenClickSound(true)
                .setSelectedData(null)
                .forResult(188);
    }

    /**
     * 加载单个客服反馈详情
     */
    @SuppressLint("CheckResult")
    private void loadTicketDetail(int id) {
        // Results go to onDetailLoaded and failures to onDetailFailed, and the subscription ends
        // with this activity.
        ApiClient.getInstance().getTicketDetail(id)
                .as(RxLife.as(this))
                .subscribe(this::onDetailLoaded, (OnError) this::onDetailFailed);
    }

    /**
     * 对聊天内容进行评论
     */
    @SuppressLint("CheckResult")
    private void submitNote(int ticketId, String content, List<String> paths) {
        // Sends the reply text and the attachment paths. On success, onNoteSent adds the image
        // bubble when the send was an image.
        TicketManager.getInstance()
                .sendReply(ticketId, content, paths)
                .as(RxLife.as(this))
                .subscribe(this::onNoteSent, (OnError) this::onSubmitFailed);
    }


    /**
     * 创建客服反馈
     */
    private void createTicket() {
        ApiClient client = ApiClient.getInstance();
        // The user id becomes a string by concatenation with an empty string. On success the chain
        // continues in onTicketRefresh.
        client.createTicket("" + UserManager.getInstance().getUserId())
                .as(RxLife.as(this))
                .subscribe(this::onTicketRefresh, (OnError) this::onCreateFailed);
    }

    // No bubble is added for a text send, because onClick already added one before the request.
    private void onNoteSent(BaseResponse res) throws Exception {
        if (minput) {
            Note message = new Note();
            message.setCreated_time(System.currentTimeMillis());
            message.setImages(new ArrayList<>(urlPaths));
            chatAdapter.addMessage(message);
            recyclerView.smoothScrollToPosition(chatAdapter.getItemCount() - 1);
        }
    }

    /**
     * 获取客服反馈详情
     */
    private void onDetailLoaded(TicketDetail detail) throws Exception {
        stopLoading();
        ApiClient.getInstance().markAllTicketsRead().as(RxErrorUtils.noopObservableTransformer());
        // Nothing changes when the detail has no notes. Otherwise each note's time is scaled by
        // 1000 before display, so 1,500 becomes 1,500,000.
        if (detail != null && !CollectionUtils.isEmpty(detail.getData().getNotes())) {
            // The server sends seconds; the adapter formats milliseconds, as local bubbles hold.
            for (Note note : detail.getData().getNotes()) note.setCreated_time(note.getCreated_time() * 1000);
            chatMessages.addAll(detail.getData().getNotes());
            chatAdapter.setMessages(chatMessages);
        }
    }

    /**
     * 创建客服反馈
     */
    private void onTicketRefresh(BaseResponse res) throws Exception {
        // The create response is not read; the ticket is obtained by fetching the list instead.
        fetchTicket();
    }

    /**
     * 获取客服反馈列表
     */
    @SuppressLint("CheckResult")
    private void fetchTicket() {
        // On success the chain continues in onTicketFetched, which picks upload or submit.
        TicketManager.getInstance().fetchTicketList().as(RxLife.as(this)).subscribe(this::onTicketFetched, (OnError) this::onFetchFailed);
    }

    private void onTicketFetched(TicketList res) throws Exception {
        // 有图片时先上传图片，否则直接提交内容
        if (minput) {
            uploadPic();
        } else {
            // The ticket id is read from TicketManager here, after the list fetch has completed,
            // not from the fetched response.
            submitNote(TicketManager.getInstance().getTicket().getId(), content, paths);
        }
    }

    /**
     * 上传图片
     */
    private void uploadPic() {
        // The loading dialog is closed by onPicUploaded or onUploadFailed.
        loading(R.string.loading, true);
        ApiClient.getInstance().uploadTicketFiles(files)
                .as(RxLife.as(this))
                .subscribe(this::onPicUploaded, (OnError) this::onUploadFailed);
    }

    private void onPicUploaded(RspPicFile res) throws Exception {
        stopLoading();
        LogUtils.e("SupportDetailActivity", JsonUtils.toJson(res));
        // Given a domain D and returned paths p1 and p2, paths becomes p1, p2 for the server, and
        // urlPaths becomes D+p1, D+p2 for the local bubble.
        paths.clear();
        if (res.getData() != null) {
            paths.addAll(res.getData().getPaths());
            urlPaths.clear();
            for (String path : res.getData().getPaths()) {
                urlPaths.add(res.getData().getDomain() + path);
            }
            // The image note is sent with empty text. When the data field is null the chain stops
            // here and no note is sent.
            submitNote(TicketManager.getInstance().getTicket().getId(), "", paths);
        }
    }


    // Every failure handler closes any loading dialog and shows the server's error message. They
    // differ only in which toast helper they call.
    private void onFetchFailed(ErrorInfo thr) throws Exception {
        stopLoading();
        ToastUtils.showText(this, thr.getErrorMsg());
    }

    private void onSubmitFailed(ErrorInfo thr) throws Exception {
        stopLoading();
        ToastUtils.showText(this, thr.getErrorMsg());
    }

    private void onCreateFailed(ErrorInfo thr) throws Exception {
        stopLoading();
        ToastUtils.showAppMessage(thr.getErrorMsg());
    }

    private void onDetailFailed(ErrorInfo thr) throws Exception {
        stopLoading();
        ToastUtils.showAppMessage(thr.getErrorMsg());
    }

    private void onUploadFailed(ErrorInfo thr) throws Exception {
        stopLoading();
        ToastUtils.showAppMessage(thr.getErrorMsg());
    }

    // Assembles the selector's look from the main list and select-button style, the title bar and
    // the bottom preview bar, plus the default window animations.
    private PictureSelectorStyle buildPictureStyle(Context context) {
        SelectMainStyle mainStyle = new SelectMainStyle();
        mainStyle.setSelectNumberStyle(true);
        mainStyle.setPreviewSelectNumberStyle(false);
        mainStyle.setPreviewDisplaySelectGallery(true);
        mainStyle.setSelectBackground(R.drawable.ps_default_num_selector);
        mainStyle.setPreviewSelectBackground(R.drawable.ps_preview_checkbox_selector);
        mainStyle.setSelectNormalBackgroundResources(R.drawable.ps_select_complete_normal_bg);
        mainStyle.setSelectNormalTextColor(ContextCompat.getColor(context, R.color.ps_color_53575e));
        mainStyle.setSelectNormalText(R.string.ps_send);
        mainStyle.setAdapterPreviewGalleryBackgroundResource(R.drawable.ps_preview_gallery_bg);
        // Item size and margin are given in dp and converted to pixels for the screen's density.
        mainStyle.setAdapterPreviewGalleryItemSize(DensityUtil.dip2px(context, 52));
        mainStyle.setPreviewSelectText(R.string.ps_select);
        mainStyle.setPreviewSelectTextSize(14);
        mainStyle.setPreviewSelectTextColor(ContextCompat.getColor(context, R.color.ps_color_white));
        mainStyle.setPreviewSelectMarginRight(DensityUtil.dip2px(context, 6));
        mainStyle.setSelectBackgroundResources(R.drawable.ps_select_complete_bg);
        mainStyle.setSelectText(R.string.ps_send_num);
        mainStyle.setSelectTextColor(ContextCompat.getColor(context, R.color.ps_color_white));
        mainStyle.setMainListBackgroundColor(ContextCompat.getColor(context, R.color.ps_color_black));
        mainStyle.setCompleteSelectRelativeTop(true);
        mainStyle.setPreviewSelectRelativeBottom(true);
        mainStyle.setAdapterItemIncludeEdge(false);

        // 头部TitleBar 风格
        TitleBarStyle titleBarStyle = new TitleBarStyle();
        titleBarStyle.setHideCancelButton(true);
        titleBarStyle.setAlbumTitleRelativeLeft(true);
        titleBarStyle.setTitleAlbumBackgroundResource(R.drawable.ps_album_bg);
        titleBarStyle.setTitleDrawableRightResource(R.drawable.ps_ic_grey_arrow);
        titleBarStyle.setPreviewTitleLeftBackResource(R.drawable.ps_ic_normal_back);

        // 底部NavBar 风格
        BottomNavBarStyle bottomNavBarStyle = new BottomNavBarStyle();
        bottomNavBarStyle.setBottomPreviewNarBarBackgroundColor(ContextCompat.getColor(context, R.color.ps_color_half_grey));
        bottomNavBarStyle.setBottomPreviewNormalText(R.string.ps_preview);
        bottomNavBarStyle.setBottomPreviewNormalTextColor(ContextCompat.getColor(context, R.color.ps_color_9b));
        bottomNavBarStyle.setBottomPreviewNormalTextSize(16);
        bottomNavBarStyle.setCompleteCountTips(false);
        bottomNavBarStyle.setBottomPreviewSelectText(R.string.ps_preview_num);
        bottomNavBarStyle.setBottomPreviewSelectTextColor(ContextCompat.getColor(context, R.color.ps_color_white));

        PictureSelectorStyle selectorStyle = new PictureSelectorStyle();
        selectorStyle.setTitleBarStyle(titleBarStyle);
        selectorStyle.setBottomBarStyle(bottomNavBarStyle);
        selectorStyle.setSelectMainStyle(mainStyle);

        // 设置相册Activity 进入和退出动画样式
        selectorStyle.setWindowAnimationStyle(PictureWindowAnimationStyle.ofDefaultWindowAnimationStyle());
        return selectorStyle;
    }


    /**
     * 自定义压缩
     */
    private static class SandboxCompressEngine implements CompressFileEngine, UriToFileTransformEngine {

        /**
         * Compresses the picked images with Luban, where ignoreBy(100) sets the size below which a
         * file is passed through without compression. Each result reaches the selector through
         * CompressCallbackAdapter.
         */
        @Override
        public void onStartCompress(Context context, ArrayList<Uri> source, OnKeyValueResultCallbackListener call) {
            Luban.with(context).load(source).ignoreBy(100)
                    .setCompressListener(new CompressCallbackAdapter(call)).launch();
        }

        @Override
        public void onUriToFileAsyncTransform(Context context, String srcPath, String mineType, OnKeyValueResultCallbackListener call) {
            // Copies the source into the app's sandbox and reports the source and the copy as a
            // key-value pair. A null callback skips the copy entirely.
            if (call != null) {
                call.onCallback(srcPath, SandboxTransformUtils.copyPathToSandbox(context, srcPath, mineType));
            }
        }
    }

    /**
     * 自定义压缩回调
     */
    private static class CompressCallbackAdapter implements OnNewCompressListener {
        private final OnKeyValueResultCallbackListener listener;

        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess(String source, File compressFile) {
            if (listener != null) {
                listener.onCallback(source, compressFile.getAbsolutePath());
            }
        }

        @Override
        public void onError(String source, Throwable e) {
            // A failed compression reports null as the result for that source instead of raising
            // the error.
            if (listener != null) {
                listener.onCallback(source, null);
            }
        }

        private CompressCallbackAdapter(OnKeyValueResultCallbackListener listener) {
            this.listener = listener;
        }
    }

}
