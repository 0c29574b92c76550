/*
 * Holds a snackbar and dismisses it when run, so a Handler can close an indefinite snackbar after
 * a chosen delay.
 */
package com.lorneza.ui.answer;

import android.support.design.widget.Snackbar;

/**
 * Dismisses the snackbar once the delay ends.
 */
final class DismissSnackbarRunnable implements Runnable {
    final Snackbar snackbar;

    @Override
    public final void run() {
        this.snackbar.dismiss();
    }

    DismissSnackbarRunnable(Snackbar snackbar) {
        this.snackbar = snackbar;
    }
}
