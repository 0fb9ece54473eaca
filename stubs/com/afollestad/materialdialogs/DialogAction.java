// Stand-in for material-dialogs 0.9.x (com.afollestad.materialdialogs): the served 0.9.6.0 is built on the pre-AndroidX support library. Hands on to android.app.AlertDialog.
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE, NEUTRAL, NEGATIVE
}
