/*
 * Keeps named Android Handlers in one process-wide map, so code without a reference to a component
 * can post message codes to it by name. Owners add and remove their handlers; the send helpers
 * look one up at call time and drop the message silently when that name is not registered.
 */
package com.quatelix.ota.ui.main;

import android.os.Handler;
import android.os.Message;

import com.quatelix.ota.util.RsLog;

import java.util.HashMap;

/**
 * @description: global handler management class
 */

public class RsHandlerManager {

    private static final String TAG = "RsHandlerManager";
    public static final String HANDLER_UI = "handlerUi";
    public static final String HANDLER_MAIN = "handlerMain";
    public static final String HANDLER_WINDOW = "handlerWindow";

    /**
     * Created lazily; getInstance is synchronized so concurrent first calls still get a single
     * instance.
     */
    private static RsHandlerManager uniqueInstance;
    //Map<handler_name,handler>
    private HashMap<String, Handler> handlerMap = new HashMap<String, Handler>();

    private RsHandlerManager() {
    }

    public synchronized static RsHandlerManager getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new RsHandlerManager();
        }
        return uniqueInstance;
    }

    /**
     * add handler
     */
    public void addHandler(String handlerName, Handler handler) {
        RsLog.d(TAG, "addHandler : " + handlerName);
        // put replaces any handler already stored under the same name.
        handlerMap.put(handlerName, handler);
    }

    /**
     * call acquired handler
     */
    public Handler getHandler(String handlerName) {
        // Returns null for a name that was never added or has been removed.
        return handlerMap.get(handlerName);
    }

    /**
     * remove handler
     */
    public void removeHandler(String handlerName) {
        RsLog.d(TAG, "removeHandler : " + handlerName);
        handlerMap.remove(handlerName);
    }

    /**
     * remove all handlers
     */
    public void removeAllHandlers() {
        handlerMap.clear();
    }

    /**
     * send message to ui handler
     */
    public void sendUiHandler(int MSG) {
        // The lookup happens on every call, so a replaced or removed handler takes effect
        // immediately.
        Handler handler = RsHandlerManager.getInstance().getHandler(RsHandlerManager.HANDLER_UI);
        if (handler != null) {
            handler.sendEmptyMessage(MSG);
        }
    }

    /**
     * sending a message to the main handler
     */
    public void sendMainHandler(int MSG) {
        Handler handler = RsHandlerManager.getInstance().getHandler(RsHandlerManager.HANDLER_MAIN);
        if (handler != null) {
            handler.sendEmptyMessage(MSG);
        }
    }

    public void sendMainHandler(int MSG, long delayTime) {
        Handler handler = RsHandlerManager.getInstance().getHandler(RsHandlerManager.HANDLER_MAIN);
        if (handler != null) {
            // The Message is built by hand so it can be queued with a delay; delayTime is in
            // milliseconds.
            Message msg = new Message();
            msg.what = MSG;
            handler.sendMessageDelayed(msg, delayTime);
        }
    }
}
