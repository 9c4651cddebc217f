/*
 * Reports device identity to the update engine: device id, carrier, firmware version,
 * manufacturer, model, OS release and build time, mostly read from system properties. A single
 * lazily created instance is shared through getInstance. While the public static TEST flag is
 * true, which is its initial value, the id, firmware version, manufacturer and model methods
 * return fixed strings. When TEST is false, those last three follow one lookup chain: a vendor
 * property, which may name another property, then a configured custom property name, then a
 * standard Android build property.
 */
package com.quatelix.ota.ui.ipml;

import android.text.TextUtils;

import com.quatelix.ota.callback.IDeviceInfoCallback;
import com.quatelix.ota.ui.custom.base.RsDeviceInfo;
import com.quatelix.ota.ui.main.RsConfiguration;
import com.quatelix.ota.ui.main.RsUserData;
import com.quatelix.ota.util.RsLog;
import com.quatelix.ota.ui.utils.RsSystemProperties;

public class RsDeviceInfoListener implements IDeviceInfoCallback {

    private static final String TAG = "RsDeviceInfoListener";
    private static final String UNKOWN = "UNKOWN";
    private static final String SYSTEM_PROP_VERSION = "ro.redstone.version";
    private static final String SYSTEM_PROP_BRAND = "ro.redstone.brand";
    private static final String SYSTEM_PROP_MODEL = "ro.redstone.model";

    private static final String DEFAULT_SWVERSION = "ro.build.display.id";
    private static final String DEFAULT_MODEL = "ro.product.model";
    private static final String DEFAULT_BRAND = "ro.product.brand";

    private static RsDeviceInfoListener INSTANCE = null;

    /**
     * True as initialized, so the fixed test values are returned until some code sets this to
     * false.
     */
    public static boolean TEST = true;

    /**
     * Created on first call with no locking.
     */
    public static RsDeviceInfoListener getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RsDeviceInfoListener();
        }
        return INSTANCE;
    }

    /**
     * Only the exact string "true" counts; a missing property falls back to "false".
     */
    public static boolean isSupportAbupdate(){
        String prop = RsSystemProperties.get("ro.build.ab_update","false");
        return "true".equals(prop);
    }

    @Override
    public String getDeviceId() {
        if (TEST) {
            return "SN:" + "TEST0000001";
        }
        return RsDeviceInfo.getInstance().getDeviceId();
    }

    @Override
    public String getSystemReleaseVersion() {
        return RsSystemProperties.get("ro.build.version.release", UNKOWN);
    }

    @Override
    public String getCarrier() {
        return RsDeviceInfo.getInstance().getProvidersName();
    }

    @Override
    public String getFirmwareVersion() {
        if (TEST) {
            return "RedEx_V1.0";
        }
        // The vendor property is used only when it is set and is not the literal "none".
        String version = RsSystemProperties.get(SYSTEM_PROP_VERSION, UNKOWN);
        if (!version.equals(UNKOWN) && !version.equals("none")) {
            // With property transfer off, the vendor value is returned directly. With it on, the
            // value is treated as the name of a second property, so a vendor value of "ro.x.ver"
            // makes the method return the value of ro.x.ver.
            if (!RsConfiguration.getInstance().isTransfer_Prop()) {
                return version;
            }
            // The property holds the name of another property to read
            String version2 = RsSystemProperties.get(version, UNKOWN);
            // If the named second property is unset, the lookup falls through to the custom or
            // default property below instead of returning the sentinel.
            if (!version2.equals(UNKOWN)) {
                return version2;
            }
        }
        // The configuration can supply a custom property name; when it is empty,
        // ro.build.display.id is read instead. The result can still be the sentinel "UNKOWN".
        String fwversion = RsConfiguration.getInstance().getCustomVersion();
        if (TextUtils.isEmpty(fwversion)) {
            fwversion = DEFAULT_SWVERSION;
        }
        RsLog.d(TAG, "firmware version property = " + fwversion);

        return RsSystemProperties.get(fwversion, UNKOWN);
    }

    @Override
    public String getManufacturer() {
        if (TEST) {
            return "OTABRAND";
        }
        String brand = RsSystemProperties.get(SYSTEM_PROP_BRAND, UNKOWN);
        // Uses the same three-step chain as getFirmwareVersion: vendor property, optional
        // indirection, then the custom or default property.
        if (!brand.equals(UNKOWN) && !brand.equals("none")) {
            if (!RsConfiguration.getInstance().isTransfer_Prop()) {
                return brand;
            }
            String manufacturer2 = RsSystemProperties.get(brand, UNKOWN);
            if (!manufacturer2.equals(UNKOWN)) {
                return manufacturer2;
            }
        }

        // If no custom brand property name is configured, ro.product.brand is used.
        String brandStr = RsConfiguration.getInstance().getCustomBrand();
        if (TextUtils.isEmpty(brandStr)) {
            brandStr = DEFAULT_BRAND;
        }
        RsLog.d(TAG, "brand property = " + brandStr);
        return RsSystemProperties.get(brandStr, UNKOWN);

    }

    @Override
    public String getModel() {
        if (TEST) {
            return "OTAMODEL";
        }
        // Uses the same three-step chain as getFirmwareVersion, ending at ro.product.model.
        String model = RsSystemProperties.get(SYSTEM_PROP_MODEL, UNKOWN);
        if (!model.equals(UNKOWN) && !model.equals("none")) {
            if (!RsConfiguration.getInstance().isTransfer_Prop()) {
                return model;
            }
            String model2 = RsSystemProperties.get(model, UNKOWN);
            if (!model2.equals(UNKOWN)) {
                return model2;
            }
        }

        String modelStr = RsConfiguration.getInstance().getCustomModel();
        if (TextUtils.isEmpty(modelStr)) {
            modelStr = DEFAULT_MODEL;
        }
        RsLog.d(TAG, "model property = " + modelStr);
        return RsSystemProperties.get(modelStr, UNKOWN);
    }

    @Override
    public String getBuildTime() {
        // Returns the build timestamp property as a string; checkUpdateResult joins it onto the
        // version when comparing versions.
        return RsSystemProperties.get("ro.build.date.utc", UNKOWN);
    }

    @Override
    public String getTargetVersion() {
        // The target version is whatever RsUserData has stored.
        return RsUserData.getInstance().getTargetVersion();
    }

}
