package com.talribex.udid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

/**
 * Looks up keys in app preferences, with a read-only fallback to an XML map on external storage
 * that is loaded once, at construction.
 */
class ConfigStore {
    final UtdidProvider owner;
    private String baseDir = "";
    private String fileName = "";
    private SharedPreferences prefs = null;
    private HashMap<String, String> xmlCache = null;

    public ConfigStore(UtdidProvider owner, Context context, String dir, String file) {
        String state;
        boolean sdcardRead;
        boolean sdcardWrite;
        this.owner = owner;
        this.fileName = file + ".xml";
        this.baseDir = dir;
        if (context != null) {
            this.prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        }
        sdcardRead = false;
        sdcardWrite = false;
        state = Environment.getExternalStorageState();
        if (!StringUtils.isEmpty(state)) {
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                sdcardRead = true;
                sdcardWrite = true;
            } else {
                // Read-only media still allows loading the XML file.
                if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                    sdcardRead = true;
                }
            }
        }
        if ((sdcardRead || sdcardWrite) && context != null && !StringUtils.isEmpty(dir)) {
            File xmlFile = getXmlFile();
            if (xmlFile != null && xmlFile.exists() && xmlFile.canRead()) {
                try (FileInputStream fis = new FileInputStream(xmlFile)) {
                    this.xmlCache = XmlMapReader.readMapXml(fis);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A file that fails to parse leaves no cache, so lookups fall back to "".
                    this.xmlCache = null;
                }
            }
        }
    }

    private File getXmlFile() {
        File extdir = Environment.getExternalStorageDirectory();
        if (extdir != null) {
            return new File(String.format("%s%s%s%s%s", extdir.getAbsolutePath(), File.separator, this.baseDir, File.separator, this.fileName));
        }
        return null;
    }

    /**
     * Clears all three copies: the file, the preferences and the in-memory cache.
     */
    public void deleteOrClear() {
        File xml = getXmlFile();
        if (xml != null) {
            xml.delete();
        }
        if (this.prefs != null) {
            this.prefs.edit().clear().commit();
        }
        if (this.xmlCache != null) {
            this.xmlCache.clear();
        }
    }

    /**
     * Preferences are tried first, then the cached XML; a missing key gives "". An empty
     * preference value counts as missing.
     */
    public String getString(String key) {
        if (this.prefs != null) {
            String value = this.prefs.getString(key, "");
            if (!StringUtils.isEmpty(value)) {
                return value;
            }
        }
        if (this.xmlCache == null) {
            return "";
        }
        if (this.xmlCache.containsKey(key)) {
            return this.xmlCache.get(key);
        }
        return "";
    }
}
