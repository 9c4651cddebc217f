/*
 * Checks an update package before install in two independent ways. verifyPackageLegal has
 * RecoverySystem check the package signature against the device's OTA certificate zip.
 * verifyPackageSha1 reads the package's updater-script and pulls each apply_patch_check call out
 * of it with ApplyCheckFuntion. It then hashes each named device file with getFileSha1 and
 * byte2HexStr and compares the result with the patch's source and target hashes. Paths that match
 * neither hash go to a timestamped file written by writeCheckLogToSdcard.
 */
package com.quatelix.ota.ui.custom.base;

import android.os.RecoverySystem;

import com.quatelix.ota.util.RsLog;
import com.quatelix.ota.ui.utils.RsSystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RsFirmwareVerify {
    private static final String TAG = "RsFirmwareVerify";
    private static final String CERTS_ZIP = "/system/etc/security/otacerts.zip";
    private static final boolean VERIFY_PKG_LEGAL = true;
    private static RsFirmwareVerify INSTANCE = null;
    private static final String FUMO_PKG_SCRIPT_PATH = "META-INF/com/google/android/updater-script";

    public static RsFirmwareVerify getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RsFirmwareVerify();
        }
        return INSTANCE;
    }

    /**
     * Debug mode is on when the "rs.mode.debug" system property is non-zero.
     */
    public boolean isDebugMode() {
        return RsSystemProperties.getInt("rs.mode.debug", 0) != 0;
    }

    /**
     * Returns 0 when the package passes or debug mode is on. Returns 13 when either the package or
     * the certificate zip does not exist, and 1605 when RecoverySystem.verifyPackage throws
     * because the signature does not check out or the file cannot be read.
     */
    public int verifyPackageLegal(String filePath) {
        RsLog.d(TAG, "verifyPackageLegal()");
        if (isDebugMode()) {
            return 0;
        }
        int errorCode = 0;
        File file = new File(filePath);
        File certsDir = new File(CERTS_ZIP);
        if (file.exists() && certsDir.exists()) {
            try {
                RecoverySystem.verifyPackage(file, null, certsDir);
            } catch (Exception e) {
                RsLog.d(TAG, "verifyPackageLegal error...");
                e.printStackTrace();
                errorCode = 1605;
            }
        } else {
            errorCode = 13;
        }
        return errorCode;
    }

    /**
     * Returns true when the zip has no updater-script entry, so such packages pass. Returns false
     * when the zip cannot be opened or read.
     */
    public boolean verifyPackageSha1(String filePath) {
        try (ZipFile zipFile = new ZipFile(filePath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            InputStream is = null;
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (FUMO_PKG_SCRIPT_PATH.equals(entry.getName())) {
                    is = zipFile.getInputStream(entry);
                    break;
                }
            }
            if (is != null) {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                // One parser instance is reused for every line. Its fields are read only right
                // after parseApplyCheck returns true, so values left over from a rejected line are
                // never used.
                ApplyCheckFuntion funtion = new ApplyCheckFuntion();
                String unMatchFiles = "";
                boolean packageLegal = true;
                for (line = br.readLine(); line != null; line = br
                        .readLine()) {
                    if (funtion.parseApplyCheck(line)) {
                        String sha = getFileSha1(funtion.getAppPath());
                        // A file counts as matching when its hash equals the source hash (not yet
                        // patched) or the target hash (already patched). It also matches when
                        // getFileSha1 returned an empty string because reading was denied. A null
                        // hash, from a missing file or a read error, counts as a mismatch.
                        if ((sha != null)
                                && ((sha.compareToIgnoreCase(funtion
                                .getSrcHash()) == 0)
                                || (sha.compareToIgnoreCase(funtion
                                .getDestHash()) == 0) || (sha
                                        .length() == 0))) {
                            RsLog.d(TAG, "funtion = " + funtion.getAppPath() + ", sha1 match");
                        } else {
                            RsLog.d(TAG, "funtion = " + funtion.getAppPath() + ", sha1 not match");
                            packageLegal = false;
                            // Mismatched paths are joined one per line with CRLF endings to form
                            // the log body.
                            unMatchFiles += funtion.getAppPath();
                            unMatchFiles += "\r\n";
                        }
                    }
                }
                br.close();
                isr.close();
                zipFile.close();
                if (!packageLegal) {
                    writeCheckLogToSdcard(unMatchFiles);
                }
                return packageLegal;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * When the sha1 check fails, the log to the sdcard
     *
     * @param unMatchFiles unmatched files concatenated into a string
     */
    private void writeCheckLogToSdcard(String unMatchFiles) {
        // mkdir creates only the last directory level. A failed write is printed and not reported
        // to the caller.
        String logPath = "/sdcard/rsota";
        File logDir = new File(logPath);
        if (!logDir.exists()) {
            logDir.mkdir();
        }
        logPath += "/";
        // Hours, minutes and seconds are separated by hyphens, so the file name, appcheck followed
        // by the date and time, contains no colons.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        String fileName = "appcheck" + sdf.format(new Date());
        logPath += fileName;
        File logFile = new File(logPath);
        try (FileWriter fw = new FileWriter(logFile)) {
            fw.write(unMatchFiles);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the uppercase hex SHA-1 of the file. Returns an empty string when opening fails with
     * a message containing EACCES (permission denied), and null for any other open or read
     * failure.
     */
    private String getFileSha1(String path) {
        FileInputStream inputStream;
        MessageDigest messagedigest;
        File file = null;
        try {
            file = new File(path);
            inputStream = new FileInputStream(file);
            messagedigest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[1024 * 1024 * 10];
            int len = 0;
            while ((len = inputStream.read(buffer)) > 0) {
                messagedigest.update(buffer, 0, len);
            }
            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (e.getMessage().contains("EACCES")) {
                return "";
            }
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchAlgorithmException e1) {
            return null;
        }
        try {
            return byte2HexStr(messagedigest.digest());
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Pads each byte to two hex digits, so a 20-byte SHA-1 digest always gives 40 characters. For
     * example, byte 0x0A becomes "a" from toHexString, is padded to "0a", and the final uppercase
     * makes it "0A".
     */
    private String byte2HexStr(byte[] bytesIn) {
        String strReturn = "";
        String strTemp = "";
        for (int i = 0; i < bytesIn.length; i++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as "ff"
            // rather than the sign-extended "ffffffff".
            strTemp = Integer.toHexString(0xFF & bytesIn[i]);
            if (strTemp.length() == 1)
                strReturn = strReturn + "0" + strTemp;
            else
                strReturn += strTemp;
        }
        return strReturn.toUpperCase().trim();
    }

    /**
     * Holds the three quoted arguments of the last apply_patch_check call that parseApplyCheck
     * accepted.
     */
    private class ApplyCheckFuntion {
        private String mAppPath;
        private String mSrcHash;
        private String mDestHash;

        public String getAppPath() {
            return mAppPath;
        }

        public String getSrcHash() {
            return mSrcHash;
        }

        public String getDestHash() {
            return mDestHash;
        }

        /**
         * Finds apply_patch_check in a script line and takes the first three double-quoted strings
         * after its opening parenthesis as path, source hash and target hash, each of which must
         * start before the next closing parenthesis. For apply_patch_check("/system/app/A.apk",
         * "aa11", "bb22") it sets path /system/app/A.apk, source aa11 and target bb22 and returns
         * true. A line with fewer quoted strings returns false.
         */
        public boolean parseApplyCheck(String function) {
            int pos = function.indexOf("apply_patch_check");
            if (pos < 0) {
                return false;
            }
            int emmcPos = function.indexOf("EMMC");
            // 17 is the length of "apply_patch_check", so the rest of the line starts right after
            // the call name.
            function = function.substring(pos + 17);
            int leftBracketPos = function.indexOf("(");
            int rightBracketPos = function.indexOf(")");
            if ((leftBracketPos >= 0) && (rightBracketPos >= 0)) {
                function = function.substring(leftBracketPos + 1);
                rightBracketPos = function.indexOf(")");
                int firstQuotePos = function.indexOf("\"");
                if (firstQuotePos < 0 || firstQuotePos > rightBracketPos) {
                    return false;
                }
                int secondQuotePos = function.indexOf("\"", firstQuotePos + 1);
                if (secondQuotePos < 0 || firstQuotePos > rightBracketPos) {
                    return false;
                }
                mAppPath = function.substring(firstQuotePos + 1,
                        secondQuotePos);
                function = function.substring(secondQuotePos + 1);
                rightBracketPos = function.indexOf(")");
                firstQuotePos = function.indexOf("\"");
                if (firstQuotePos < 0 || firstQuotePos > rightBracketPos) {
                    return false;
                }
                secondQuotePos = function.indexOf("\"", firstQuotePos + 1);
                if (secondQuotePos < 0 || firstQuotePos > rightBracketPos) {
                    return false;
                }
                mSrcHash = function.substring(firstQuotePos + 1,
                        secondQuotePos);
                function = function.substring(secondQuotePos + 1);
                rightBracketPos = function.indexOf(")");
                firstQuotePos = function.indexOf("\"");
                if (firstQuotePos < 0 || firstQuotePos > rightBracketPos) {
                    return false;
                }
                secondQuotePos = function.indexOf("\"", firstQuotePos + 1);
                if (secondQuotePos < 0 || firstQuotePos > rightBracketPos) {
                    return false;
                }
                mDestHash = function.substring(firstQuotePos + 1,
                        secondQuotePos);
                return true;
            }
            return false;
        }
    }
}
