/*
 * A two-method callback for the fragment-side confirmation dialog, one method per button.
 */
package com.lorneza.util;

/**
 * Buttons of the dialog that Fragment.showConfirmationDialog shows (DialogExtensionsKt). Neither
 * closes the dialog; the callback calls dismissConfirmationDialog.
 */
public interface DialogCallback {
    void onPositiveClick();

    void onNegativeClick();
}
