/*
 * Holds one update package: OtaSessionJsonParse.parseSyncResponse builds it from a check response,
 * and it is then passed to onSuccess and to RsDownloadManager. Apart from isDataValid, the methods
 * store and return fields unchanged. RsDownloadManager reads the URLs, size, icv, key and
 * correlator and writes fileSavePath before each download. The class is Serializable, so its
 * fields make up its serialized form.
 */
package com.quatelix.ota.main;

import com.quatelix.ota.util.StringUtils;

import java.io.Serializable;

public class RsFwUpdatePackage implements Serializable {

    /**
     * Changing this value makes instances serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every state constant after this one is a distinct single bit, from 0x0001 to 0x0080, so a
     * state can be tested with a mask.
     */
    public static final int STATE_IDLE = 0x0000;

    public static final int DP_STATE_PENDING = 0x0001;
    public static final int DP_STATE_PROGRESS = 0x0002;
    public static final int DP_STATE_PAUSED = 0x0004;
    public static final int DP_STATE_SUCCEED = 0x0008;
    public static final int DP_STATE_FAILED = 0x0010;

    public static final int UP_STATE_PROGRESS = 0x0020;
    public static final int UP_STATE_SUCCEED = 0x0040;
    public static final int UP_STATE_FAILED = 0x0080;

    private String fwExt = null;
    private String ext = null;
    private String ui_Mode = null;
    private String correlator = null;
    private String description = null;
    private String version = null;
    private String downloadURL = null;
    private String pDownloadURL = null;   //priority download field
    private String key = null;
    private String dateline = null;
    private String icv = null;
    /**
     * Passed to RsDownloadUtil with the icv when the download starts.
     */
    private long size = 0;
    private int type = 0;
    private int autodl = 0;
    private int force = 0;
    private int remindType = 0;
    private int remindTime = 0;
    /**
     * Stored as given; nothing here converts its unit.
     */
    private int autoCheckIntervalTime = 0;// the time interval
    private int[]  isM;//install Mouth
    private int[]  isD;//CalendarDay
    private int[]  isW;//WeekDay
    private int[]  isH;// app Hour
    private int pdl;

    /**
     * Filled in by RsDownloadManager from the configured directory, the key and the URL suffix; it
     * stays null until a download starts.
     */
    private String fileSavePath = null;
    /**
     * setState accepts any int, so nothing here keeps it to the constants above.
     */
    private int state = STATE_IDLE;
    private boolean isInstallByServer = false;

    public String  getExt() {
        return ext;
    }

    public void setExt(String iext) {
        this.ext = iext;
    }

    public String  getUI_Mode() {
        return ui_Mode;
    }

    public void setUI_Mode(String iui_Mode) {
        this.ui_Mode = iui_Mode;
    }

    /**
     * The key is used both as the local file name and in every download report.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * The correlator goes with the key into each download report.
     */
    public void setCorrelator(String correlator) {
        this.correlator = correlator;
    }

    public String getCorrelator() {
        return correlator;
    }

    public void setDownloadURL(String url) {
        this.downloadURL = url;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    /**
     * Used only when the stored download type is 2, and only if it is non-null and differs from
     * the normal URL.
     */
    public String getPDownloadURL() {
        return pDownloadURL;
    }

    public void setPDownloadURL(String url) {
        pDownloadURL = url;
    }

    public void setVersion(String version) {
        this.version = version;
    }
    
    public String getVersion() {
        return version;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    /**
     * Only the normal download URL is checked. A package with just a priority URL is invalid, and
     * download rejects it with code 14.
     */
    public boolean isDataValid() {
        if (StringUtils.isEmpty(downloadURL)) {
            return false;
        }

        return true;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    public void setFileSavePath(String path) {
        this.fileSavePath = path;
    }

    public String getIcv() {
        return icv;
    }

    /**
     * Passed unchanged to RsDownloadUtil with the size and save path.
     */
    public void setIcv(String icv) {
        this.icv = icv;
    }

    public String getDateLine() {
        return dateline;
    }
    
    public void setDateLine(String dateline){
        this.dateline = dateline;
    }

    public void setType(int type) {
        this.type = type;
    }
    
    public int getType() {
        return type;
    }

    public void setAutodl(int autodl){
        this.autodl = autodl;
    }
    
    public int getAutodl() {
        return this.autodl;
    }

    public void setForceUpdate(int force) {
        this.force = force;
    }
    
    public int getForceUpdate() {
        return force;
    }

    public void setRemindType(int remindType) {
        this.remindType = remindType;
    }
    
    public int getRemindType() {
        return this.remindType;
    }

    public void setRemindTime(int remindTime) {
        this.remindTime = remindTime;
    }
    
    public int getRemindTime() {
        return remindTime;
    }

    public void setAutoCheckIntervalTime(int intervalTime) {
        this.autoCheckIntervalTime = intervalTime;
    }
    
    public int getAutoCheckIntervalTime() {
        return autoCheckIntervalTime;
    }

    public String getFwExt() {
        return fwExt;
    }

    public void setFwExt(String texts) {
        this.fwExt = texts;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public int[] getInstallMouth() {
        return isM;
    }

    /**
     * The install arrays are stored and returned as the same references, with no copy, so changes
     * made through either side are shared.
     */
    public void setInstallMouth(int[] imnts){
        isM = imnts;
    }

    public int[] getInstallWeekDay() {
        return isW;
    }

    public void setInstallWeekDay(int[] iweekdays){
        isW=iweekdays;
    }

    public int[] getInstallCalendarDay() {
        return isD;
    }

    public void setInstallCalendarDay(int[] icaldays){
        isD=icaldays;
    }

    public int[] getInstallHour(){
        return isH;
    }

    public void setInstallHour(int[] ihours) {
        isH = ihours;
    }

    /**
     * A plain flag; it starts false and nothing here sets it except this setter.
     */
    public void setServerInstall(boolean install){
        this.isInstallByServer = install;
    }

    public boolean getServerInstall() {
        return  isInstallByServer;
    }

    public void setPDL(int pdl) {
        this.pdl = pdl;
    }

    public int getPDL() {
        return pdl;
    }
}
