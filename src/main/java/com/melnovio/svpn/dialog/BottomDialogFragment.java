/*
 * Base for fragment dialogs shown as a full-width sheet at the bottom of the screen, whose content
 * layout each subclass picks through getLayoutId. onCreate chooses a style without a title;
 * onCreateView strips the window's decor padding, sets the window size, bottom gravity and a
 * slide-in animation, then inflates the subclass layout.
 */
package com.melnovio.svpn.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.melnovio.svpn.R;

public abstract class BottomDialogFragment extends DialogFragment {
    protected abstract @LayoutRes int getLayoutId();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 1 is DialogFragment.STYLE_NO_TITLE, so the sheet has no title bar.
        setStyle(1, R.style.Widget_Dialog);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getDialog() can return null, so each window step is guarded and the layout is inflated
        // either way.
        Window window = null;
        Dialog dialog = getDialog();
        if (dialog != null) {
            window = dialog.getWindow();
        }
        View decor = null;
        if (window != null) {
            decor = window.getDecorView();
        }
        if (decor != null) {
            decor.setPadding(0, 0, 0, 0);
        }
        // Full-width sheet anchored to the bottom of the screen.
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            // -1 is MATCH_PARENT, -2 is WRAP_CONTENT and 80 is Gravity.BOTTOM.
            attributes.width = -1;
            attributes.height = -2;
            attributes.gravity = 80;
            attributes.windowAnimations = R.style.AnimationFromBottom;
            window.setAttributes(attributes);
        }
        return inflater.inflate(getLayoutId(), container, true);
    }
}
