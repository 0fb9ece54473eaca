/*
 * Shows the user's invitation code and offers either to enter someone else's code or to share
 * one's own. The screen has two states: a first state with the fill-code and invite buttons, and a
 * code state where the code row is visible, the fill-code button is hidden and the invite button
 * reads as share. inviteShown tracks a temporary switch into the code state, which the back key or
 * the action bar's left button undoes before either one can close the screen. Users who cannot
 * invite start in the code state with inviteShown false, so back closes the screen at once and the
 * invite button shares directly.
 */
package com.melnovio.svpn.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordevio.core.util.ServerTimeUtils;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.AppUtils;
import com.melnovio.common.view.UserButton;
import com.melnovio.common.web.WebViewActivity;
import com.melnovio.common.widget.TikActionBar;
import com.melnovio.svpn.R;

public class InviteFriendActivity extends BaseActivity {
    @BindView(R.id.tv_invitation_code)
    TextView mTvInvitationCode;
    @BindView(R.id.ll_invitation_code)
    LinearLayout mLlInvitationCode;
    @BindView(R.id.btn_invite)
    UserButton mBtnInvite;
    @BindView(R.id.btn_fill_code)
    UserButton mBtnFillCode;
    @BindView(R.id.tik_action_bar)
    TikActionBar mTikActionBar;
    /**
     * True only after the invite button has switched the layout to the code state; the back key
     * and the left button reset it.
     */
    private boolean inviteShown = false;
    private static final int REQUEST_FILL_CODE = 3014;

    private static final long ONE_DAY_MILLIS = 86_400_000L;

    public static void start(Context context) {
        Intent intent = new Intent(context, InviteFriendActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friend);
        ButterKnife.bind(this);
        initViews();
    }

    private void initViews() {
        // Only the ineligible case changes views here; eligible users keep whatever visibilities
        // the layout declares.
        if (!canInvite()) {
            mBtnFillCode.setVisibility(View.GONE);
            mLlInvitationCode.setVisibility(View.VISIBLE);
            mBtnInvite.setText(getResources().getString(R.string.share_friend));
        }
        mTvInvitationCode.setText(UserManager.getInstance().getUserInfoOrEmpty().invitation_code);
        mTikActionBar.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inviteShown) {
                    inviteShown = false;
                    mBtnFillCode.setVisibility(View.VISIBLE);
                    mLlInvitationCode.setVisibility(View.GONE);
                    mBtnInvite.setText(getResources().getString(R.string.invite_friend));
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * A user is eligible when not yet invited and when the account was created less than seven
     * days (604,800,000 ms) before ServerTimeUtils.getTimeErrorRange(). The creation time is first
     * turned into milliseconds: 0 and values longer than ten digits are used as they are, and
     * others get three zeros appended, so 1700000000 becomes 1700000000000.
     */
    private boolean canInvite() {
        String createTime = String.valueOf(UserManager.getInstance().getUserInfoOrEmpty().created_at_time);
        // A creation time of up to 10 digits is in seconds; convert it to milliseconds
        long time = "0".equals(createTime) || createTime.length() > 10 ? UserManager.getInstance().getUserInfoOrEmpty().created_at_time : Long.parseLong(createTime + "000");
        // The comparison is strict, so exactly seven days after creation already counts as too
        // late.
        boolean lessThan7 = (ServerTimeUtils.getTimeErrorRange() - time) < 7 * ONE_DAY_MILLIS;
        return !UserManager.getInstance().getUserInfoOrEmpty().invited && lessThan7;
    }

    @OnClick(R.id.tv_rule)
    public void onTvRuleClicked() {
        WebViewActivity.start(this, getResources().getString(R.string.award_rul));
    }

    @OnClick(R.id.tv_copy_code)
    public void onTvCopyCodeClicked() {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the displayed text rather than the user record, so the clipboard matches what the
        // code view shows.
        ClipData mClipData = ClipData.newPlainText("InvitationCode", mTvInvitationCode.getText().toString());
        cm.setPrimaryClip(mClipData);
        ToastUtils.showText(this, getResources().getString(R.string.copy_success));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from FillInviteCodeActivity means the user is now invited, so the fill
        // button stays hidden. inviteShown stays false, so back then closes the screen.
        if (requestCode == REQUEST_FILL_CODE && resultCode == RESULT_OK) {
            mBtnFillCode.setVisibility(View.GONE);
            mBtnInvite.setText(getResources().getString(R.string.share_friend));
            mLlInvitationCode.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.btn_fill_code)
    public void onBtnFillCodeClicked() {
        startActivityForResult(new Intent(this, FillInviteCodeActivity.class), REQUEST_FILL_CODE);
    }

    @OnClick(R.id.btn_invite)
    public void onBtnInviteClicked() {
        // The first tap by an eligible user only reveals the code; a tap while the code is shown,
        // or any tap by an ineligible user, opens the share chooser.
        if (!inviteShown && canInvite()) {
            inviteShown = true;
            mBtnFillCode.setVisibility(View.GONE);
            mBtnInvite.setText(getResources().getString(R.string.share_friend));
            mLlInvitationCode.setVisibility(View.VISIBLE);
        } else {
            shareInvitationCode();
        }
    }

    private void shareInvitationCode() {
        Intent intent_send = new Intent();
        intent_send.setAction(Intent.ACTION_SEND);
        // Svpn builds take the message from string resources placed around the code; other builds
        // use a fixed English sentence.
        if (AppUtils.isSvpnApp()) {
            intent_send.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invitationcode_content_1) + mTvInvitationCode.getText().toString() + getResources().getString(R.string.invitationcode_content_2));
        } else {
            intent_send.putExtra(Intent.EXTRA_TEXT, "I'll recommend a stable and fast VPN for you, use my invitation code:" + mTvInvitationCode.getText().toString() + " to earn extra premium with your purchase");
        }
        intent_send.setType("text/plain");
        startActivity(Intent.createChooser(intent_send, "Share To"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed in both branches, so the default back handling never runs for this key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (inviteShown) {
                inviteShown = false;
                mBtnFillCode.setVisibility(View.VISIBLE);
                mBtnInvite.setText(getResources().getString(R.string.invite_friend));
                mLlInvitationCode.setVisibility(View.GONE);
            } else {
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
