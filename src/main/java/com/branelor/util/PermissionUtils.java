/*
 * Wraps the runtime-permission flow for support-library fragments: requestPermission starts it,
 * isPermissionGranted reads the arrays that onRequestPermissionsResult receives, and
 * PermissionDialogFragment shows a follow-up message. isRuntimePermissionRequired tells whether
 * the flow applies on this device at all.
 */
package com.branelor.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.branelor.AppResources;

public class PermissionUtils {
    /**
     * Runtime permissions are asked for from Android 6 (API 23) on.
     */
    public static boolean isRuntimePermissionRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Asks for the permission through the fragment, so that its onRequestPermissionsResult gets
     * the answer. When Android says a rationale should be shown, messages[0] is shown first and
     * the request follows its OK; messages[1] is shown when that dialog is cancelled instead.
     */
    public static void requestPermission(final Fragment fragment, final int requestCode, final String permission, final int[] messages) {
        // shouldShowRequestPermissionRationale is also false on the very first request, so that
        // case goes straight to the system dialog.
        if (!fragment.shouldShowRequestPermissionRationale(permission)) {
            fragment.requestPermissions(new String[]{permission}, requestCode);
            return;
        }
        // The rationale dialog takes its context from getActivity, so the fragment must be
        // attached; messages needs two entries only on this path.
        new AlertDialog.Builder(fragment.getActivity())
                .setMessage(messages[0])
                .setPositiveButton(AppResources.StringRes.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fragment.requestPermissions(new String[]{permission}, requestCode);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling, for example with back, never requests the permission, so no
                        // result reaches the fragment and only this toast is shown.
                        Toast.makeText(fragment.getActivity(), messages[1], Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    /**
     * The first entry naming the permission decides, and the loop stops at the shorter array, so
     * empty arrays give false. For example, permissions {CAMERA, LOCATION} with results {GRANTED,
     * DENIED}, asked about LOCATION, gives false.
     */
    public static boolean isPermissionGranted(String[] permissions, int[] grantResults, String permission) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (permissions[i].equals(permission)) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    /**
     * A dialog with a message about a permission, such as why it is needed after it was denied.
     */
    public static class PermissionDialogFragment extends DialogFragment {
        private static final String ARG_MESSAGE = "ARG_MESSAGE";

        /**
         * The message id travels in the arguments Bundle, which the fragment manager restores on
         * recreation, so onCreateDialog can rebuild the same dialog after a rotation.
         */
        public static PermissionDialogFragment newInstance(boolean cancelable, int message) {
            PermissionDialogFragment fragment = new PermissionDialogFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_MESSAGE, message);
            fragment.setArguments(args);
            fragment.setCancelable(cancelable);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Reads the id that newInstance stored, so the fragment has to be made through
            // newInstance.
            return new AlertDialog.Builder(getActivity())
                    .setMessage(getArguments().getInt(ARG_MESSAGE))
                    .setPositiveButton(AppResources.StringRes.OK, null)
                    .create();
        }
    }
}
