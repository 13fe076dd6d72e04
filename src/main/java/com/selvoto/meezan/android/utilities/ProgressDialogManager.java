/*
 * Shows one non-cancellable progress dialog at a time, with a message. getInstance resets the
 * message to "Loading..." and swaps the context on every call. A custom message must therefore be
 * chained as getInstance(...).setProgressMessage(...).show(). show closes any dialog still open
 * and builds a fresh one on the current context; dismiss only acts when a dialog is showing.
 */
package com.selvoto.meezan.android.utilities;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.selvoto.meezan.android.R;

/**
 * <h1>Singleton class to manage custom progress dialog</h1>
 */
public class ProgressDialogManager {

    private static ProgressDialogManager instance;
    private Dialog dialog;
    /**
     * Never set by the constructor. getInstance assigns it right after creating the instance,
     * before anything can call show.
     */
    private Context context;
    private String progressMessage;

    private ProgressDialogManager(Context context) {
        // This first dialog is never shown. It exists so that show and dismiss can call isShowing
        // before any real dialog has been built.
        dialog = new Dialog(context);
        progressMessage = "Loading...";
    }

    public static ProgressDialogManager getInstance(Context context) {
        if(instance == null) {
            instance = new ProgressDialogManager(context);
        }
        // The reset runs on every call, so a message set through an earlier getInstance does not
        // carry over.
        instance.progressMessage = "Loading...";
        instance.context = context;
        return instance;
    }

    public ProgressDialogManager setProgressMessage(String message) {
        // Writes through the static instance, which is the same object as this, because only one
        // instance is ever created.
        instance.progressMessage = message;
        return instance;
    }

    public void show() {
        if(dialog.isShowing())
            dialog.dismiss();
        // A new dialog is built on each show, so it belongs to the context from the latest
        // getInstance call, not the one the first dialog was made with.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        View view = LayoutInflater.from(context).inflate(R.layout.progress_dialog_content, null);
        ((TextView) view.findViewById(R.id.progress_message)).setText(progressMessage);
        dialog.setContentView(view);
        dialog.show();
    }

    public void dismiss() {
        if(dialog.isShowing())
            dialog.dismiss();
    }
}
