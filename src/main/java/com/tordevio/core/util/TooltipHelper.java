/*
 * Shows a tooltip popup and hides the soft keyboard. Both rely on the view's window token, so the
 * view must be attached.
 */
package com.tordevio.core.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A tooltip under a view (its content description as text) and closing the keyboard of a field.
 */
public final class TooltipHelper {

    public static void show(Activity activity, View anchor) {
        // A finishing activity, or an anchor not yet attached (no window token), cannot host a
        // popup, so nothing is shown.
        if (activity.isFinishing() || anchor.getWindowToken() == null) {
            return;
        }
        TextView text = new TextView(activity);
        text.setText(anchor.getContentDescription());
        // Gives 8dp of padding on every side, converted for the device's density.
        int padding = DensityUtil.dipToPx(activity, 8);
        text.setPadding(padding, padding, padding, padding);
        PopupWindow popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup is told about touches that fall outside its window.
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(anchor);
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Clearing focus after hiding the keyboard stops the field from keeping the cursor.
        view.clearFocus();
    }

    public static void hideSoftInput(Activity activity, View view) {
        hideKeyboard(activity, view);
    }
}
