/*
 * A labelled text field that wraps an EditText with an underline and an optional eye icon, set up
 * by UserInput attributes to act as an email or password input. The constructor inflates and binds
 * the layout, reads which checks apply, and for password fields caps the length and schedules
 * masking. Listeners then recolour the underline on focus and forward each edit to an optional
 * callback. The owner calls checkEmail and checkPassword before submitting, and each shows a toast
 * when it fails.
 */
package com.melnovio.svpn.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.svpn.R;
import com.melnovio.svpn.AppResources;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 输入框
 */
public class UserInputText extends FrameLayout {
  public static Pattern EMAIL_PATTERN = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");

  @BindView(R.id.et)
  EditText et;
  @BindView(R.id.iv_lock)
  ImageView ivLock;
  @BindView(R.id.line)
  View line;

  private OnTextChangedListener textChangedListener;
  private boolean passwordHidden;
  private boolean needPwdCheck;
  private boolean needEmailCheck;

  public UserInputText(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public UserInputText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    LayoutInflater.from(context).inflate(R.layout.view_user_input, this);
    ButterKnife.bind(this);

    TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResources.StyleableRes.UserInput);
    String hint = typedArray.getString(0);
    // Indexes come from the UserInput styleable array; a field may set both checks, and each
    // defaults to off.
    needPwdCheck = typedArray.getBoolean(2, false);
    needEmailCheck = typedArray.getBoolean(1, false);
    typedArray.getBoolean(3, false);
    // Is 0 when unset, which leaves the start drawable empty.
    int drawbleLeft = typedArray.getResourceId(4, 0);
    typedArray.recycle();

    //*设置左边图标*//*
    et.setCompoundDrawablesRelativeWithIntrinsicBounds(drawbleLeft, 0, 0, 0);

    et.setHint(hint);
    if (needPwdCheck) {
      passwordHidden = true;
      //*设置过滤器,限制密码长度，最大32位*//*
      InputFilter[] filters = {new InputFilter.LengthFilter(32)};
      // Caps password input at 32 characters; checkPassword separately requires at least 6.
      et.setFilters(filters);
      ivLock.setVisibility(VISIBLE);
      // Deferred to the message queue so the masking runs after the input type below is set,
      // leaving the field hidden on first display.
      post(this::togglePasswordVisibility);
    } else {
      ivLock.setVisibility(GONE);
    }

    // Applied to every field, password or not; showing the password in the toggle sets this same
    // type again.
    et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

    setupListeners();
  }

  /**
   * 设置焦点和输入监听
   */
  private void setupListeners() {
    //获取焦点变化监听，底部划线变色
    et.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          line.setBackgroundColor(getResources().getColor(R.color.color_input_line_foucs));
        } else {
          line.setBackgroundColor(getResources().getColor(R.color.color_input_line_nor));
        }
      }
    });

    //输入框变化监听
    et.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // The callback is optional and may be set or replaced at any time; it receives the full
        // text after each edit.
        if (textChangedListener != null) {
          textChangedListener.onTextChanged(s.toString());
        }
      }
    });
  }

  /**
   * 密码明文切换
   */
  private void togglePasswordVisibility() {
    // The selection is saved before the transformation is swapped and restored afterwards, so
    // toggling keeps the cursor where the user left it.
    int start = et.getSelectionStart();
    int end = et.getSelectionEnd();
    if (passwordHidden) {
      // 隐藏密码
      ivLock.setImageResource(R.drawable.signin_icon_eye_nor);
      et.setTypeface(Typeface.DEFAULT);
      et.setTransformationMethod(new PasswordTransformationMethod());
    } else {
      // 显示密码
      ivLock.setImageResource(R.drawable.signin_icon_eye_sel);
      et.setTypeface(Typeface.DEFAULT);
      et.setTransformationMethod(null);
      et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }
    // 设置光标位置
    et.setSelection(start, end);
  }

  public void setText(String text) {
    et.setText(text);
  }

  public String getText() {
    return et.getText().toString();
  }

  /**
   * Email是否不规范校验
   */
  public boolean checkEmail() {
    if (needEmailCheck) {
      String email = et.getText().toString();
      // An empty field fails without a toast, unlike a malformed one.
      if ("".equals(email)) {
        return false;
      }
      Matcher matcher = EMAIL_PATTERN.matcher(email);
      boolean validate = matcher.matches();
      if (!validate) {
        LogUtils.i("email not matcher = " + email);
        ToastUtils.showResText(getContext(), R.string.email_invalida_tips);
        return false;
      } else {
        return true;
      }
    } else {
      return true;
    }
  }

  /**
   * 密码长度不规范校验
   */
  public boolean checkPassword() {
    // Passes when the field holds at least 6 characters, e.g. "secret" passes and "abc12" fails
    // with a toast; fields without the password flag always pass.
    if (needPwdCheck) {
      String password = et.getText().toString();
      if (!TextUtils.isEmpty(password) && password.length() >= 6) {
        return true;
      } else {
        LogUtils.i("pwd too short = " + (password == null ? 0 : password.length()));
        ToastUtils.showResText(getContext(), R.string.pwd_too_short_tips);
        return false;
      }
    } else {
      return true;
    }
  }

  @OnClick(R.id.iv_lock)
  public void onViewClicked() {
    // The flag is flipped first and the view re-rendered after, so the icon and the masking
    // reflect the new state.
    passwordHidden = !passwordHidden;
    togglePasswordVisibility();
  }

  public void setOnTextChangedListener(OnTextChangedListener onTextChangedListener) {
    this.textChangedListener = onTextChangedListener;
  }

  /**
   * 回调监听
   */
  public interface OnTextChangedListener {
    void onTextChanged(String text);
  }
}
