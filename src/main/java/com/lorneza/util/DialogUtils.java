/*
 * Gathers the small UI helpers that activities call: the shared progress dialog, toasts, OK-only
 * error dialogs, a two-button confirm dialog and fragment replacement. showConfirmDialog and
 * dismissConfirmDialog work as a pair through the static confirmDialog field. Show stores the
 * newest dialog, the listener's button handler calls dismiss, and dismiss closes the dialog and
 * clears the field.
 */
package com.lorneza.util;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lorneza.R;
import com.lorneza.util2.ProgressDialogUtils;

/**
 * Dialogs and messages for activities: the Activity counterpart of DialogExtensionsKt, which
 * serves fragments. The progress dialog is the shared one of ProgressDialogUtils, and the confirm
 * dialog is held in one reference, so each new one replaces the last.
 */
public final class DialogUtils {

    /**
     * Static, so the reference outlives the activity that showed the dialog until
     * dismissConfirmDialog clears it.
     */
    private static Dialog confirmDialog;

    private DialogUtils() {
    }

    /** Shows the shared non-cancelable "Loading..." dialog. */
    public static void showProgress(Context context) {
        ProgressDialogUtils.Companion.getInstance().create(context).setMessage("Loading...").setCancelable(false).show();
    }

    /**
     * Closes the shared instance whatever context is passed, so it also ends a progress dialog
     * that another screen showed.
     */
    public static void hideProgress(Context context) {
        ProgressDialogUtils.Companion.getInstance().dismiss();
    }

    /** A short toast, so it stays visible when the caller finishes the screen right after. */
    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, @StringRes int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
    }

    /** An error or a rejected input, in a dialog with an OK button. */
    public static void showError(Context context, String message) {
        // The null listener leaves the OK button with AlertDialog's default behaviour, which
        // closes the dialog.
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showNoInternet(Context context) {
        showMessage(context, R.string.no_internet_available);
    }

    /**
     * Same dialog as DialogExtensionsKt.showConfirmationDialog: not cancelable, an empty button
     * name hides that button, and the buttons do not close it, so the listener must call
     * dismissConfirmDialog.
     */
    public static void showConfirmDialog(android.app.Activity activity, Context context, String message,
                                         String positiveButtonName, String negativeButtonName,
                                         final ConfirmListener listener) {
        Dialog dialog = new Dialog(context);
        // Overwrites any earlier reference, so an earlier dialog still on screen can no longer be
        // closed through dismissConfirmDialog.
        confirmDialog = dialog;
        // This must come before setContentView, because Android rejects a window feature requested
        // after content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.conformation_dialog);
        ((TextView) dialog.findViewById(R.id.tvNoData)).setText(message);
        TextView tvNo = dialog.findViewById(R.id.tvNo);
        // An empty name hides the button. Its empty text is still set, and its click handler is
        // still attached but cannot be tapped.
        if (negativeButtonName.isEmpty()) {
            tvNo.setVisibility(View.GONE);
        }
        tvNo.setText(negativeButtonName);
        TextView tvYes = dialog.findViewById(R.id.tvYes);
        if (positiveButtonName.isEmpty()) {
            tvYes.setVisibility(View.GONE);
        }
        tvYes.setText(positiveButtonName);
        tvYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConfirm();
            }
        });
        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
            }
        });
        // Copies the window's current attributes first, so only width and height change: the
        // dialog spans the screen width and its height fits its content. The attributes are
        // applied before show, so the first frame already uses them.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.show();
    }

    /** Closes the latest confirm dialog; does nothing when none was shown. */
    public static void dismissConfirmDialog(Context context) {
        // The isShowing check skips dismiss on a dialog that is already closed. Clearing the field
        // afterwards makes a second call do nothing.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        confirmDialog = null;
    }

    /** Replaces the content of containerId with fragment. */
    public static void addFragment(FragmentActivity activity, @IdRes int containerId, Fragment fragment, boolean addToBackStack) {
        // replace removes whatever fragments sit in the container before adding this one.
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction().replace(containerId, fragment);
        if (addToBackStack) {
            // With a back stack entry, Back undoes the replace and restores the previous fragment.
            // Without one, the old fragment is not restored.
            transaction.addToBackStack(null);
        }
        // commit runs asynchronously on the main thread and throws IllegalStateException if the
        // activity has already saved its state.
        transaction.commit();
    }
}
