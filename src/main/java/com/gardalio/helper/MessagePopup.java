/*
 * Shows a one-button alert dialog from its arguments and reports how it closed through
 * PopupMessageCallback. Pressing OK sets a flag in the click listener. onDismiss then reads that
 * flag to choose between the two callback methods. A positive timeout schedules the dialog to
 * close itself on the main thread.
 */
package com.gardalio.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.gardalio.webtic2.R;

/**
 * A message dialog built from the arguments type, title, message and timeout (seconds, 0 = it
 * stays). OK calls onDismissCallbackOk; any other close calls onDismissCallbackOut.
 */
public class MessagePopup extends DialogFragment {

    /**
     * Only one of these methods runs per close, and only if a callback was set before the dialog
     * closes.
     */
    public interface PopupMessageCallback {
        void onDismissCallbackOk();
        void onDismissCallbackOut();
    }

    private PopupMessageCallback callback;
    /**
     * Stays false on the timeout, the back key or a touch outside, so each of those closes reports
     * onDismissCallbackOut.
     */
    private boolean ok = false;

    public static MessagePopup newInstance() {
        return new MessagePopup();
    }

    public void setPopupMessageCallback(PopupMessageCallback callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no arguments an empty Bundle is used, so the title and message are null and the
        // timeout is 0.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog closes right after this listener, so onDismiss sees ok
                        // already true.
                        ok = true;
                    }
                });
        if (args.getString("type", "").startsWith("warning")) builder.setIcon(android.R.drawable.ic_dialog_alert);
        int timeout = args.getInt("timeout", 0);
        if (timeout > 0) {
            // The multiply is done in long: a timeout of 5 gives a delay of 5000 ms.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    // If the dialog has already been closed, for example by OK, the fragment is no
                    // longer added and this does nothing.
                    if (isAdded()) dismissAllowingStateLoss();
                }
            }, timeout * 1000L);
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (callback == null) return;
        if (ok) callback.onDismissCallbackOk();
        else callback.onDismissCallbackOut();
    }
}
