/*
 * Shows a titled alert with a single OK button; its null listener lets the click simply dismiss
 * the dialog, and nothing is reported back to the caller.
 */
package com.branelor.util;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.branelor.AppResources;

public class DialogUtils {
    /**
     * Shows the message in a dialog with an OK button.
     */
    public static void showMessage(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(AppResources.StringRes.OK, null)
                .show();
    }
}
