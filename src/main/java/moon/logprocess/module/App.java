/*
 * Holds one application's push and access settings: setting key names, single-letter OS codes, and
 * mutable fields whose setters each return this so calls can chain. Two thread-safe maps are
 * created in the constructor and can be swapped out through the setters: one from integer ids to
 * OS codes and one from OS codes to app keys. Lombok's @Data supplies equals, hashCode and
 * toString, while the hand-written accessors below take the place of the ones it would generate.
 */
package moon.logprocess.module;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;

@Data
public class App {

    /**
     * Setting key names. Several differ from their constant names, for example
     * AUTO_BLOCK_START_HOUR holds AUTO_BLOCK_START, so match on the string value rather than on
     * the constant name.
     */
    public static final String APP_ID = "APP_ID";
    public static final String APP_GRP_ID = "APP_GRP_ID";
    public static final String OS = "OS";
    public static final String PUSH_CERT = "PUSH_CERT";
    public static final String PUSH_PWD = "ENC_2_PA";
    public static final String PUSH_SOUND = "PUSH_SOUND";
    public static final String GCM_API_KEY1 = "GCM_API_KEY1";
    public static final String GCM_API_KEY2 = "GCM_API_KEY2";
    public static final String GCM_API_KEY3 = "GCM_API_KEY3";
    public static final String APP_KEY = "APP_KEY";
    public static final String AUTO_BLOCK_START_HOUR = "AUTO_BLOCK_START";
    public static final String AUTO_BLOCK_END_HOUR = "AUTO_BLOCK_END";
    public static final String PRIVATE_FLAG = "PRV_FLAG";
    public static final String DENY_APP_VER = "DENY_APP_VER";
    public static final String GCM_PROJECT_NUM = "GCM_PROJECT_NUM";


    /**
     * Single-letter OS codes; they are plain strings, so compare them with equals.
     */
    public static final String UNKNOWN = "U";
    public static final String ANDROID = "A";
    public static final String IOS = "I";

    /**
     * Maps an integer id to an OS code. Its keys are int, unlike the long appId field.
     */
    private Map<Integer, String> appOsMap;
    /**
     * Maps an OS code to its app key, so each code holds at most one key and a later put replaces
     * the earlier one.
     */
    private Map<String, String> appKeyMap;
    private int appGrpId;
    private long appId;
    private int iOsBadgeCount;
    private String apnsPushCert;
    private String apnsPushPwd;
    private String gcmApiKey;
    private String pushSound;
    private int autoBlockStartHour;
    private int autoBlockEndHour;
    private String privateFlag;
    private String denyAppVersion;
    private long gcmProjectNum;

    /**
     * Both maps are ConcurrentHashMap, so concurrent put and get calls are allowed, but a null key
     * or value throws NullPointerException. privateFlag starts as N and denyAppVersion as empty,
     * so readers get non-null strings before any setter runs. The numeric fields start at zero.
     */
    public App() {
        appOsMap = new ConcurrentHashMap<Integer, String>();
        appKeyMap = new ConcurrentHashMap<String, String>();
        iOsBadgeCount = 0;
        privateFlag = "N";
        denyAppVersion = "";
    }

    public void putOs(int appId, String appOs) {
        appOsMap.put(appId, appOs);
    }

    /**
     * Returns null when no OS code was stored for the id.
     */
    public String getOs(int appId) {
        return appOsMap.get(appId);
    }

    public void putAppKey(String appOs, String appKey) {
        appKeyMap.put(appOs, appKey);
    }

    public String getAppKey(String appOs) {
        return appKeyMap.get(appOs);
    }

    /**
     * Returns the live map, not a copy, so a caller's changes show up in this object.
     */
    public Map<Integer, String> getAppOsMap() {
        return appOsMap;
    }

    public Map<String, String> getAppKeyMap() {
        return appKeyMap;
    }

    public int getAppGrpId() {
        return appGrpId;
    }

    public long getAppId() {
        return appId;
    }

    public int getIOsBadgeCount() {
        return iOsBadgeCount;
    }

    public String getApnsPushCert() {
        return apnsPushCert;
    }

    public String getApnsPushPwd() {
        return apnsPushPwd;
    }

    public String getGcmApiKey() {
        return gcmApiKey;
    }

    public String getPushSound() {
        return pushSound;
    }

    public int getAutoBlockStartHour() {
        return autoBlockStartHour;
    }

    public int getAutoBlockEndHour() {
        return autoBlockEndHour;
    }

    public String getPrivateFlag() {
        return privateFlag;
    }

    public String getDenyAppVersion() {
        return denyAppVersion;
    }

    public long getGcmProjectNum() {
        return gcmProjectNum;
    }

    /**
     * Stores the given map itself. If that map is not concurrent, the thread safety and null
     * rejection set up by the constructor no longer hold.
     */
    public App setAppOsMap(Map<Integer, String> appOsMap) {
        this.appOsMap = appOsMap;
        return this;
    }

    public App setAppKeyMap(Map<String, String> appKeyMap) {
        this.appKeyMap = appKeyMap;
        return this;
    }

    public App setAppGrpId(int appGrpId) {
        this.appGrpId = appGrpId;
        return this;
    }

    /**
     * Returns this, so calls chain, as in new App().setAppId(1).setAppGrpId(2).
     */
    public App setAppId(long appId) {
        this.appId = appId;
        return this;
    }

    public App setIOsBadgeCount(int iOsBadgeCount) {
        this.iOsBadgeCount = iOsBadgeCount;
        return this;
    }

    public App setApnsPushCert(String apnsPushCert) {
        this.apnsPushCert = apnsPushCert;
        return this;
    }

    public App setApnsPushPwd(String apnsPushPwd) {
        this.apnsPushPwd = apnsPushPwd;
        return this;
    }

    public App setGcmApiKey(String gcmApiKey) {
        this.gcmApiKey = gcmApiKey;
        return this;
    }

    public App setPushSound(String pushSound) {
        this.pushSound = pushSound;
        return this;
    }

    public App setAutoBlockStartHour(int autoBlockStartHour) {
        this.autoBlockStartHour = autoBlockStartHour;
        return this;
    }

    public App setAutoBlockEndHour(int autoBlockEndHour) {
        this.autoBlockEndHour = autoBlockEndHour;
        return this;
    }

    public App setPrivateFlag(String privateFlag) {
        this.privateFlag = privateFlag;
        return this;
    }

    public App setDenyAppVersion(String denyAppVersion) {
        this.denyAppVersion = denyAppVersion;
        return this;
    }

    public App setGcmProjectNum(long gcmProjectNum) {
        this.gcmProjectNum = gcmProjectNum;
        return this;
    }
}
