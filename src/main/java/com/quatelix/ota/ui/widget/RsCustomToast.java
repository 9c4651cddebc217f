/*
 * Shows short messages in one shared Toast with a custom layout, built once when the class loads.
 * Every show overload writes into the same text view and shows that toast again. The two-argument
 * forms also set its duration, and that duration stays in place for later calls that do not pass
 * one.
 */
package com.quatelix.ota.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syvanex.systemUpdate.R;
import com.quatelix.ota.ui.main.RsApplication;

public class RsCustomToast {
    private static Context context = RsApplication.getAppContext();

    private static Toast toast;
    private static View view;
    private static TextView text;

    static {
        if (toast == null) {
            toast = new Toast(context);
        }

        if (view == null) {
            view = View.inflate(context, R.layout.layout_toast, null);
            text = (TextView) view.findViewById(R.id.text);
            toast.setView(view);
        }
    }

    public RsCustomToast() {

    }

    public static void show(int res) {
        text.setText(context.getString(res));
        toast.show();
    }

    public static void show(String res) {
        text.setText(res);
        toast.show();
    }

    public static void show(int res, int duration) {
        text.setText(context.getString(res));
        toast.setDuration(duration);
        toast.show();
    }

    public static void show(String res, int duration) {
        text.setText(res);
        toast.setDuration(duration);
        toast.show();
    }
}
