/*
 * Settings screen for over-the-air updates: it shows device and app details, lets the user pick an
 * automatic check cycle, toggle automatic download and set a target version, opens local upgrade,
 * and copies recovery logs to external storage. initView wires every row to onClick and fills
 * labels from RsResStringManager. refresh then draws the current values from RsUserData, and
 * initCycleDialog builds the cycle picker once. Cycle and auto-download changes are written to
 * RsUserData, and a new RsConfigListener is then passed to RsOtaAgent. Log copying runs on a
 * worker thread and reports through handler, which closes the wait dialog and shows a toast.
 */
package com.quatelix.ota.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvanex.systemUpdate.R;
import com.quatelix.ota.main.RsOtaAgent;
import com.quatelix.ota.ui.ipml.RsConfigListener;
import com.quatelix.ota.ui.ipml.RsDeviceInfoListener;
import com.quatelix.ota.ui.main.RsApplication;
import com.quatelix.ota.ui.main.RsConfiguration;
import com.quatelix.ota.ui.main.RsResStringManager;
import com.quatelix.ota.ui.main.RsUserData;
import com.quatelix.ota.ui.utils.RsFileUtil;
import com.quatelix.ota.util.RsLog;
import com.quatelix.ota.ui.utils.RsPermissionUtil;
import com.quatelix.ota.ui.widget.RsHintDialog;
import com.quatelix.ota.ui.widget.RsWaitDialog;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class RsSettingActivity extends RsBaseActivity implements View.OnClickListener{
    private static final String TAG = "RsSettingActivity";

    private LinearLayout mSelectCycle, mAutoDownload, loaclUpdate, copyLog;
    private ImageView mAutoFlag;
    private TextView mCycleHint, mDeviceBrand, mDeviceModel, mDeviceNumber, mVersionNumber;
    private LinearLayout mBack;
    /**
     * Built once in initCycleDialog, so the show() call in onClick relies on initView having run
     * first.
     */
    private AlertDialog mCycleDialog = null;

    private Context mContext;
    /**
     * Cycle values from RsConfiguration; CycleAdapter and the item click handler both index into
     * this list by row position.
     */
    private List<Integer> mOptions;
    private EditText targetEdit;
    private Button targetSet;
    /**
     * Created lazily on the first confirmed copy and reused afterwards; both handler and onStop
     * dismiss it.
     */
    private RsWaitDialog rsWaitDialog;
    private RsHintDialog hintDialog;
    /**
     * Message 0 means the copy succeeded and any other value means it failed. rsWaitDialog needs
     * no null check here because messages are only sent from the thread started after the dialog
     * was created and shown.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            rsWaitDialog.dismiss();
            if (msg.what == 0) {
                showToast(RsResStringManager.getInstance().getString("log_copy_success"));
            } else {
                showToast(RsResStringManager.getInstance().getString("log_copy_failed"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RsLog.d(TAG, "onCreate");
        setContentView(R.layout.activity_setting);
        this.mContext = this;
        // initData must run before initView, because the adapter built in initCycleDialog reads
        // mOptions for its row count.
        initData();
        initView();
    }

    private void initData() {
        mOptions = RsConfiguration.getInstance().getAutoCycleOptions();
    }

    public void initView() {
        mBack  = (LinearLayout) findViewById(R.id.ll_main_setting_back);
        mBack.setOnClickListener(this);
        mSelectCycle = (LinearLayout) findViewById(R.id.linearLayout_check_cycle);
        mSelectCycle.setOnClickListener(this);
        loaclUpdate = (LinearLayout) findViewById(R.id.setting_ll_loacl_update);
        if (!RsConfiguration.getInstance().isHaveLocalUpdate()) {
            loaclUpdate.setVisibility(View.GONE);
        }
        loaclUpdate.setOnClickListener(this);
        copyLog = (LinearLayout) findViewById(R.id.setting_ll_copy_log);
        copyLog.setOnClickListener(this);
        if (!RsConfiguration.getInstance().isCopyLogVisible()) {
            copyLog.setVisibility(View.GONE);
        }
        mCycleHint = (TextView) findViewById(R.id.textView_cycle_hint);
        mAutoDownload = (LinearLayout) findViewById(R.id.linearLayout_download_auto);
        mAutoDownload.setOnClickListener(this);
        mAutoFlag = (ImageView) findViewById(R.id.imageView_auto_download);
        mDeviceBrand = (TextView) findViewById(R.id.textView_device_brand_hint);
        mDeviceBrand.setText(RsDeviceInfoListener.getInstance().getManufacturer());
        mDeviceModel = (TextView) findViewById(R.id.textView_device_model_hint);
        mDeviceModel.setText(RsDeviceInfoListener.getInstance().getModel());
        mDeviceNumber = (TextView) findViewById(R.id.textView_device_number_hint);
        mDeviceNumber.setText(RsDeviceInfoListener.getInstance().getDeviceId());
        mVersionNumber = (TextView) findViewById(R.id.app_version_number);
        mVersionNumber.setText(getVersion());
        targetEdit = (EditText) findViewById(R.id.et_target_version);
        String version = RsUserData.getInstance().getTargetVersion();
        // The hint shows a fixed label followed by the stored target version, and the field's text
        // is left empty.
        targetEdit.setHint(new StringBuffer("目标版本：" + version));
        targetSet = (Button) findViewById(R.id.bt_target_version);
        targetSet.setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_main_title)).setText(RsResStringManager.getInstance().getString("app_name"));
        ((TextView) findViewById(R.id.tv_setting_cycle)).setText(RsResStringManager.getInstance().getString("setting_cycle"));
        ((TextView) findViewById(R.id.tv_setting_cycle_prompt)).setText(RsResStringManager.getInstance().getString("setting_cycle_prompt"));
        ((TextView) findViewById(R.id.tv_setting_download)).setText(RsResStringManager.getInstance().getString("setting_download"));
        ((TextView) findViewById(R.id.tv_setting_download_prompt)).setText(RsResStringManager.getInstance().getString("setting_download_prompt"));
        ((TextView) findViewById(R.id.tv_setting_device_brand)).setText(RsResStringManager.getInstance().getString("setting_device_brand"));
        ((TextView) findViewById(R.id.tv_setting_device_model)).setText(RsResStringManager.getInstance().getString("setting_device_model"));
        ((TextView) findViewById(R.id.tv_setting_device_number)).setText(RsResStringManager.getInstance().getString("setting_device_number"));
        ((TextView) findViewById(R.id.tv_local_update)).setText(RsResStringManager.getInstance().getString("local_update"));
        ((TextView) findViewById(R.id.tv_copy_log)).setText(RsResStringManager.getInstance().getString("copy_log"));
        // refresh needs mAutoFlag and mCycleHint, so it has to follow the lookups above.
        refresh();
        initCycleDialog();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_main_setting_back:
                onBackPressed();
                break;
            case R.id.linearLayout_check_cycle:
                mCycleDialog.show();
                break;
            case R.id.linearLayout_download_auto:
                // Flips the stored flag. Then, as with a cycle change, a fresh RsConfigListener is
                // handed to RsOtaAgent and the checkbox image is redrawn.
                if(RsUserData.getInstance().getAutoDownload()) {
                    RsUserData.getInstance().setAutoDownload(false);
                } else {
                    RsUserData.getInstance().setAutoDownload(true);
                }
                RsOtaAgent.getInstance().setUpdateStrategy(new RsConfigListener());
                refresh();
                break;
            case R.id.setting_ll_loacl_update:
                gotoInstallActivity();
                break;
            case R.id.bt_target_version:
                // The text is stored exactly as typed and is not checked, so an empty field stores
                // an empty target version.
                String version = targetEdit.getText().toString();
                RsUserData.getInstance().setTargetVersion(version);
                targetEdit.setHint(new StringBuffer("目标版本：" + version));
                break;
            case R.id.setting_ll_copy_log:
                copyLog();
                break;
            default:;
        }
    }

    private void copyLog() {
        hintDialog = new RsHintDialog(mContext);
        // This is the same folder copyRecoveryLog writes to, inserted into the copy_directory
        // prompt so the user sees the destination before confirming.
        String path = Environment.getExternalStorageDirectory() + "/RsOTALog/";
        hintDialog.setReminder(String.format(RsResStringManager.getInstance().getString("copy_directory"), path));
        hintDialog.setBtn0(RsResStringManager.getInstance().getString("cancel"), null);
        hintDialog.setBtn1(RsResStringManager.getInstance().getString("confirm"), new RsHintDialog.OnBtnClickListener() {
            @Override
            public void onBtnClick(Button btn) {
                if (rsWaitDialog == null) {
                    rsWaitDialog = new RsWaitDialog(RsSettingActivity.this.mContext);
                    rsWaitDialog.setMessage(RsResStringManager.getInstance().getString("copying"));
                }
                rsWaitDialog.show();
                // The copy touches files, so it runs off the UI thread; its boolean result comes
                // back to handler as message 0 or 1.
                new Thread() {
                    public void run() {
                        if (RsSettingActivity.this.copyRecoveryLog()) {
                            handler.sendEmptyMessage(0);
                        } else {
                            handler.sendEmptyMessage(1);
                        }
                    }
                }.start();
            }
        });
        hintDialog.show();
    }

    private void gotoInstallActivity(){
        Intent intent = new Intent(this, RsLocalUpgradeActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so leaving the local upgrade screen
        // does not return here.
        finish();
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity, and RsMainActivity is then started explicitly, so back
        // from settings lands on the main screen.
        super.onBackPressed();
        Intent intent = new Intent(this,RsMainActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onStop() {
        RsLog.d(TAG, "onStop");
        // Dialogs are closed when the screen is hidden. A copy still running keeps going, and
        // handler dismisses the wait dialog again when it ends.
        if (rsWaitDialog != null) {
            rsWaitDialog.dismiss();
        }
        if (hintDialog != null) {
            hintDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        RsLog.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        RsLog.d(TAG, "onDestroy");
        super.onDestroy();
    }

    private void refresh() {
        // set auto download
        if(RsUserData.getInstance().getAutoDownload()) {
            mAutoFlag.setImageResource(R.drawable.square_btn_press);
        } else {
            mAutoFlag.setImageResource(R.drawable.square_btn_normal);
        }

        // set cycle
        int cycle = RsUserData.getInstance().getAutoCycle();
        // The hint uses the same formatting as the picker rows, so both show the same wording for
        // a given cycle value.
        setCycleView(mCycleHint, cycle);
    }

    private void setCycleView(TextView view,int cycle) {
        // For example, 3 gives "3" plus setting_cycle_unit, 1 gives "1" plus the singular
        // setting_cycle_unit_one, and -6 gives "6" plus setting_cycle_hour.
        if(cycle == 0){ // never
            view.setText(RsResStringManager.getInstance().getString("setting_cycle_never"));
        } else if (cycle == 1) {
            view.setText(cycle + RsResStringManager.getInstance().getString("setting_cycle_unit_one"));
        } else if (cycle > 1) {
            view.setText(cycle + RsResStringManager.getInstance().getString("setting_cycle_unit"));
        } else if (cycle < 0) { // hour
            view.setText(Math.abs(cycle) + RsResStringManager.getInstance().getString("setting_cycle_hour"));
        }
    }

    private void initCycleDialog() {
        final CycleAdapter adapter = new CycleAdapter();
        ListView listView = new ListView(this);
        listView.setSelector(R.drawable.selector_button_def);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int positon, long id) {
                // This redraws the rows right away. The choice itself is applied by the runnable
                // below, about 100 ms later.
                adapter.notifyDataSetChanged();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCycleDialog.dismiss();
                        // Picking the value already stored just closes the dialog and leaves the
                        // current schedule as it is.
                        if (RsUserData.getInstance().getAutoCycle() == mOptions.get(positon)) {
                            return;
                        }
                        // The existing schedule is cancelled before the new cycle is stored.
                        // autoUpdate is restarted only for a non-zero cycle, so choosing 0 leaves
                        // nothing scheduled.
                        RsOtaAgent.getInstance().cancelAutoUpdate(RsApplication.getAppContext());
                        RsUserData.getInstance().setAutoCycle(mOptions.get(positon));
                        RsOtaAgent.getInstance().setUpdateStrategy(new RsConfigListener());
                        if(mOptions.get(positon) != 0){
                            RsOtaAgent.getInstance().autoUpdate(RsApplication.getAppContext());
                        }
                        RsLog.d(TAG, "checkCycle: " + mOptions.get(positon));
                    }
                }, 100);
            }
        });
        mCycleDialog = new AlertDialog.Builder(this).create();
        mCycleDialog.setView(listView);
        // Every dismissal, whether from a pick or from backing out, calls refresh so mCycleHint
        // matches the stored cycle.
        mCycleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                refresh();
            }
        });
    }

    /**
     * Supplies one row per mOptions entry. getItem and getItemId return placeholders, because the
     * click handler works from the position alone.
     */
    private class CycleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mOptions.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused as is. Both the flag image and the text are rewritten on
            // every call, so a reused row never keeps another entry's state.
            if(view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.item_select_cycle, null);
            }

            ImageView setFlag = (ImageView) view.findViewById(R.id.iv_setting_flag);
            TextView setCycle = (TextView) view.findViewById(R.id.tv_setting_cycle);
            if (mOptions.get(position) == RsUserData.getInstance().getAutoCycle()){
                setFlag.setImageResource(R.drawable.choice_btn_press);
            } else {
                setFlag.setImageResource(R.drawable.choice_btn_normal);
            }
            setCycleView(setCycle, mOptions.get(position));
            return view;
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true only when the permission change succeeds and copyDirectory throws no
     * IOException. It runs on the worker thread started in copyLog.
     */
    private boolean copyRecoveryLog() {
        // The copy only reads; only the owner may write where recovery takes its commands.
        if (!RsPermissionUtil.chmodDir(755, "/cache/recovery")) {
            RsLog.d(TAG, "Modify permissions failure!!!");
            return false;
        }
        String path = Environment.getExternalStorageDirectory() + "/RsOTALog/";
        File f = new File(path);
        // Creates the destination folder when it does not yet exist, before the recovery directory
        // is copied into it.
        if (!f.exists()) {
            f.mkdir();
        }
        if (TextUtils.isEmpty("/cache/recovery") || TextUtils.isEmpty(path)) {
            return false;
        }
        try {
            RsFileUtil.copyDirectory("/cache/recovery", path);
            return true;
        } catch (IOException e) {
            // An IOException is logged and reported as false, which handler turns into the
            // log_copy_failed toast.
            RsLog.d(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Reads this package's versionName for the version label. Any exception yields an empty
     * string, which leaves the label blank.
     */
    public String getVersion(){
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
