/*
 * Shows the update prompts, either as a status-bar notice through RsNotification or as a
 * system-alert RsHintDialog, and schedules a later reminder when some of those dialogs are
 * cancelled. Each pop method takes a notifyType code and dismisses any dialog held in mHintDialog
 * before building the matching prompt, so only one dialog is held at a time. Confirm buttons open
 * RsMainActivity. On the downloaded-package prompts, confirm also passes the saved file path from
 * RsOtaManager's update entity to RsInstallManger. Type 3 prompts share a reminder counter in
 * RsUserData, and cancelling one arms an AlarmManager broadcast through startAlarm, which
 * cancelAlarm later clears.
 */
package com.quatelix.ota.ui.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.WindowManager;
import android.widget.Button;

import com.quatelix.ota.ui.custom.base.RsInstallAlarmReceiver;
import com.quatelix.ota.ui.main.RsApplication;
import com.quatelix.ota.ui.main.RsInstallManger;
import com.quatelix.ota.ui.main.RsOtaManager;
import com.quatelix.ota.ui.main.RsResStringManager;
import com.quatelix.ota.ui.main.RsUserData;
import com.quatelix.ota.util.RsLog;

public class RsNotiManager {
    final String TAG = RsNotiManager.class.getSimpleName();

    private static RsNotiManager INSTANCE = null;
    /**
     * Application context captured by getInstance. Every dialog, activity start and alarm in this
     * class uses it, so it stays null until getInstance has run once.
     */
    private static Context mContext = null;

    /**
     * The one dialog this manager holds. Every pop method and cancelAlarm dismiss it first, and
     * the button listeners reach it through this field, not through a local copy.
     */
    private RsHintDialog mHintDialog;

    /**
     * Static, so the popremind receiver is registered at most once per process, however many times
     * startAlarm runs or instances exist.
     */
    private static RsInstallAlarmReceiver mInstallAlarmReceiver = null;
    /**
     * Kept from the last startAlarm so that cancelAlarm can cancel that same alarm. It is null
     * until an alarm is set and again after cancelAlarm.
     */
    private PendingIntent pendingIntent = null;

    /**
     * Set together with pendingIntent by startAlarm, and cleared together with it by cancelAlarm.
     */
    private AlarmManager am = null;

    /**
     * Sets nothing itself. mContext is only filled by getInstance, so an instance made here works
     * only after getInstance has been called at least once.
     */
    public RsNotiManager() {

    }

    /**
     * Creates the instance on the first call and captures the application context at the same
     * moment; later calls return the same object.
     */
    public static RsNotiManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RsNotiManager();
            mContext = RsApplication.getAppContext();
        }

        return INSTANCE;
    }

    /**
     * Pop patch or full package force install
     *
     * @param notifyType 2: Pop dialog, 3: Pop dialog that sets a remind alarm on cancel
     */
    public void popForceInstallNoti(int notifyType) {
        RsLog.d(TAG, "popForceInstallNoti : " + notifyType);

        // Closes the previous prompt so a new one never stacks over it. Every other entry point
        // here does the same before choosing what to show.
        if (mHintDialog != null) {
            mHintDialog.dismiss();
        }

        // Type 2 is a plain dialog whose cancel only closes it. A notifyType other than 2 or 3
        // shows nothing, although the old dialog has already been dismissed above.
        if (notifyType == 2) {
            mHintDialog = new RsHintDialog(mContext);
            // The application context has no activity window, so the dialog window is given the
            // system-alert type, which lets it appear over whatever is on screen.
            mHintDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mHintDialog.setReminder(RsResStringManager.getInstance().getString("tip_system_pkg_dl_succeed"));
            mHintDialog.setBtn1(RsResStringManager.getInstance().getString("cancel"), new RsHintDialog.OnBtnClickListener() {
                @Override
                public void onBtnClick(Button button) {
                    mHintDialog.dismiss();
                }
            });

            mHintDialog.setBtn0(RsResStringManager.getInstance().getString("confirm"), new RsHintDialog.OnBtnClickListener() {
                @Override
                public void onBtnClick(Button button) {
                    Intent mapIntent = new Intent();
                    // The main activity is named by its class string within this app's package.
                    // The new-task flag is required because mContext is not an activity.
                    ComponentName cn = new ComponentName(RsApplication.getAppContext().getPackageName(),
                            "com.quatelix.ota.ui.activity.RsMainActivity");
                    mapIntent.setComponent(cn);
                    mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(mapIntent); //Launch the main activity

                    // Starts installing the downloaded package from the path saved in the update
                    // entity. The dialog is not dismissed here and stays held until the next pop
                    // call or cancelAlarm.
                    RsInstallManger.getInstance().startInstall(RsOtaManager.getInstance().getUpdateEntity().getFileSavePath());
                }
            });

            mHintDialog.show();
        } else if (notifyType == 3) {
            RsLog.d(TAG, "pop forceinstallnoti 3 ");

            // Caps the reminder prompts with a counter in RsUserData that popNeedForceUpdateNoti
            // also uses. With counts 0, 1 and 2 the dialog shows and the count becomes 1, 2 and 3;
            // a fourth call sees 3 and returns before building anything.
            if (RsUserData.getInstance().getCountPopRemind() >= 3) {
                RsLog.d(TAG, "CountPopRemind() : " + RsUserData.getInstance().getCountPopRemind());
                return;
            }

            // Incremented before the dialog is shown, so a prompt counts toward the cap even if
            // the user never presses either button.
            RsUserData.getInstance().setCountPopRemind(RsUserData.getInstance().getCountPopRemind() + 1);

            mHintDialog = new RsHintDialog(mContext);
            mHintDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mHintDialog.setReminder(RsResStringManager.getInstance().getString("tip_system_pkg_dl_succeed"));
            mHintDialog.setBtn1(RsResStringManager.getInstance().getString("cancel"), new RsHintDialog.OnBtnClickListener() {
                @Override
                public void onBtnClick(Button button) {
                    // Cancel arms the reminder alarm before closing, so the prompt can come back
                    // later through the popremind broadcast while the cap above allows it.
                    startAlarm(mContext);//Start alarm...
                    mHintDialog.dismiss();
                }
            });

            // Confirm behaves the same as in type 2: it opens the main activity and starts the
            // install, and it does not touch the reminder counter.
            mHintDialog.setBtn0(RsResStringManager.getInstance().getString("confirm"), new RsHintDialog.OnBtnClickListener() {
                @Override
                public void onBtnClick(Button button) {
                    Intent mapIntent = new Intent();
                    ComponentName cn = new ComponentName(RsApplication.getAppContext().getPackageName(),
                            "com.quatelix.ota.ui.activity.RsMainActivity");
                    mapIntent.setComponent(cn);
                    mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(mapIntent); //Launch the main activity

                    RsInstallManger.getInstance().startInstall(RsOtaManager.getInstance().getUpdateEntity().getFileSavePath());
                }
            });
            mHintDialog.show();
        }
    }

    /**
     * Pop Up patch or full package install or reboot dialog
     *
     * @param notifyType 1: Notification, 2: Pop dialog
     */
    public void popInstallNoti(int notifyType) {
        RsLog.d(TAG, "popInstallNoti : " + notifyType);

        if (mHintDialog != null) {
            mHintDialog.dismiss();
        }

        // Type 1 posts a status-bar notice under RsNotification.ID_FIRMWARE, replacing any earlier
        // notice with that id; tapping it opens RsMainActivity.
        if (notifyType == 1) {
            RsNotification.getInstance().create(RsNotification.ID_FIRMWARE, RsResStringManager.getInstance().getString("app_name"),
                    RsResStringManager.getInstance().getString("tip_system_pkg_dl_succeed")
            );//Notify patch or full download succeed and install or reboot
        } else if (notifyType == 2) {
            // Type 2 is the same dialog as type 2 of popForceInstallNoti, with no counter and no
            // alarm.
            mHintDialog = new RsHintDialog(mContext);
            mHintDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mHintDialog.setReminder(RsResStringManager.getInstance().getString("tip_system_pkg_dl_succeed"));
            mHintDialog.setBtn1(RsResStringManager.getInstance().getString("cancel"), new RsHintDialog.OnBtnClickListener() {
                @Override
                public void onBtnClick(Button button) {
                    mHintDialog.dismiss();
                }
            });

            mHintDialog.setBtn0(RsResStringManager.getInstance().getString("confirm"), new RsHintDialog.OnBtnClickListener() {
                @Override
                public void onBtnClick(Button button) {
                    Intent mapIntent = new Intent();
                    ComponentName cn = new ComponentName(RsApplication.getAppContext().getPackageName(),
                            "com.quatelix.ota.ui.activity.RsMainActivity");
                    mapIntent.setComponent(cn);
                    mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(mapIntent); //Launch the main activity

                    RsInstallManger.getInstance().startInstall(RsOtaManager.getInstance().getUpdateEntity().getFileSavePath());
                }
            });

            mHintDialog.show();
        }
    }

    /**
     * Pop need update full or patch package
     *
     * @param notifyType 1: Notification, 2: Pop dialog
     */
    public void popNeedUpdateNoti(int notifyType) {
        RsLog.d(TAG, "popNeedUpdateNoti : " + notifyType);

        if (mHintDialog != null) {
            mHintDialog.dismiss();
        }

        // Same notice handling as popInstallNoti, but with the need-upgrade text.
        if (notifyType == 1) {
            RsNotification.getInstance().create(RsNotification.ID_FIRMWARE, RsResStringManager.getInstance().getString("app_name"),
                    RsResStringManager.getInstance().getString("tip_system_need_upgrade")); //Notify new package is existed...
        } else if (notifyType == 2) {
            mHintDialog = new RsHintDialog(mContext);
            mHintDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mHintDialog.setReminder(RsResStringManager.getInstance().getString("tip_system_need_upgrade"));
            mHintDialog.setBtn1(RsResStringManager.getInstance().getString("cancel"), new RsHintDialog.OnBtnClickListener() {
                @Override
                public void onBtnClick(Button button) {
                    mHintDialog.dismiss();
                }
            });

            // Unlike the install prompts, confirm here only opens the main activity and starts no
            // install, and the dialog is left held until the next pop call.
            mHintDialog.setBtn0(RsResStringManager.getInstance().getString("confirm"), new RsHintDialog.OnBtnClickListener() {
                @Override
                public void onBtnClick(Button button) {
                    Intent mapIntent = new Intent();
                    ComponentName cn = new ComponentName(RsApplication.getAppContext().getPackageName(),
                            "com.quatelix.ota.ui.activity.RsMainActivity");
                    mapIntent.setComponent(cn);
                    mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(mapIntent); //Launch the main activity
                }
            });

            mHintDialog.show();
        }
    }

    /**
     * Pop need force update full package notification
     *
     * @param notifyType 1: Notification, 2: Pop dialog, 3: Pop dialog that sets a remind alarm on cancel
     */
    public void popNeedForceUpdateNoti(int notifyType) {
        RsLog.d(TAG, "popNeedForceUpdateNoti : " + notifyType);

        if (mHintDialog != null) {
            mHintDialog.dismiss();
        }

        // Types 1 and 2 match popNeedUpdateNoti exactly; only type 3 adds the reminder behaviour.
        if (notifyType == 1) {
            RsNotification.getInstance().create(RsNotification.ID_FIRMWARE, RsResStringManager.getInstance().getString("app_name"),
                    RsResStringManager.getInstance().getString("tip_system_need_upgrade")); //Notify new package is existed...
        } else if (notifyType == 2) {
            mHintDialog = new RsHintDialog(mContext);
            mHintDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mHintDialog.setReminder(RsResStringManager.getInstance().getString("tip_system_need_upgrade"));
            mHintDialog.setBtn1(RsResStringManager.getInstance().getString("cancel"), new RsHintDialog.OnBtnClickListener() {
                @Override
                public void onBtnClick(Button button) {
                    mHintDialog.dismiss();
                }
            });

            mHintDialog.setBtn0(RsResStringManager.getInstance().getString("confirm"), new RsHintDialog.OnBtnClickListener() {
                @Override
                public void onBtnClick(Button button) {
                    Intent mapIntent = new Intent();
                    ComponentName cn = new ComponentName(RsApplication.getAppContext().getPackageName(),
                            "com.quatelix.ota.ui.activity.RsMainActivity");
                    mapIntent.setComponent(cn);
                    mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(mapIntent); //Launch the main activity
                }
            });

            mHintDialog.show();
        } else if (notifyType == 3) {
            // Same three-prompt cap and shared counter as type 3 of popForceInstallNoti, so
            // prompts from either method use up the same count.
            if (RsUserData.getInstance().getCountPopRemind() >= 3) {
                RsLog.d(TAG, "CountPopRemind() : " + RsUserData.getInstance().getCountPopRemind());
                return;
            }

            RsUserData.getInstance().setCountPopRemind(RsUserData.getInstance().getCountPopRemind() + 1);

            mHintDialog = new RsHintDialog(mContext);
            mHintDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mHintDialog.setReminder(RsResStringManager.getInstance().getString("tip_system_need_upgrade"));
            mHintDialog.setBtn1(RsResStringManager.getInstance().getString("cancel"), new RsHintDialog.OnBtnClickListener() {
                @Override
                public void onBtnClick(Button button) {
                    // Cancel arms the same reminder alarm as popForceInstallNoti; confirm below
                    // only opens the main activity.
                    startAlarm(mContext);//Start alarm...
                    mHintDialog.dismiss();
                }
            });

            mHintDialog.setBtn0(RsResStringManager.getInstance().getString("confirm"), new RsHintDialog.OnBtnClickListener() {
                @Override
                public void onBtnClick(Button button) {
                    Intent mapIntent = new Intent();
                    ComponentName cn = new ComponentName(RsApplication.getAppContext().getPackageName(),
                            "com.quatelix.ota.ui.activity.RsMainActivity");
                    mapIntent.setComponent(cn);
                    mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(mapIntent); //Launch the main activity
                }
            });

            mHintDialog.show();
        }
    }

    /**
     * Pop the download interrupted hint
     *
     * @param notifyType 1: Notification, 2: Pop dialog
     */
    public void popNeedDlUpdateDialog(int notifyType) {
        RsLog.d(TAG, "popNeedDlUpdateDialog : " + notifyType);

        if (mHintDialog != null) {
            mHintDialog.dismiss();
        }

        // Same notice-or-dialog pattern with the download-interrupted text. Confirm only opens the
        // main activity.
        if (notifyType == 1) {
            RsNotification.getInstance().create(RsNotification.ID_FIRMWARE, RsResStringManager.getInstance().getString("app_name"),
                    RsResStringManager.getInstance().getString("tip_download_interrupt"));
        } else if (notifyType == 2) {
            mHintDialog = new RsHintDialog(mContext);
            mHintDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mHintDialog.setReminder(RsResStringManager.getInstance().getString("tip_download_interrupt"));
            mHintDialog.setBtn1(RsResStringManager.getInstance().getString("cancel"), new RsHintDialog.OnBtnClickListener() {
                @Override
                public void onBtnClick(Button button) {
                    mHintDialog.dismiss();
                }
            });

            mHintDialog.setBtn0(RsResStringManager.getInstance().getString("confirm"), new RsHintDialog.OnBtnClickListener() {
                @Override
                public void onBtnClick(Button button) {
                    Intent mapIntent = new Intent();
                    ComponentName cn = new ComponentName(RsApplication.getAppContext().getPackageName(),
                            "com.quatelix.ota.ui.activity.RsMainActivity");
                    mapIntent.setComponent(cn);
                    mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(mapIntent); //Launch the main activity
                }
            });

            mHintDialog.show();
        }
    }

    /**
     * Set window to pop up the hint
     *
     * @param reminder text shown in the dialog
     */
    public void popWindow(String reminder) {
        RsLog.d(TAG, "popwindow");

        if (mHintDialog != null) {
            mHintDialog.dismiss();
        }

        // Always a dialog, whatever the caller's situation, showing the text passed in.
        mHintDialog = new RsHintDialog(mContext);
        mHintDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mHintDialog.setReminder(reminder);
        mHintDialog.setBtn1(RsResStringManager.getInstance().getString("cancel"), new RsHintDialog.OnBtnClickListener() {
            @Override
            public void onBtnClick(Button button) {
                mHintDialog.dismiss();
            }
        });

        mHintDialog.setBtn0(RsResStringManager.getInstance().getString("confirm"), new RsHintDialog.OnBtnClickListener() {
            @Override
            public void onBtnClick(Button button) {
                Intent mapIntent = new Intent();
                ComponentName cn = new ComponentName(RsApplication.getAppContext().getPackageName(),
                        "com.quatelix.ota.ui.activity.RsMainActivity");
                mapIntent.setComponent(cn);
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(mapIntent); //Launch the main activity

                // Unlike the other prompts, confirm here also closes the dialog after opening the
                // main activity.
                mHintDialog.dismiss();
            }
        });

        mHintDialog.show();
    }

    /**
     * Start checking alarm
     *
     * @param context context used to register the receiver and set the alarm
     */
    private void startAlarm(Context context) {
        // A null context makes this a no-op, so neither the receiver nor the alarm is set.
        if (context == null) {
            return;
        }

        // Register broadcast receiver
        try {
            // The receiver listens for the same popremind action the alarm fires below, and it is
            // registered first so that it is in place when the broadcast arrives. A failed
            // registration is only logged, and the alarm is still set.
            if (mInstallAlarmReceiver == null) {
                IntentFilter itFilter = new IntentFilter();
                itFilter.addAction("com.quatelix.fota.ui.popremind");
                mInstallAlarmReceiver = new RsInstallAlarmReceiver();
                context.registerReceiver(mInstallAlarmReceiver, itFilter);
            }
        } catch (Exception e) {
            RsLog.d(TAG, "registerReceiver exception");
            e.printStackTrace();
        }

        long time = System.currentTimeMillis();
        RsLog.d(TAG, "OldTime:" + time);
        // A remind time of 0 sets no alarm, but the receiver registered above stays registered.
        // Otherwise the alarm is due remindTime hours from now: a remindTime of 2 adds 2 × 60 × 60
        // × 1000 = 7,200,000 ms to the current time.
        if (RsOtaManager.getInstance().getUpdateEntity().getRemindTime() == 0) {
            return;
        }
        // Remind time is in hours
        long remindAt = time + RsOtaManager.getInstance().getUpdateEntity().getRemindTime() * 60 * 60 * 1000;
        RsLog.d(TAG, "Remindtime:" + RsOtaManager.getInstance().getUpdateEntity().getRemindTime() + " Temp" + remindAt);

        // Request code 0 with this action yields the same PendingIntent on every call, so a new
        // alarm replaces one still pending rather than adding a second.
        pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.quatelix.fota.ui.popremind"), PendingIntent.FLAG_IMMUTABLE);

        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // set() is inexact on newer Android, so the reminder may fire somewhat after remindAt.
        // RTC_WAKEUP wakes the device for it.
        am.set(AlarmManager.RTC_WAKEUP, remindAt, pendingIntent);
    }

    /**
     * Cancel the started pending intent
     */
    public void cancelAlarm() {
        // Dismisses the held dialog as well. am is null when startAlarm returned early or never
        // ran, and in that case no alarm is cancelled.
        RsLog.d(TAG, "cancelAlarm...");

        if (mHintDialog != null) {
            mHintDialog.dismiss();
        }

        if (am != null) {
            am.cancel(pendingIntent);
        }

        // Cleared so that a repeated call cancels nothing further, and the next startAlarm sets
        // both again.
        am = null;
        pendingIntent = null;
    }
}
