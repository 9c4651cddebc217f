/*
 * Lets the user install a firmware package from local storage: it lists storage roots, lets a file
 * browser pick a package, copies it to a fixed download path and then starts the install. Screens
 * switch between the root list, the file browser, the install panel and an installing panel by
 * toggling the visibility of three views. The shared RsUiStage value gates the flow: a click
 * starts only from idle, the copy and install set the local-install stage, and onInstallError
 * resets it to idle. CopyTask runs the copy off the UI thread and then continues into
 * onClickInstall or onInstallError, and onResume redraws the screen from the current stage.
 */
package com.quatelix.ota.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvanex.systemUpdate.R;
import com.quatelix.ota.ui.custom.base.RsResourceManager;
import com.quatelix.ota.ui.ipml.RsDeviceInfoListener;
import com.quatelix.ota.ui.ipml.RsFirmwareInstall;
import com.quatelix.ota.ui.main.RsConfiguration;
import com.quatelix.ota.ui.main.RsInstallManger;
import com.quatelix.ota.ui.main.RsResStringManager;
import com.quatelix.ota.ui.main.RsUiStage;
import com.quatelix.ota.ui.utils.RsFileUtil;
import com.quatelix.ota.util.RsLog;
import com.quatelix.ota.ui.utils.RsSdCardUtils;
import com.quatelix.ota.ui.widget.RsFileBrowserControl;
import com.quatelix.ota.ui.widget.RsHintDialog;
import com.quatelix.ota.ui.widget.RsWaitDialog;

import java.io.File;
import java.util.List;

public class RsLocalUpgradeActivity extends RsBaseActivity implements RsFileBrowserControl.IRsFileBrowser, View.OnClickListener,
        AdapterView.OnItemClickListener {
    private static final String TAG = "RsLocalUpgradeActivity";
    /**
     * Target of every copy and install, e.g. a directory D gives D/update.zip. The initializer
     * runs when the activity object is constructed, before onCreate, so the path mode is read once
     * per instance.
     */
    private String newPath = getUPDownloadPath() + "/update.zip";
    private ListView lv;
    private LinearLayout install_ll_path;
    private RsFileBrowserControl rsFileView;
    private RelativeLayout install_rl_parent;
    private TextView top_back;
    private Button install_button;
    /**
     * Storage roots shown in the list; reassigned on every onResume and read by RsAdapter through
     * this field.
     */
    private List<String> paths;
    /**
     * App files directory, passed as the first argument to localUpdateFirmware in the non-AB path.
     */
    private String rootPath;
    private RsHintDialog mHintDialog;
    private RsWaitDialog mWaitDialog;
    /**
     * Package chosen in the file browser; set by getResult and read by onInstallView and by the
     * copy started in onClick.
     */
    private String zipPath;
    private TextView install_tv_caution;
    private TextView install_tv_selection_result;

    /**
     * Storage root picked from the list; it is only set and logged here.
     */
    private String selectFileRootPath = null;

    private static final String ACTION_INSTALL = "com.quatelix.ota.action.install";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RsLog.d(TAG, "onCreate");
        setContentView(R.layout.activity_local_upgrade);
        // initData must come first because initView builds the list adapter from paths.
        initData();
        initView();
    }


    /**
     * Reached from initByFlowStage when the stage is local-install-end.
     */
    private void onRebootview() {
        RsLog.d(TAG, "onRebootview");
        popNeedRebootDialog();
    }


    /**
     * 數據
     */
    private void initData() {
        // Replaces the list on each call, so onResume picks up the current roots.
        paths = RsSdCardUtils.getSDCardPaths();
        rootPath = RsLocalUpgradeActivity.this.getFilesDir().getPath();
        RsLog.d(TAG, "paths: " + paths.toString());
    }

    /**
     * view控件初始化
     */
    private void initView() {
        install_ll_path = (LinearLayout) findViewById(R.id.install_ll_path);
        lv = (ListView) findViewById(R.id.install_lv);
        // The adapter stores the list into the paths field and reads it back from there, so a
        // later reassignment of paths shows after notifyDataSetChanged.
        lv.setAdapter(new RsAdapter(paths));
        lv.setOnItemClickListener(this);
        rsFileView = (RsFileBrowserControl) findViewById(R.id.install_local_file);
        rsFileView.setRegisterCallBack(this);
        install_rl_parent = (RelativeLayout) findViewById(R.id.install_rl_parent);
        top_back = (TextView) findViewById(R.id.install_tv_back);
        top_back.setText(RsResStringManager
                .getInstance()
                .getString("local_update"));
        top_back.setOnClickListener(this);
        install_button = (Button) findViewById(R.id.install_button_install);
        install_button.setText(RsResStringManager
                .getInstance().getString("install_now"));
        install_button.setOnClickListener(this);
        install_tv_selection_result = (TextView) findViewById(R.id.install_tv_selection_result);
        install_tv_selection_result.setText(RsResStringManager
                .getInstance().getString("local_selection_result"));
        install_tv_caution = (TextView) findViewById(R.id.install_tv_caution);
        install_tv_caution.setText(RsResStringManager
                .getInstance().getString("local_update_content"));
        // Created here so mWaitDialog exists before any click, onInstallError or onDestroy uses
        // it.
        initDialog();
    }

    /**
     * 初始化dialog
     */
    private void initDialog() {
        mWaitDialog = new RsWaitDialog(this);
        // Back can't cancel the wait dialog, so it stays until onInstallError or onDestroy
        // dismisses it.
        mWaitDialog.setBackCanceled(false);
        mWaitDialog.setMessage(getString(R.string.tip_installing));
    }

    /**
     * 初始狀態
     */
    public void firstView() {
        install_ll_path.setVisibility(View.VISIBLE);
        rsFileView.setVisibility(View.GONE);
        install_rl_parent.setVisibility(View.GONE);
    }

    /**
     * 選擇文件目錄狀態
     */
    private void onChooseView() {
        install_ll_path.setVisibility(View.GONE);
        rsFileView.setVisibility(View.VISIBLE);
        install_rl_parent.setVisibility(View.GONE);
    }

    /**
     * 安装界面视图
     */
    private void onInstallView() {

        install_ll_path.setVisibility(View.GONE);
        rsFileView.setVisibility(View.GONE);
        install_rl_parent.setVisibility(View.VISIBLE);
        // Shows the name after the last slash, e.g. /sdcard/pkg/update.zip gives update.zip; with
        // no slash lastIndexOf is -1 and the whole path shows. zipPath must already be set by
        // getResult.
        TextView install_tv_packageName = (TextView) findViewById(R.id.install_tv_packageName);
        install_tv_packageName.setText(zipPath.substring(zipPath.lastIndexOf("/") + 1));
        install_button.setVisibility(View.VISIBLE);
    }

    /**
     * 安装过程中界面视图
     */
    private void onInstallingView() {
        install_ll_path.setVisibility(View.GONE);
        rsFileView.setVisibility(View.GONE);
        // In AB mode the install panel stays visible with the updating text and no button;
        // otherwise it is hidden as well, so none of the three views is shown.
        if (RsConfiguration.getInstance().isABMode()) {
            install_rl_parent.setVisibility(View.VISIBLE);
        } else {
            install_rl_parent.setVisibility(View.GONE);
        }
        TextView install_tv_packageName = (TextView) findViewById(R.id.install_tv_packageName);
        install_tv_packageName.setText(RsResStringManager
                .getInstance().getString("local_updating"));
        install_button.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.install_button_install) {
            /* 执行本地安装 */
            if (RsUiStage.getInstance().getUIStage() != RsUiStage.RS_UI_STAGE_IDLE) {
                hintDialogShow(RsResStringManager
                        .getInstance().getString("local_updating"));
            } else {
                // Pre-checks run before copying; a non-zero code skips the copy and goes straight
                // to the error message.
                int rc = installVerify();
                if (rc != 0) {
                    onInstallError(rc);
                } else {
                    RsLog.d(TAG, " 展示弹出框 ");
                    // The stage is set before the asynchronous copy so further clicks and back
                    // presses are refused while it runs; CopyTask.onPreExecute sets it again.
                    RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_LOCALINSTALL);
                    mWaitDialog.show();
                    // The copy result decides the next step in CopyTask.onPostExecute.
                    new CopyTask().execute(zipPath);
                }
            }
        } else if (id == R.id.install_tv_back) {
            /* 关闭当前页面 */
            RsLocalUpgradeActivity.this.finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped storage root opens in the file browser.
        String root = paths.get(position);
        onChoosePathEnd(root);
        RsLog.d(TAG, "root directory: " + paths.get(position));
    }

    /**
     * 檢測更新包來源列表結束
     *
     * @param path 路徑
     */
    private void onChoosePathEnd(String path) {
        rsFileView.setPath(path);
        selectFileRootPath = path;
        RsLog.d(TAG, "external SD card path:  " + selectFileRootPath);
        onChooseView();
    }

    /**
     * Returns 0 when all checks pass, else the code of the first failing check in this order:
     * battery 18, free memory 16, free space 17. onInstallError turns these codes into messages.
     */
    private int installVerify() {

        if (!RsResourceManager.getInstance().checkBattery()) {
            return 18;
        }

        if (!RsResourceManager.getInstance().checkFreeMemorySize()) {
            return 16;
        }

        if (!RsResourceManager.getInstance().checkFreeSpace()) {
            return 17;
        }

        return 0;
    }

    //开始安装
    public void onClickInstall() {
        // The stage stays at local install during the install step; in the non-AB path
        // onInstallError, called next, resets it to idle.
        RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_LOCALINSTALL);
        // Without AB support the install runs here with the app files directory and its result
        // code is reported at once; a failure stays on this screen with its message. With AB
        // support it is handed to RsInstallManger. Otherwise the main screen is opened and this
        // one finishes.
        if (!RsDeviceInfoListener.isSupportAbupdate()) {
            // The result goes to onInstallError even when it is 0; that call dismisses the wait
            // dialog, deletes the copied package and returns the stage to idle, and shows no
            // message for 0.
            int rc = RsFirmwareInstall.getInstance().localUpdateFirmware(rootPath, newPath);
            onInstallError(rc);
            RsLog.d(TAG, "onClickInstall  resultCode:  " + rc);
            if (rc != 0) {
                return;
            }
        } else {
            RsInstallManger.getInstance().startInstall(newPath);

        }
        // Reached after a successful non-AB install or after the AB handoff.
        startActivity(new Intent(this, RsMainActivity.class));
        this.finish();
    }

    /**
     * Common exit of each install attempt: it dismisses the wait dialog, deletes the copy at
     * newPath and returns the stage to idle before turning the code into a message.
     */
    public void onInstallError(int resultCode) {
        mWaitDialog.dismiss();
        RsFileUtil.deleteFile(newPath);
        RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
        // In this class codes reach here from installVerify (16 to 18), copyFile (12) and
        // localUpdateFirmware.
        switch (resultCode) {
            case 0:
                break;
            case 16:
            case 17:
                hintDialogShow(RsResStringManager
                        .getInstance().getString("tip_out_of_memory"));
                break;
            case 18:
                // The 30% threshold is formatted into the charging text, which is shown both as a
                // dialog and as a long toast.
                hintDialogShow(String.format(
                        RsResStringManager
                                .getInstance().getString("tip_charging_todo"), "30%"));
                Toast.makeText(this, String.format(
                        RsResStringManager
                                .getInstance().getString("tip_charging_todo"), "30%"), Toast.LENGTH_LONG).show();
                break;
            case 13:
                hintDialogShow(RsResStringManager
                        .getInstance().getString("tip_system_pkg_not_exist"));
                break;
            case 1605:
                hintDialogShow(RsResStringManager
                        .getInstance().getString("tip_not_match"));
                break;
            case 20:
                hintDialogShow(RsResStringManager
                        .getInstance().getString("tip_check_root"));
                break;
            default:
                // Unlisted codes append the number to the failure text, e.g. a copy failure shows
                // the tip_install_failed2 text followed by 12.
                hintDialogShow(RsResStringManager
                        .getInstance().getString("tip_install_failed2") + resultCode);
                Toast.makeText(this, RsResStringManager
                        .getInstance().getString("tip_install_failed2") + resultCode, Toast.LENGTH_LONG).show();
                break;
        }
    }


    @Override
    public void getResult(boolean result, String path) {

        // File-browser callback with the picked package; the screen switches to the install panel
        // showing its name.
        zipPath = path;
        RsLog.d(TAG, "getResult  zipPath: " + zipPath);
        onInstallView();
    }

    @Override
    public void onBackPressed() {
        // Inside the browser, back climbs one directory at a time until the root, where it returns
        // to the storage list.
        if (rsFileView.isShown()) {
            if (rsFileView.isRoot()) {
                firstView();
            } else {
                rsFileView.gotoBack();
            }
        } else {
            // Outside the browser, back is swallowed while a local install runs, so the screen
            // can't be left mid-install.
            if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_LOCALINSTALL) {
                return;
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * 弹出框展示
     *
     * @param tip 提示
     */
    private void hintDialogShow(String tip) {
        // A new dialog is built for each message; its confirm button handler does nothing further.
        RsHintDialog hintDialog = new RsHintDialog(this);
        hintDialog.setReminder(tip);
        hintDialog.setBtn0(RsResStringManager
                .getInstance().getString("confirm"), new RsHintDialog.OnBtnClickListener() {
            @Override
            public void onBtnClick(Button btn) {
            }
        });
        hintDialog.show();
    }

    @Override
    protected void onDestroy() {
        RsLog.d(TAG, "onDestroy");
        // Dismisses the wait dialog so it isn't left attached to the destroyed window.
        mWaitDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Copies oldPath to newPath after deleting any existing target and creating an empty one.
     * Returns 0 on success and 12 when creating or copying throws; it runs on CopyTask's
     * background thread.
     */
    public int copyFile(String oldPath, String newPath) {
        RsLog.i(TAG, "old path:" + oldPath + "  new path:" + newPath);
        File oldFile = new File(oldPath);
        File file = new File(newPath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
                return 12;
            }
        } else {
            try {
                file.delete();
                file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
                return 12;
            }
        }
        if (file.exists()) {
            try {
                RsFileUtil.copyFile(oldFile, file);
            } catch (Exception e) {
                e.printStackTrace();
                return 12;
            }
        }
        return 0;
    }

    /**
     * Offers a reboot after a local install ends: cancel finishes the activity, and confirm
     * broadcasts ACTION_REBOOT with the extras set below. The 30% value is formatted into the
     * suggestion text.
     */
    public void popNeedRebootDialog() {
        mHintDialog = new RsHintDialog(this);
        mHintDialog.setReminder(String.format(
                RsResStringManager.getInstance().getString("tip_ins_sug"), "30%"));

        mHintDialog.setBtn1(RsResStringManager
                .getInstance().getString("cancel"), new RsHintDialog.OnBtnClickListener() {
            @Override
            public void onBtnClick(Button btn) {
                RsLocalUpgradeActivity.this.finish();
            }
        });
        mHintDialog.setBtn0(RsResStringManager
                .getInstance().getString("confirm"), new RsHintDialog.OnBtnClickListener() {
            @Override
            public void onBtnClick(Button btn) {
                Intent intent = new Intent(Intent.ACTION_REBOOT);
                /* nowait */
                intent.putExtra("nowait", 1);
                intent.putExtra("interval", 1);
                intent.putExtra("window", 0);
                RsLocalUpgradeActivity.this.sendBroadcast(intent);
            }
        });
        mHintDialog.show();
    }

    private void initByFlowStage() {
        // Picks the view from the shared stage, so reopening the screen during or after an install
        // shows the matching state.
        int stage = RsUiStage.getInstance().getUIStage();
        RsLog.d(TAG, "initByFlowStage()--> flowStage: " + stage);
        switch (stage) {
            case RsUiStage.RS_UI_STAGE_INSTALL:
            case RsUiStage.RS_UI_STAGE_LOCALINSTALL:
                onInstallingView();
                break;
            case RsUiStage.RS_UI_STAGE_LOCALINSTALLEND:
                onRebootview();
                break;
            // Any other stage, idle included, returns to the storage list and drops a browser or
            // install panel that was on screen.
            default:
                firstView();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        RsLog.d(TAG, "onResume");
        // Reloads the storage roots and redraws the list before restoring the view from the stage,
        // so roots added or removed while paused appear.
        initData();
        ((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
        initByFlowStage();
    }

    public String getUPDownloadPath() {
        // Auto adapter mode uses the auto download path; otherwise the configured storage path is
        // used. Called from the newPath initializer during construction.
        if (RsConfiguration.getInstance().isAutoAdapterMode()) {
            return RsResourceManager.getInstance().getAutoUPDownloadPath();
        } else {
            String path = RsResourceManager.getInstance().getUPStoragePath();
            RsLog.d(TAG, "NewPath: " + path);
            return path;
        }
    }

    class RsAdapter extends BaseAdapter {

        /**
         * Stores the list in the activity's paths field rather than keeping its own reference.
         */
        public RsAdapter(List<String> paths) {
            RsLocalUpgradeActivity.this.paths = paths;
        }

        @Override
        public int getCount() {
            return RsLocalUpgradeActivity.this.paths.size();
        }

        @Override
        public Object getItem(int position) {

            return RsLocalUpgradeActivity.this.paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and get the file icon then; recycled rows only get their text
            // updated.
            if (convertView == null) {
                convertView = View.inflate(RsLocalUpgradeActivity.this, R.layout.item_filebrowser, null);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.imgFilebrowser);
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.file));
            }
            TextView textView = (TextView) convertView.findViewById(R.id.txtItemFilebrowser);
            String name = paths.get(position);
            // Shows the last path segment, e.g. /mnt/usb shows usb.
            String str = name.substring(name.lastIndexOf("/") + 1);
            textView.setText(str);

            return convertView;
        }
    }

    /**
     * Copies the chosen package to newPath off the UI thread; the result returns on the UI thread
     * to start the install or show the error.
     */
    class CopyTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {
            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_LOCALINSTALL);
        }

        @Override
        protected Integer doInBackground(String... strings) {
            // strings[0] is zipPath from onClick; the destination is always newPath.
            return copyFile(strings[0], newPath);
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result.intValue() == 0) {
                onClickInstall();
            } else {
                onInstallError(result.intValue());
            }
        }
    }
}
