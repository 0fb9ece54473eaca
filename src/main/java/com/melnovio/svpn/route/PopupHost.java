/*
 * Lets callers show a popup below an anchor and close it.
 */
package com.melnovio.svpn.route;

import android.os.Bundle;
import android.view.View;

public interface PopupHost {
    void close();

    void showAt(View anchor, Bundle bundle);
}
