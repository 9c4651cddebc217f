package com.talribex.udid;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps one id per device in two copies, app preferences and a checksummed file on shared external
 * storage, and rewrites whichever copy is missing or disagrees.
 */
public class Udid {
    /**
     * Any character outside the Base64 alphabet marks a stored id as invalid.
     */
    private static Pattern invalidCharPattern = Pattern.compile("[^0-9a-zA-Z=/+]+");
    private static final Object lock = new Object();
    private static UtdidProvider provider = null;

    private static String readPrefsUdid(Context context) {
        return context.getSharedPreferences("com_talribex_udid", Context.MODE_PRIVATE).getString("udid", null);
    }

    private static String hmacSha1(byte[] value) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA1");
        SecretKeySpec secret = new SecretKeySpec("HMAC_KEY_PLACEHOLDER".getBytes(), mac.getAlgorithm());
        mac.init(secret);
        // With NO_WRAP the 20-byte digest becomes 28 characters with no line break.
        return Base64.encodeToString(mac.doFinal(value), Base64.NO_WRAP);
    }

    private static void savePrefsUdid(Context context, String udid) {
        context.getSharedPreferences("com_talribex_udid", Context.MODE_PRIVATE).edit().putString("udid", udid).commit();
    }

    private static String readFileUdid(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                FileReader frd = new FileReader(getUdidFilePath(context));
                BufferedReader brd = new BufferedReader(frd);
                String line = brd.readLine();
                brd.close();
                frd.close();
                if (!StringUtils.isEmpty(line)) {
                    // The first 32 characters are the checksum written by writeFileUdid and the
                    // rest is the id. A line shorter than that throws, reaches the catch-all and
                    // gives null. The id's format is not checked here; getUdid does that.
                    String md5FromFile = line.substring(0, 32);
                    String content = line.substring(32);
                    String expectedMd5 = Md5Util.getMD5String(content);
                    if (!(md5FromFile == null || expectedMd5 == null || !md5FromFile.equals(expectedMd5))) {
                        return content;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (Exception e) {
            }
        }
        return null;
    }

    private static void writeFileUdid(Context context, String udid) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                FileWriter fw = new FileWriter(getUdidFilePath(context));
                String checksum = Md5Util.getMD5String(udid);
                BufferedWriter bw = new BufferedWriter(fw);
                // No newline is written after the id.
                bw.write(checksum + udid);
                fw.flush();
                bw.close();
                fw.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
    }

    private static String getUdidFilePath(Context context) {
        File utdidDir = Environment.getExternalStoragePublicDirectory(".GlobeUdidData");
        if (!utdidDir.exists() || !utdidDir.isDirectory()) {
            // The directory is created here so the FileWriter in writeFileUdid can open the file.
            utdidDir.mkdirs();
        }
        return utdidDir.getAbsolutePath() + File.separator + "Udid";
    }

    // Layout: time, random, two marker bytes, device hash, hash of the HMAC over the preceding bytes
    private static final String generateUdid(Context context) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Seconds since the epoch, truncated to int.
        int time = (int) (System.currentTimeMillis() / 1000L);
        int random = new Random().nextInt();
        byte[] byteTime = ByteConverter.getBytes(time);
        byte[] byteRandom = ByteConverter.getBytes(random);
        out.write(byteTime, 0, 4);
        out.write(byteRandom, 0, 4);
        out.write(1);
        out.write(0);
        String phoneId;
        try {
            phoneId = readDeviceId(context);
        } catch (Exception e) {
            e.printStackTrace();
            phoneId = null;
        }
        if (StringUtils.isEmpty(phoneId)) {
            // Without a device id, a random number keeps this 4-byte slot filled so the total
            // length stays fixed.
            phoneId = "" + new Random().nextInt();
        }
        out.write(ByteConverter.getBytes(StringUtils.hashCode(phoneId)), 0, 4);
        try {
            // The checksum covers the 14 bytes written so far. With these 4 the total is 18 bytes,
            // which NO_WRAP Base64 turns into exactly the 24 characters isValidUDID requires.
            out.write(ByteConverter.getBytes(StringUtils.hashCode(hmacSha1(out.toByteArray()))));
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    private static String readDeviceId(Context context) {
        // getDeviceId can throw without phone permission; generateUdid catches that.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    public static String getUdid(Context context) {
        synchronized (lock) {
            String prefsUdid = readPrefsUdid(context);
            String fileUdid = readFileUdid(context);
            String udid;
            // provider is static, so this lookup runs at most once per process. If its value is
            // invalid, the table below decides instead.
            if (StringUtils.isEmpty(prefsUdid) && StringUtils.isEmpty(fileUdid) && provider == null) {
                provider = new UtdidProvider(context);
                udid = provider.getValue();
                if (isValidUDID(udid)) {
                    savePrefsUdid(context, udid);
                    writeFileUdid(context, udid);
                    return udid;
                }
            }
            boolean savePrefs;
            boolean saveFile;
            // When both copies are valid but differ, the file copy wins. The chosen value is then
            // written to whichever store lacked it or disagreed.
            if (StringUtils.isEmpty(prefsUdid)) {
                if (StringUtils.isEmpty(fileUdid) || !isValidUDID(fileUdid)) {
                    udid = generateUdid(context);
                    savePrefs = true;
                    saveFile = true;
                } else {
                    udid = fileUdid;
                    savePrefs = true;
                    saveFile = false;
                }
            } else if (StringUtils.isEmpty(fileUdid)) {
                if (isValidUDID(prefsUdid)) {
                    udid = prefsUdid;
                    savePrefs = false;
                    saveFile = true;
                } else {
                    udid = generateUdid(context);
                    savePrefs = true;
                    saveFile = true;
                }
            } else if (prefsUdid.equals(fileUdid)) {
                if (isValidUDID(prefsUdid)) {
                    udid = prefsUdid;
                    savePrefs = false;
                    saveFile = false;
                } else {
                    udid = generateUdid(context);
                    savePrefs = true;
                    saveFile = true;
                }
            } else if (isValidUDID(fileUdid)) {
                udid = fileUdid;
                savePrefs = true;
                saveFile = false;
            } else if (isValidUDID(prefsUdid)) {
                udid = prefsUdid;
                savePrefs = false;
                saveFile = true;
            } else {
                udid = generateUdid(context);
                savePrefs = true;
                saveFile = true;
            }
            if (savePrefs) {
                savePrefsUdid(context, udid);
            }
            if (saveFile) {
                writeFileUdid(context, udid);
            }
            return udid;
        }
    }

    public static boolean isValidUDID(String utdid) {
        if (utdid == null) {
            return false;
        }
        // One trailing newline is stripped before the length check.
        if (utdid.endsWith("\n")) {
            utdid = utdid.substring(0, utdid.length() - 1);
        }
        if (24 == utdid.length() && !invalidCharPattern.matcher(utdid).find()) {
            return true;
        }
        return false;
    }
}
