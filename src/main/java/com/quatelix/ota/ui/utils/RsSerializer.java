/*
 * Converts objects to and from bytes with standard Java object streams and catches every
 * exception, so callers only ever see null for a failure.
 */
package com.quatelix.ota.ui.utils;

import com.quatelix.ota.util.RsLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization to and from byte arrays. Both methods return null on failure.
 */
public class RsSerializer {
    private static final String TAG = "RsSerializer";

    public static byte[] toByteArray(Object obj) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            // obj and everything it references must be Serializable; otherwise writeObject throws
            // and the method returns null.
            oos.writeObject(obj);
            oos.close();
            return bos.toByteArray();
        } catch (Exception e) {
            RsLog.e(TAG, "toByteArray: " + e);
            return null;
        }
    }

    public static Object toObject(byte[] bytes) {
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
            // A null result is ambiguous, because it comes both from a failure and from bytes that
            // encode a null object.
            Object obj = ois.readObject();
            ois.close();
            return obj;
        } catch (Exception e) {
            RsLog.e(TAG, "toObject: " + e);
            return null;
        }
    }
}
