package com.talribex.udid;

import android.content.Context;
import android.provider.Settings;

import java.io.File;

public class UtdidProvider {
    private static final String CONFIG_DIR = (".UTSystemConfig" + File.separator + "Global");
    private Context context = null;
    private ConfigStore store = null;

    public UtdidProvider(Context context) {
        this.context = context;
        // The store file resolves to .UTSystemConfig/Global/Jordan2.xml under external storage,
        // with preferences named "Jordan2".
        this.store = new ConfigStore(this, context, CONFIG_DIR, "Jordan2");
    }

    public String getValue() {
        if (this.store == null) {
            return null;
        }
        // A valid id in system settings takes precedence. Otherwise the store's "UTDID" entry is
        // returned, possibly "", and the caller validates it.
        String value = Settings.System.getString(this.context.getContentResolver(), "mqBRboGZkQPcAkyk");
        if (!Udid.isValidUDID(value)) {
            value = this.store.getString("UTDID");
        }
        return value;
    }
}
