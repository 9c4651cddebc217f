/*
 * Modal wait dialog built on AlertDialog, with a custom layout that holds one message TextView. An
 * optional timeout runs on a Handler on the main looper: show() schedules one Runnable again,
 * dismiss() removes it, and the Runnable closes the dialog and notifies the listener only if the
 * dialog is still showing when it runs.
 */
package com.quatelix.ota.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.syvanex.systemUpdate.R;

/**
 * Spinner dialog with a message. Touching outside never closes it; the back key closes it unless
 * setBackCanceled(false). A dialog made by createProgressDialog closes itself when it is still
 * showing the given time after show(), and then tells its OnTimeOutListener.
 */
public class RsWaitDialog extends AlertDialog {

    private Context mContext;
    //提示
    private TextView tv;
    private boolean backCanceled = true;
    /**
     * Zero or less means no timeout; only createProgressDialog sets it.
     */
    private long mTimeOutMillis = 0;
    private OnTimeOutListener mTimeOutListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // The isShowing check keeps a late run from notifying for a dialog that was already
            // closed. The listener runs after dismiss, so it sees the dialog closed.
            if (isShowing()) {
                dismiss();
                if (mTimeOutListener != null) {
                    mTimeOutListener.onTimeOut(RsWaitDialog.this);
                }
            }
        }
    };

    public interface OnTimeOutListener {
        void onTimeOut(RsWaitDialog dialog);
    }

    public RsWaitDialog(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    /**
     * A wait dialog that times out timeoutMillis after each show().
     */
    public static RsWaitDialog createProgressDialog(Context context, long timeoutMillis,
                                                    OnTimeOutListener listener) {
        RsWaitDialog dialog = new RsWaitDialog(context);
        dialog.mTimeOutMillis = timeoutMillis;
        dialog.mTimeOutListener = listener;
        return dialog;
    }

    private void initView() {
        setCanceledOnTouchOutside(false);
        View root = LayoutInflater.from(mContext).inflate(R.layout.dialog_wait, null);
        tv = root.findViewById(R.id.tv_wait_msg);
        setView(root);
    }

    public void setMessage(String msg) {
        tv.setText(msg);
    }

    public void setBackCanceled(boolean canceled) {
        backCanceled = canceled;
    }

    @Override
    public void show() {
        super.show();
        // The timer restarts on every show.
        if (mTimeOutMillis > 0) {
            // Example: with 30000 ms, a show at 0 s followed by another show at 10 s times out at
            // 40 s, not at 30 s.
            mHandler.removeCallbacks(mTimeOutRunnable);
            mHandler.postDelayed(mTimeOutRunnable, mTimeOutMillis);
        }
    }

    @Override
    public void dismiss() {
        // Removing the pending timeout here keeps it from firing after the dialog was closed
        // through dismiss().
        mHandler.removeCallbacks(mTimeOutRunnable);
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        if (!backCanceled) {
            return;
        }
        super.onBackPressed();
    }
}
