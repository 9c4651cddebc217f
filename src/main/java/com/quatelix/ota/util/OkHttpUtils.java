/*
 * Sends JSON bodies by POST on one static OkHttpClient and relays OkHttp's asynchronous callbacks
 * to the caller's Callback. Every call is recorded in a shared list when it is enqueued and
 * removed when it finishes, so CancelPost can cancel whatever is still running. The list is locked
 * because OkHttp runs callbacks on its own threads.
 */
package com.quatelix.ota.util;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Async JSON POSTs on one shared OkHttpClient. The calls in flight are remembered so that
 * CancelPost can cancel them.
 */
public class OkHttpUtils {

    private static final String TAG = "OkHttpUtils";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final OkHttpClient mClient = new OkHttpClient();

    private static final List<Call> mCalls = new ArrayList<>();

    /**
     * Posts json to url and calls callback on an OkHttp thread. An IOException thrown by
     * callback.onResponse (for example a cancel while the body is read) goes to callback.onFailure,
     * so every request ends in exactly one callback.
     */
    public static void RequestPost(Context context, String url, String json, final Callback callback) {
        RsLog.d(TAG, "post to " + url);
        // A null json is sent as an empty body with the JSON media type.
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(json == null ? "" : json, JSON))
                .build();
        Call call = mClient.newCall(request);
        synchronized (mCalls) {
            mCalls.add(call);
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                remove(call);
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    callback.onResponse(call, response);
                } catch (IOException e) {
                    callback.onFailure(call, e);
                } finally {
                    // The finally block also runs when the caller throws a runtime exception, so
                    // the call is always removed and the response closed. The caller must
                    // therefore not keep the response for reading later.
                    remove(call);
                    response.close();
                }
            }
        });
    }

    /**
     * Cancels every remembered call in flight; their callbacks then get onFailure.
     */
    public static void CancelPost() {
        synchronized (mCalls) {
            for (Call call : mCalls) {
                call.cancel();
            }
            // Clearing here does no harm to the onFailure callbacks that follow, because their
            // remove simply finds nothing.
            mCalls.clear();
        }
    }

    private static void remove(Call call) {
        synchronized (mCalls) {
            mCalls.remove(call);
        }
    }
}
