/*
 * Looks up a string resource by name. ResUtils resolves the name to an ID of type string in the
 * application context, and that context returns the text; the single instance is created on first
 * use.
 */
package com.quatelix.ota.ui.main;

import com.quatelix.ota.ui.utils.ResUtils;

public class RsResStringManager {
    private static RsResStringManager instance;

    private RsResStringManager() {

    }
    
    public static RsResStringManager getInstance() {
        if (instance == null) {
            instance = new RsResStringManager();
        }
        return instance;
    }

    /**
     *  get string resource by name
     */
    public String getString(String resName) {
        int resid = ResUtils.getResID(RsApplication.getAppContext(), "string", resName);
        return RsApplication.getAppContext().getString(resid);
    }

}
