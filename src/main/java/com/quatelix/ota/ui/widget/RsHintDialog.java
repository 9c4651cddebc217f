/*
 * An AlertDialog with a message and up to two buttons, inflated from a layout in the constructor.
 * setReminder sets the message and hides both buttons; setBtn0 and setBtn1 then reveal a button
 * and wire it to dismiss the dialog before calling its listener. When the dialog is shown, the
 * divider line appears only if both buttons are visible. Touching outside never closes it, and the
 * back key closes it only after setBackCanceled(true).
 */
package com.quatelix.ota.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvanex.systemUpdate.R;

public class RsHintDialog extends AlertDialog {

    private Context mContext;
    //提示
    private TextView tv;
    private Button btn0, btn1;
    private View line;
    /**
     * While false, onBackPressed swallows the back key.
     */
    private boolean backCanceled = false;
    
    public interface OnBtnClickListener {
        void onBtnClick(Button b);
    }

    public RsHintDialog(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    private void initView() {
        setCanceledOnTouchOutside(false);
        View root = LayoutInflater.from(mContext).inflate(R.layout.dialog_hint, null);
        tv = root.findViewById(R.id.tv_dialog_msg);
        btn0 = root.findViewById(R.id.btn_0);
        btn1 = root.findViewById(R.id.btn_1);
        line = root.findViewById(R.id.btn_line);
        setView(root);

        //set line
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (btn0.getVisibility() == View.VISIBLE &&
                        btn1.getVisibility() == View.VISIBLE) {
                    line.setVisibility(View.VISIBLE);
                } else {
                    line.setVisibility(View.GONE);
                }
            }
        });
    }

    public void setBackCanceled(boolean canceled) {
        backCanceled = canceled;
    }

    /**
     * Hides both buttons and turns the back key off again. Call it before setBtn0, setBtn1 and
     * setBackCanceled, or it undoes them.
     */
    public void setReminder(String msg) {
        btn0.setVisibility(View.GONE);
        btn1.setVisibility(View.GONE);
        backCanceled = false;
        tv.setText(msg);
    }

    public void setReminder(int res) {
        btn0.setVisibility(View.GONE);
        btn1.setVisibility(View.GONE);
        backCanceled = false;
        tv.setText(res);
    }
    
    /**
     * The dialog is already dismissed when the listener runs. A null listener just closes the
     * dialog, and passing btn0 lets one shared listener tell the buttons apart.
     */
    public void setBtn0(String text, final OnBtnClickListener onBtnClickListener) {
        btn0.setVisibility(View.VISIBLE);
        btn0.setText(text);
        btn0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (onBtnClickListener != null) {
                    onBtnClickListener.onBtnClick(btn0);
                }
            }
        });
    }

    public void setBtn0(int res, final OnBtnClickListener onBtnClickListener) {
        btn0.setVisibility(View.VISIBLE);
        btn0.setText(res);
        btn0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (onBtnClickListener != null) {
                    onBtnClickListener.onBtnClick(btn0);
                }
            }
        });
    }
    
    public void setBtn1(String text, final OnBtnClickListener onBtnClickListener) {
        btn1.setVisibility(View.VISIBLE);
        btn1.setText(text);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (onBtnClickListener != null) {
                    onBtnClickListener.onBtnClick(btn1);
                }
            }
        });
    }

    public void setBtn1(int res, final OnBtnClickListener onBtnClickListener) {
        btn1.setVisibility(View.VISIBLE);
        btn1.setText(res);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (onBtnClickListener != null) {
                    onBtnClickListener.onBtnClick(btn1);
                }
            }
        });
    }

    /**
     * Returns early while backCanceled is false; otherwise the default handling closes the dialog.
     */
    @Override
    public void onBackPressed() {
        if (!backCanceled) {
            return;
        }
        super.onBackPressed();
    }
}
