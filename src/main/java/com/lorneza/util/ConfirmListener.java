/*
 * A two-method callback that the confirm dialog calls on a tap, one method per visible button.
 */
package com.lorneza.util;

/**
 * Buttons of the dialog that DialogUtils.showConfirmDialog shows: onConfirm for the positive one,
 * onCancel for the negative one. Neither closes the dialog; the listener calls
 * DialogUtils.dismissConfirmDialog.
 */
public interface ConfirmListener {
    void onConfirm();

    void onCancel();
}
