/*
 * Registers one notification channel with the system and hands out a shared instance that caches
 * the NotificationManager. getInstance builds the instance lazily from the application context,
 * and the constructor creates the channel straight away, so the channel exists as soon as any
 * instance does. The manager is looked up from system services on first use and reused after that.
 */
package com.quatelix.ota.ui.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.quatelix.ota.ui.main.RsApplication;

public class NotificationUtils extends ContextWrapper {

    public static final String ANDROID_CHANNEL_ID = "com.chikeandroid.tutsplustalerts.ANDROID";

    public static final String ANDROID_CHANNEL_NAME = "ANDROID CHANNEL";
    /**
     * Set on the first getInstance call. No lock guards it, so two threads calling getInstance at
     * once could each build an instance.
     */
    private static NotificationUtils INSTANCE;

    private NotificationManager mManager;

    private static Context mContext;


    /**
     * Every instance registers the channel, including one built directly rather than through
     * getInstance.
     */
    public NotificationUtils(Context context) {

        super(context);

        createChannels();

    }

    public static NotificationUtils getInstance() {

        if (INSTANCE == null) {
            mContext = RsApplication.getAppContext();
            INSTANCE = new NotificationUtils(mContext);
        }
        return INSTANCE;

    }

    /**
     * Sets up the channel with default importance, lights in green, vibration on and private
     * lock-screen visibility, then registers it under ANDROID_CHANNEL_ID. Registering the same ID
     * again does not add a second channel.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)

    public void createChannels() {

        NotificationChannel androidChannel = new NotificationChannel(ANDROID_CHANNEL_ID,

                ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);


        // 启用通知指示灯

        androidChannel.enableLights(true);

        // 启用振动

        androidChannel.enableVibration(true);

        // 指示灯颜色

        androidChannel.setLightColor(Color.GREEN);

        // 设置是否应在锁定屏幕上显示此频道的通知

        androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);


        getManager().createNotificationChannel(androidChannel);

    }

    /**
     * Looks the service up only once, then returns the cached manager.
     */
    public NotificationManager getManager() {

        if (mManager == null) {

            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        }

        return mManager;

    }
}
