package com.lorneza.ui.answer;

import android.support.design.widget.Snackbar;

import kotlin.jvm.internal.Ref;

/**
 * Dismisses the snackbar held in the shared reference once the delay ends.
 */
final class DismissSnackbarRunnable implements Runnable {
    final Ref.ObjectRef snackbarRef;

    @Override
    public final void run() {
        ((Snackbar) this.snackbarRef.element).dismiss();
    }

    DismissSnackbarRunnable(Ref.ObjectRef snackbarRef) {
        this.snackbarRef = snackbarRef;
    }
}
