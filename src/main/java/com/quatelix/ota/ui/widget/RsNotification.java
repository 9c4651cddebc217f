/*
 * Posts this app's status-bar notifications: one-off text notices that open RsMainActivity when
 * tapped, and a download-progress notification whose custom layout is rebuilt on each update.
 * getInstance captures the application context and the NotificationManager once. create and both
 * progress overloads return early while that manager is null, and otherwise post through
 * NotificationUtils' manager. The two progress overloads share one Notification object and one
 * channel, built by whichever progress call comes first.
 */
package com.quatelix.ota.ui.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.syvanex.systemUpdate.R;
import com.quatelix.ota.ui.activity.RsMainActivity;
import com.quatelix.ota.ui.main.RsApplication;
import com.quatelix.ota.ui.main.RsResStringManager;

import java.text.DecimalFormat;

public class RsNotification {
    private static RsNotification INSTANCE = null;
    private static Context mContext = null;
    private static NotificationManager mManager = null;

    /**
     * RsNotiManager uses this id for every prompt notice, so each new notice replaces the previous
     * one.
     */
    public static final int ID_FIRMWARE = 101;
    public static final int ID_ = 102;

    /**
     * Channel id given to every builder here. The progress methods register a low-importance
     * channel under it.
     */
    public static final String ANDROID_CHANNEL_ID = "com.chikeandroid.tutsplustalerts.ANDROID";

    /**
     * Built once by whichever progress overload runs first and then reused. Only its content view
     * changes between updates, so the activity passed on that first call stays the tap target.
     */
    private Notification mProgNoti = null;
    private RemoteViews mProgView = null;

    /**
     * Two decimal places, used for both the percent text and the megabyte text.
     */
    private DecimalFormat mDF = new DecimalFormat("0.00");

    /**
     * Stays null until the first progress call; after that, both overloads register it again
     * before each notify.
     */
    NotificationChannel channel = null;

    /**
     * Creates the instance and captures the context on the first call, and fetches the
     * NotificationManager whenever it is still null.
     */
    public static RsNotification getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RsNotification();
            mContext = RsApplication.getAppContext();
        }

        if (mManager == null) {
            mManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return INSTANCE;
    }

    public void create(final int id, final String title, final String content) {
        if (mManager == null) {
            return;
        }

        Notification.Builder builder = new Notification.Builder(mContext,ANDROID_CHANNEL_ID);

        // Tapping opens RsMainActivity. The same intent and request code 0 mean that every notice
        // here shares one PendingIntent.
        Intent notifyIntent = new Intent(mContext, RsMainActivity.class);
            PendingIntent notifyPendingIntent = PendingIntent.getActivity(
                    mContext, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE
            );

        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setSmallIcon(R.drawable.icon_notifi);
        builder.setContentIntent(notifyPendingIntent);

        Notification noti = builder.getNotification();
        // Auto-cancel removes the notice once it is tapped. Posting again with the same id
        // replaces it instead of adding another.
        noti.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationUtils.getInstance().getManager().notify(id, noti);
    }

    public void progress(int id, long download, long total, Class<?> activity) {
        if (mManager == null) {
            return;
        }

        if (mProgNoti == null) {

            mProgNoti = new Notification();

            Notification.Builder builder = new Notification.Builder(mContext,ANDROID_CHANNEL_ID);
            builder.setDefaults(8);
            mProgNoti = builder.build();
            mProgNoti.icon = android.R.drawable.stat_sys_download;
            mProgNoti.tickerText = RsResStringManager.getInstance().getString("app_name");
            mProgNoti.flags |= Notification.FLAG_AUTO_CANCEL;
            mProgNoti.contentIntent = PendingIntent.getActivity(
                    mContext, 0, new Intent(mContext, activity), PendingIntent.FLAG_IMMUTABLE
            );

            channel = new NotificationChannel(ANDROID_CHANNEL_ID, ANDROID_CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);

        }

        // A new RemoteViews each call: every setter adds an action, so a reused one would grow with
        // each update.
        mProgView = new RemoteViews(mContext.getPackageName(), R.layout.layout_notification);

        mProgNoti.contentView =  mProgView;

        mProgView.setTextViewText(R.id.tv_noti_title, RsResStringManager.getInstance().getString("app_name"));
        // The percent divides by one hundredth of total. Downloading 26,214,400 of 104,857,600
        // bytes gives 26,214,400 / 1,048,576 = 25, shown as 25.00%. A total of 0 makes the float
        // division give Infinity, or NaN when download is also 0, instead of throwing.
        mProgView.setTextViewText(R.id.tv_noti_dl_percent, mDF.format(download / (total / 100f)) + "%");
        // Both byte counts are divided twice by 1024 to get MB; with the same numbers this shows
        // 25.00/100.00(MB).
        mProgView.setTextViewText(R.id.tv_noti_dl_size, mDF.format(download / 1024f / 1024f) + "/" + mDF.format(total / 1024f / 1024f) + "(MB)");
        // The same division as the text above, cut to a whole number. With the same numbers: 25.
        mProgView.setProgressBar(R.id.pb_noti, 100, (int)(download / (total / 100f)), false);

        // Creating a channel that already exists does not add a second one, so this can repeat on
        // every update.
        if(channel != null){
            NotificationUtils.getInstance().getManager().createNotificationChannel(channel);
        }
        NotificationUtils.getInstance().getManager().notify(id, mProgNoti);
    }

    /**
     * For callers that already have a percentage: it drives both the text and the bar directly,
     * and the size text is blanked.
     */
    public void progress(int id, int progress, Class<?> activity) {
        if (mManager == null) {
            return;
        }

        if (mProgNoti == null) {
            mProgNoti = new Notification();

            Notification.Builder builder = new Notification.Builder(mContext,ANDROID_CHANNEL_ID);
            builder.setDefaults(8);
            mProgNoti = builder.build();

            mProgNoti.icon = android.R.drawable.stat_sys_download;
            mProgNoti.tickerText = RsResStringManager.getInstance().getString("app_name");
            mProgNoti.flags |= Notification.FLAG_AUTO_CANCEL;
            mProgNoti.contentIntent = PendingIntent.getActivity(
                    mContext, 0, new Intent(mContext, activity), PendingIntent.FLAG_IMMUTABLE
            );

            channel = new NotificationChannel(ANDROID_CHANNEL_ID, ANDROID_CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);

        }

        mProgView = new RemoteViews(mContext.getPackageName(), R.layout.layout_notification);

        mProgNoti.contentView = mProgView;

        mProgView.setTextViewText(R.id.tv_noti_title, RsResStringManager.getInstance().getString("app_name"));
        mProgView.setTextViewText(R.id.tv_noti_dl_percent, progress + "%");
        mProgView.setTextViewText(R.id.tv_noti_dl_size, "");
        mProgView.setProgressBar(R.id.pb_noti, 100, progress, false);
        if(channel != null){
            NotificationUtils.getInstance().getManager().createNotificationChannel(channel);
        }
        NotificationUtils.getInstance().getManager().notify(id, mProgNoti);
    }

    /**
     * Cancels through the manager fetched in getInstance.
     */
    public void cancel(int id) {
        if (mManager != null) {
            mManager.cancel(id);
        }
    }
}
