/*
 * Keeps the app's user settings in one private SharedPreferences file and wraps each one in a
 * typed getter and setter; many setters write only when the value changes. It also keeps a list of
 * per-sender reply records as JSON strings in a string set. matchReplyCode, updateBotFlag,
 * isRepeatMessage and clearBotFlags read that list through getRecList, edit it in memory and write
 * the whole list back through saveRecList. Network work goes out as intents to TalkeyService:
 * sendAutoReply first checks the message against the filter list and adds the stored credentials
 * and the last logged reply, while the account calls differ only in their action string. Other
 * helpers build the PendingIntent for a notification tap, fill in contact names and photos, and
 * fetch a bitmap over HTTP on a thread that the caller joins.
 */
package co.mirivik.app.talkey.service;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.content.ContextCompat;

import co.mirivik.app.talkey.ApplicationManager;
import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.logging.ReplyAction;
import co.mirivik.app.talkey.message.TalkeyMessage;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.memetix.mst.translate.Translate;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class AppSettings {
    private static final String TAG = AppSettings.class.getSimpleName();
    private Context context;
    /**
     * The single preferences file that every key in this class lives in, opened with MODE_PRIVATE
     * in the constructor; all getters read it directly, so there is no in-memory cache to keep in
     * sync.
     */
    private SharedPreferences prefs;

    /**
     * Mixes three short labels with messenger package names; the same package names appear as
     * literals in getNotifPendingIntent's fallback switch, so the two lists must be changed
     * together.
     */
    static final String[] messengerPackages = {"test",
            "conv",
            "sms",
            "com.whatsapp",
            "com.facebook.orca",
            "com.kakao.talk",
            "com.tencent.mm",
            "com.google.android.talk",
            "org.telegram.messenger",
            "jp.naver.line.android"
    };
    public static boolean enabled = false;
    /**
     * These are instance fields, not static, so callers need an AppSettings object to read them;
     * defaultMode below takes its value from MODE_ON.
     */
    public final int MODE_OFF = 0;
    public final int MODE_ON = 1;
    public final int MODE_GROUP = 2;
    private final boolean defaultFlag = true;
    private final int defaultMode = MODE_ON;
    /**
     * The stored sound settings default to 0 for incoming and 1 for sent, the values of SOUND_OFF
     * and SOUND_ON here.
     */
    public final int SOUND_OFF = 0;
    public final int SOUND_ON = 1;
    public final int SOUND_ALT = 2;
    public final int SOUND_MAX = 3;
    /**
     * The only key held in a field; getLogAccepted and setLogAccepted both go through it.
     */
    private final String logKey = "log.accepted";

    /**
     * Type 0 loads the first client id and secret pair from string resources and type 1 the
     * second, setting both on the static Translate client; any other type leaves the current
     * credentials in place.
     */
    void applyMsCredentials(int type) {
        switch (type) {
            case 0:
                Translate.setClientId(context.getText(R.string.ms_client_id).toString());
                Translate.setClientSecret(context.getText(R.string.ms_client_secret).toString());
                break;
            case 1:
                Translate.setClientId(context.getText(R.string.ms_client_id2).toString());
                Translate.setClientSecret(context.getText(R.string.ms_client_secret2).toString());
                break;
            default:
                break;
        }
    }

    /**
     * Flips the stored type and applies it at once, so the next Translate call uses the other
     * pair: stored 0 becomes 1, and any stored value other than 0, including 1, becomes 0.
     */
    void toggleMsKeyType() {
        int type = (getMsKeyType() == 0) ? 1 : 0;
        Logger.debug(TAG, "ms trans auth type: " + type);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("co.mirivik.app.talkey.user.ms_key_type", type);
        editor.apply();
        applyMsCredentials(type);
    }

    /**
     * Defaults to 0, so before the first toggle the first credential pair is the active one.
     */
    int getMsKeyType() {
        return prefs.getInt("co.mirivik.app.talkey.user.ms_key_type", 0);
    }

    /**
     * All state comes from this one preferences file, so every instance built on the same
     * application reads and writes the same values.
     */
    public AppSettings(Context context) {
        this.context = context;
        this.prefs = this.context.getSharedPreferences("co.mirivik.app.talkey.user.Preferences", Context.MODE_PRIVATE);
    }

    Context getContext() {
        return context;
    }

    /** The API host the action strings name; TalkeyService dispatches on these actions. */
    private static final String API_HOST = "https://api.replies.example";

    /** Host the API requests go to (default: API_HOST), e.g. a server on this machine. */
    public void setApiHost(String host) {
        // The host is stored as given and joined to the rest of the action by plain concatenation,
        // so it should have no trailing slash; the remaining path already starts with "/".
        prefs.edit().putString("co.mirivik.app.talkey.api_host", host).apply();
    }

    /** The URL an API action posts to: the action with its host swapped for the stored host. */
    String getApiUrl(String action) {
        if (action.startsWith(API_HOST))
            return prefs.getString("co.mirivik.app.talkey.api_host", API_HOST)
                    + action.substring(API_HOST.length());
        return action;
    }

    /**
     * The regex needs one or more Hangul jamo or syllables anywhere in the text, so "hi 안녕" gives
     * "-ko"; plain Latin text and a null message both give "-en".
     */
    public String getLanguageSuffix(String message) {
        boolean isKorean = (message != null && message.matches(".*[ㄱ-ㅎㅏ-ㅣ가-힣]+.*"));
        return isKorean ? "-ko" : "-en";
    }

    boolean isDefaultSmsHandled(Context context) {
        // Telephony.Sms.getDefaultSmsPackage needs API 19, one above JELLY_BEAN_MR2, so on older
        // devices this method always returns false.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
            // Returns true only when SMS is enabled here and the default SMS package is one of the
            // two listed. A device with no default SMS app, such as a tablet, gives a null package.
            if (isSmsEnabled() && ("com.google.android.talk".equalsIgnoreCase(defaultSmsPackage)
                    || "com.facebook.orca".equalsIgnoreCase(defaultSmsPackage))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Success is judged only by whether getPackageInfo throws NameNotFoundException; it behaves
     * the same as isPackageAvailable below.
     */
    public boolean isPackageInstalled(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Like most setters here, it reads the current value first and calls apply only when the value
     * differs, so setting the same value twice writes nothing.
     */
    public void setDisplay(int display) {
        if (getDisplay() != display) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("co.mirivik.app.talkey.user.display", display);
            editor.apply();
        }
    }

    public int getDisplay() {
        return prefs.getInt("co.mirivik.app.talkey.user.display", 0);
    }

    public void setIncomeSound(int sound) {
        if (getIncomeSound() != sound) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("co.mirivik.app.talkey.user.IncomeSound", sound);
            editor.apply();
        }
    }

    public int getIncomeSound() {
        return prefs.getInt("co.mirivik.app.talkey.user.IncomeSound", 0);
    }

    public void setSentSound(int sound) {
        if (getSentSound() != sound) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("co.mirivik.app.talkey.user.SentSound", sound);
            editor.apply();
        }
    }

    public int getSentSound() {
        // Defaults to 1, while the incoming sound above defaults to 0, so out of the box only sent
        // messages play a sound.
        return prefs.getInt("co.mirivik.app.talkey.user.SentSound", 1);
    }

    public void setInVibe(int vibe) {
        if (getInVibe() != vibe) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("co.mirivik.app.talkey.user.InVibe", vibe);
            editor.apply();
        }
    }

    public int getInVibe() {
        return prefs.getInt("co.mirivik.app.talkey.user.InVibe", 1);
    }

    /**
     * This key and the EULA key have no package prefix, unlike most keys in the file; renaming
     * either would lose stored values.
     */
    public void setPicUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PicURL", url);
        editor.apply();
    }

    public String getPicUrl() {
        // Returns the literal "email" when no URL has been stored, so callers cannot treat an
        // empty string as "not set".
        return prefs.getString("PicURL", "email");
    }

    public boolean getNotiAccess() {
        return prefs.getBoolean("co.mirivik.app.talkey.user.noti_access", false);
    }

    public void setNotiAccess(boolean access) {
        if (getNotiAccess() != access) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("co.mirivik.app.talkey.user.noti_access", access);
            editor.apply();
        }
    }

    public void setLogin(int login) {
        if (getLogin() != login) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("co.mirivik.app.talkey.user.Login", login);
            editor.apply();
        }
    }

    public int getLogin() {
        return prefs.getInt("co.mirivik.app.talkey.user.Login", 0);
    }

    public void setUnlock(boolean isUnlock) {
        if (isUnlock() != isUnlock) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("co.mirivik.app.talkey.user.Unlock", isUnlock);
            editor.apply();
        }
    }

    public boolean isUnlock() {
        return prefs.getBoolean("co.mirivik.app.talkey.user.Unlock", false);
    }

    public void setNotiLocation(boolean isEnable) {
        if (isNotiLocation() != isEnable) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("co.mirivik.app.talkey.user.NotiLocation", isEnable);
            editor.apply();
            Logger.debug(TAG, "checked: " + isEnable);
        }
    }

    public boolean isNotiLocation() {
        return prefs.getBoolean("co.mirivik.app.talkey.user.NotiLocation", false);
    }

    public void setPrivacy(boolean isEnable) {
        if (isPrivacy() != isEnable) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("co.mirivik.app.talkey.user.privacy", isEnable);
            editor.apply();
        }
    }

    public boolean isPrivacy() {
        return prefs.getBoolean("co.mirivik.app.talkey.user.privacy", false);
    }

    public void setDuration(int duration) {
        if (getDuration() != duration) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("co.mirivik.app.talkey.user.Duration", duration);
            editor.apply();
        }
    }

    public int getDuration() {
        // Defaults to 10 when never set.
        return prefs.getInt("co.mirivik.app.talkey.user.Duration", 10);
    }

    public void setPolite(int polite) {
        if (getPolite() != polite) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("co.mirivik.app.talkey.user.Polite", polite);
            editor.apply();
        }
    }

    public int getPolite() {
        return prefs.getInt("co.mirivik.app.talkey.user.Polite", 0);
    }

    public void setWordFilter(boolean enabled) {
        if (isWordFilter() != enabled) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("co.mirivik.app.talkey.msg.word_filter", enabled);
            editor.apply();
        }
    }

    public boolean isWordFilter() {
        return prefs.getBoolean("co.mirivik.app.talkey.msg.word_filter", false);
    }

    public void setBotShown(boolean enabled) {
        if (isBotShown() != enabled) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("co.mirivik.app.talkey.msg.bot_shown", enabled);
            editor.apply();
        }
    }

    public boolean isBotShown() {
        return prefs.getBoolean("co.mirivik.app.talkey.msg.bot_shown", false);
    }

    public void setEmoFilter(boolean enabled) {
        if (isEmoFilter() != enabled) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("co.mirivik.app.talkey.msg.emo_filter", enabled);
            editor.apply();
        }
    }

    public boolean isEmoFilter() {
        return prefs.getBoolean("co.mirivik.app.talkey.msg.emo_filter", false);
    }

    public void setSmsEnabled(boolean enabled) {
        if (isSmsEnabled() != enabled) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("co.mirivik.app.talkey.msg.sms", enabled);
            editor.apply();
        }
    }

    public boolean isSmsEnabled() {
        return prefs.getBoolean("co.mirivik.app.talkey.msg.sms", true);
    }

    public void setHangoutEnabled(boolean enabled) {
        if (isHangoutEnabled() != enabled) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("co.mirivik.app.talkey.msg.hangout", enabled);
            editor.apply();
        }
    }

    public boolean isHangoutEnabled() {
        return prefs.getBoolean("co.mirivik.app.talkey.msg.hangout", true);
    }

    public void setFbEnabled(boolean enabled) {
        if (isFbEnabled() != enabled) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("co.mirivik.app.talkey.msg.fb", enabled);
            editor.apply();
        }
    }

    public boolean isFbEnabled() {
        return prefs.getBoolean("co.mirivik.app.talkey.msg.fb", true);
    }

    public void setKakaoEnabled(boolean enabled) {
        if (isKakaoEnabled() != enabled) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("co.mirivik.app.talkey.msg.kakao", enabled);
            editor.apply();
        }
    }

    public boolean isKakaoEnabled() {
        return prefs.getBoolean("co.mirivik.app.talkey.msg.kakao", true);
    }

    public boolean isTelegramEnabled() {
        return prefs.getBoolean("co.mirivik.app.talkey.msg.telegram", true);
    }

    public void setTelegramEnabled(boolean enabled) {
        if (isTelegramEnabled() != enabled) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("co.mirivik.app.talkey.msg.telegram", enabled);
            editor.apply();
        }
    }

    public boolean isLineEnabled() {
        return prefs.getBoolean("co.mirivik.app.talkey.msg.line", true);
    }

    public void setLineEnabled(boolean enabled) {
        if (isLineEnabled() != enabled) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("co.mirivik.app.talkey.msg.line", enabled);
            editor.apply();
        }
    }

    public void setWhatsappEnabled(boolean enabled) {
        if (isWhatsappEnabled() != enabled) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("co.mirivik.app.talkey.msg.whatsapp", enabled);
            editor.apply();
        }
    }

    public boolean isWhatsappEnabled() {
        return prefs.getBoolean("co.mirivik.app.talkey.msg.whatsapp", true);
    }

    public void setLeaveAlarm(boolean isEnable) {
        if (isLeaveAlarm() != isEnable) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("co.mirivik.app.talkey.user.leave_alarm", isEnable);
            editor.apply();
        }
    }

    public boolean isLeaveAlarm() {
        return prefs.getBoolean("co.mirivik.app.talkey.user.leave_alarm", false);
    }

    public void setAutoPreset(boolean isEnable) {
        if (isAutoPreset() != isEnable) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("co.mirivik.app.talkey.user.auto_preset", isEnable);
            editor.apply();
        }
    }

    public boolean isAutoPreset() {
        return prefs.getBoolean("co.mirivik.app.talkey.user.auto_preset", false);
    }

    public void setMobileNoti(boolean noti) {
        if (isMobileNoti() != noti) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("co.mirivik.app.talkey.user.MobileNoti", noti);
            editor.apply();
        }
    }

    public boolean isMobileNoti() {
        return prefs.getBoolean("co.mirivik.app.talkey.user.MobileNoti", true);
    }

    public void setMultiLang(boolean multiLang) {
        if (isMultiLang() != multiLang) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("co.mirivik.app.talkey.user.MultiLang", multiLang);
            editor.apply();
        }
    }

    public boolean isMultiLang() {
        return prefs.getBoolean("co.mirivik.app.talkey.user.MultiLang", false);
    }

    public void setWatchNoti(boolean noti) {
        if (isWatchNoti() != noti) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("co.mirivik.app.talkey.user.WatchNoti", noti);
            editor.apply();
        }
    }

    public boolean isWatchNoti() {
        return prefs.getBoolean("co.mirivik.app.talkey.user.WatchNoti", true);
    }

    public void setColor(int notiColor) {
        if (getColor() != notiColor) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("co.mirivik.app.talkey.user.Color", notiColor);
            editor.apply();
        }
    }

    public int getColor() {
        return prefs.getInt("co.mirivik.app.talkey.user.Color", 1);
    }

    public void setTransparency(int transparency) {
        if (getTransparency() != transparency) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("co.mirivik.app.talkey.user.Transparency", transparency);
            editor.apply();
        }
    }

    public int getTransparency() {
        return prefs.getInt("co.mirivik.app.talkey.user.Transparency", 1);
    }

    public void setSize(int notiSize) {
        if (getSize() != notiSize) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("co.mirivik.app.talkey.user.Size", notiSize);
            editor.apply();
        }
    }

    public int getSize() {
        // Defaults to 3, while colour and transparency default to 1.
        return prefs.getInt("co.mirivik.app.talkey.user.Size", 3);
    }

    public boolean isEulaAccepted() {
        return prefs.getBoolean("eula32.accepted", false);
    }

    public void setEulaAccepted(boolean accepted) {
        prefs.edit().putBoolean("eula32.accepted", accepted).apply();
    }

    public int getLogAccepted() {
        return prefs.getInt(logKey, 0);
    }

    public void setLogAccepted(int accepted) {
        prefs.edit().putInt(logKey, accepted).apply();
    }

    public int getReplyCount() {
        return prefs.getInt("co.mirivik.app.talkey.user.reply_count", 0);
    }

    /**
     * Reads the count, which is 0 when absent, and stores one more, so the first call stores 1.
     */
    public void incrementReplyCount() {
        prefs.edit().putInt("co.mirivik.app.talkey.user.reply_count", getReplyCount() + 1).apply();
    }

    public int getRecWeek() {
        return prefs.getInt("co.mirivik.app.talkey.user.rec_week", 0);
    }

    public void setRecWeek(int week) {
        prefs.edit().putInt("co.mirivik.app.talkey.user.rec_week", week).apply();
    }

    public int getDate() {
        return prefs.getInt("co.mirivik.app.talkey.user.date", 0);
    }

    public void setDate(int date) {
        prefs.edit().putInt("co.mirivik.app.talkey.user.date", date).apply();
    }

    public boolean isUpSubs() {
        return prefs.getBoolean("co.mirivik.app.talkey.user.up_subs", false);
    }

    public void setUpSubs(boolean set) {
        prefs.edit().putBoolean("co.mirivik.app.talkey.user.up_subs", set).apply();
    }

    /**
     * Returns null until initMessageList or setDefaultList has stored a set, unlike
     * getFilterMessages, which returns an empty set.
     */
    public Set<String> getDefaultList() {
        return prefs.getStringSet("DEFAULT_LIST", null);
    }

    public void setDefaultList(Set<String> replies) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("DEFAULT_LIST", replies);
        editor.apply();
    }

    public Set<String> getFilterMessages() {
        return prefs.getStringSet("co.mirivik.app.talkey.user.filter_message", new HashSet<String>());
    }

    public void setFilterMessages(Set<String> messages) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("co.mirivik.app.talkey.user.filter_message", messages);
        editor.apply();
    }

    /**
     * Runs once unless reset is true; the flag is applied before the list is built. Each entry is
     * prefixed with its array index and "|", so two equal strings in the resource array stay
     * separate in the set: ["spam","ad"] becomes {"0|spam","1|ad"}.
     */
    public void initFilterList(boolean reset) {
        boolean isInit = prefs.getBoolean("isInitFilter", false);
        if (!isInit || reset) {
            Logger.debug(TAG, "init list");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isInitFilter", true);
            editor.apply();
            String[] defaultMessages = context.getResources().getStringArray(R.array.default_filter);
            Set<String> list = new HashSet<>();
            for (int i = 0; i < defaultMessages.length; i++) {
                list.add(i + "|" + defaultMessages[i]);
            }
            Logger.debug(TAG, "init list, length: " + list.size());
            setFilterMessages(list);
        }
    }

    /**
     * Builds the same index-prefixed entries as initFilterList from the default message array. It
     * reuses the editor that already set the flag, so the second apply stores the list next to the
     * flag.
     */
    public void initMessageList(boolean reset) {
        boolean isInit = prefs.getBoolean("isInit", false);
        if (!isInit || reset) {
            Logger.debug(TAG, "init list");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isInit", true);
            editor.apply();
            String[] defaultMessages = context.getResources().getStringArray(R.array.default_message);
            Set<String> list = new HashSet<>();
            for (int i = 0; i < defaultMessages.length; i++) {
                list.add(i + "|" + defaultMessages[i]);
            }
            Logger.debug(TAG, "init list, length: " + list.size());
            editor.putStringSet("DEFAULT_LIST", list);
            editor.apply();
        }
    }

    /**
     * Clears only the flag, so the next initMessageList(false) rebuilds DEFAULT_LIST from
     * resources; the current list stays until then.
     */
    public void resetMessageInit() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isInit", false);
        editor.apply();
    }

    /**
     * Returns false on the first call for an installed versionName and true afterwards, because
     * the first call stores the flag. With versionName "2.1" the key is "reset2.1"; if the package
     * lookup fails, the key stays "reset" and is shared across versions.
     */
    public boolean checkFirstRunForVersion() {
        boolean hasBeenRun;
        String runKey = "reset";
        try {
            runKey = "reset" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Logger.debug(TAG, "version: " + runKey);
        hasBeenRun = prefs.getBoolean(runKey, false);
        if (!hasBeenRun) {
            prefs.edit().putBoolean(runKey, true).apply();
        }
        return hasBeenRun;
    }

    public String getToken() {
        return prefs.getString("co.mirivik.app.talkey.user.Token", "");
    }

    public String getEmail() {
        return prefs.getString("co.mirivik.app.talkey.user.Email", "");
    }

    public String getName() {
        return prefs.getString("co.mirivik.app.talkey.user.Name", "");
    }

    /**
     * Gson maps the JSON keys b to f onto ReplyRecord's fields; fields missing from the JSON keep
     * the values Gson gives them, not the constructor arguments.
     */
    private ReplyRecord parseReplyRecord(String jsonString) {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, ReplyRecord.class);
    }

    /**
     * Finds the stored record for a sender and message type, or creates and saves one, and returns
     * it. Callers use the record's code as the key for updateBotFlag, isRepeatMessage and
     * clearNotifText.
     */
    ReplyRecord matchReplyCode(String fromId, int type) {
        // Strips every "(...)" group, then every character outside ASCII letters, digits,
        // underscore and "@", so "Sam (Work) Lee!" becomes "SamLee" and a group sender keeps its
        // "@" for the group checks below. Matching then runs on this normalised form.
        String from = (fromId.contains("(")) ? fromId.replaceAll("\\((.*?)\\)", "") : fromId;
        from = from.replaceAll("[^\\w@]+", "");
        Logger.debug(TAG, "from: " + from + "., type:" + type);
        ArrayList<String> codeList = getRecList();
        ReplyRecord record = null;
        int len = 0;
        // Stays null until a record matches: a matched id is empty when the strip above leaves nothing.
        String code = null;
        // The list is copied out of a HashSet, so records are tried in no fixed order; if more
        // than one record could match, which one wins is not fixed.
        for (String line : codeList) {
            len++;
            if (line.isEmpty()) continue;
            record = parseReplyRecord(line);
            if (record == null || from == null || record.getId() == null) continue;
            Logger.debug(TAG, "code: " + record.getCode() + ",id: " + record.getId() + ",type: " + record.getType() + ", bot: " + record.getBot());
            if ((from.contains("@") && from.contains(record.getId())) && record.getType() == type) {    // whatsapp group detect
                Logger.debug(TAG, "whatsapp group chat detect");
                code = record.getId();
                break;
            } else if (record.getId().contains(from) && record.getId().contains("@") && record.getType() == type) {
                code = record.getId();
                break;
            } else if (isAnagram(record.getId().trim(), from) && record.getType() == type) {
                Logger.debug(TAG, "got code");
                code = record.getId();
                break;
            }
        }
        // No match was found: the loop ran to the end, so len equals the list size, including
        // empty lines, and the new code is one more. With 4 stored lines the new record gets code
        // 5.
        if (code == null) {
            Logger.error(TAG, "cannot found code: " + (len + 1));
            // The new record stores the normalised sender as its id, bot false and an empty
            // previous message, and it is saved at once so later calls find it.
            record = new ReplyRecord(++len, from, type, false);
            codeList.add(record.toString());
            saveRecList(codeList);
        }
        // Here record is either the matched record or the one just created, never an unparsed
        // leftover from the loop.
        Logger.debug(TAG, "found code: " + record.getCode() + ", from: " + from);
        return record;
    }

    /**
     * Sets the bot flag on the first record whose code matches and saves the list; when no record
     * has that code, nothing is written.
     */
    public void updateBotFlag(int code, boolean bot) {
        ArrayList<String> codeList = getRecList();
        for (String line : codeList) {
            ReplyRecord record = parseReplyRecord(line);
            if (record.getCode() != code)
                continue;
            // Removing and adding during the for-each is allowed only because the loop breaks
            // right after; another iteration would throw ConcurrentModificationException.
            codeList.remove(line);
            record.setBot(bot);
            codeList.add(record.toString());
            saveRecList(codeList);
            break;
        }
    }

    /**
     * Returns true only when the record's stored previous message equals message; otherwise it
     * stores message as the new previous message and returns false. Passing "hi" twice gives false
     * and then true. An unknown code, or any exception while reading, gives false with nothing
     * saved.
     */
    boolean isRepeatMessage(int code, String message) {
        ArrayList<String> codeList = getRecList();
        try {
            for (String line : codeList) {
                ReplyRecord record = parseReplyRecord(line);
                if (record.getCode() != code)
                    continue;

                String prev = record.getPrevMessage();
                if (prev != null) {
                    Logger.debug(TAG, "prev msg: " + prev);
                    if (prev.equals(message)) {
                        return true;
                    }
                }
                // The old JSON line is removed before the updated one is added, because the set
                // holds whole strings and a changed record is a different string.
                codeList.remove(line);
                record.setPrevMessage(message);
                codeList.add(record.toString());
                saveRecList(codeList);
                break;
            }
        } catch (Exception ignored) {
            Logger.debug(TAG, "error on get prev");
        }
        return false;
    }

    /**
     * Keeps only the last numOfLine lines, joined with "\n" and trimmed: for "a\nb\nc" with 2 the
     * result is "b\nc". Text with numOfLine lines or fewer comes back untouched, not even trimmed.
     */
    public String getLastLines(String text, int numOfLine) {
        String[] lines = text.split("\n");
        if (lines != null && lines.length > numOfLine) {
            String newText = "";
            for (int i = 0; i < numOfLine; i++) {
                newText += lines[i + lines.length - numOfLine] + "\n";
            }
            text = newText.trim();
        }
        return text;
    }

    /**
     * Rebuilds the whole list with every bot flag false, keeping each record's code, id, type and
     * previous message.
     */
    public void clearBotFlags() {
        ArrayList<String> recList = new ArrayList<>();
        for (String line : getRecList()) {
            ReplyRecord record = parseReplyRecord(line);
            record.setBot(false);
            recList.add(record.toString());
        }
        saveRecList(recList);
    }

    /**
     * Each stored line is this class's Gson JSON. Because the list is a string set, any change to
     * a field makes a new string, which is why callers remove the old line before adding the new
     * one.
     */
    public class ReplyRecord implements Serializable {

        // Serialized keys match the records already stored in preferences
        @SerializedName("b")
        private int code = -1;
        @SerializedName("c")
        private String id = "";
        @SerializedName("d")
        private int type = -1;
        @SerializedName("e")
        private Boolean bot = false;
        @SerializedName("f")
        private String prevMessage = "";

        /**
         * prevMessage is not a parameter and starts as "", so a new record matches a following
         * call to isRepeatMessage with "".
         */
        public ReplyRecord(int code, String id, int type, Boolean bot) {
            this.code = code;
            this.id = id;
            this.type = type;
            this.bot = bot;
        }

        /**
         * Produces exactly the string stored in the record list; parseReplyRecord reverses it.
         */
        @Override
        public String toString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }

        public Boolean getBot() {
            return bot;
        }

        public int getCode() {
            return code;
        }

        public int getType() {
            return type;
        }

        public String getId() {
            return id;
        }

        public void setBot(Boolean bot) {
            this.bot = bot;
        }

        public void setPrevMessage(String prevMessage) {
            this.prevMessage = prevMessage;
        }

        public String getPrevMessage() {
            return prevMessage;
        }
    }

    /**
     * Sorts the characters of each string, boxed so a Comparator can be used, then compares the
     * sorted strings. Two strings match only when they hold the same characters with the same
     * case, in any order.
     */
    private boolean isAnagram(String text1, String text2) {
        Character[] a = new Character[text1.length()];
        for (int i = 0; i < a.length; i++) {
            a[i] = text1.charAt(i);
        }

        Arrays.sort(a, new Comparator<Object>() {
            public int compare(Object arg0, Object arg1) {
                return compareChars((Character) arg0, (Character) arg1);
            }

            public int compareChars(Character first, Character second) {
                // Ignore case first, then compare exactly
                int result = Character.toLowerCase(first) - Character.toLowerCase(second);
                // Orders by lowercase first and breaks ties by exact value, so "b","A","a" sorts
                // to "A","a","b"; the sort itself ignores case, but the final equals does not.
                return result == 0 ? first.compareTo(second) : result;
            }
        });

        StringBuilder builder = new StringBuilder(a.length);
        for (Character c : a) {
            builder.append(c);
        }
        // Trimming after the sort drops spaces and other low characters that the sort puts at the
        // ends, so they don't count in the comparison.
        String newtext1 = builder.toString().trim();

        Character[] b = new Character[text2.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = text2.charAt(i);
        }

        Arrays.sort(b, new Comparator<Object>() {
            public int compare(Object arg0, Object arg1) {
                return compareChars((Character) arg0, (Character) arg1);
            }

            public int compareChars(Character first, Character second) {
                // Ignore case first, then compare exactly
                int result = Character.toLowerCase(first) - Character.toLowerCase(second);
                return result == 0 ? first.compareTo(second) : result;
            }
        });

        StringBuilder builder2 = new StringBuilder(b.length);
        for (Character c : b) {
            builder2.append(c);
        }
        String newtext2 = builder2.toString().trim();

        return newtext1.equals(newtext2);
    }

    /**
     * Blanks the stored reply text for actionIndex when the guard passes, then resets the record's
     * previous message to "" whether or not the guard passed.
     */
    public void clearNotifText(int actionIndex, int code) {
        // Character.compare needs API 19, hence the version guard. actionIndex must be a valid index
        // into the action list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && NotificationListener.actions != null && actionIndex >= 0 && NotificationListener.actions.size() > actionIndex) {
            ReplyAction replyAction = NotificationListener.actions.get(actionIndex);
            replyAction.setText("");
            NotificationListener.actions.set(actionIndex, replyAction);
        }
        // Stores "" as the previous message for this code, unless it already is "", so the next
        // real message is not reported as a repeat.
        isRepeatMessage(code, "");
    }

    /**
     * Copies the stored set into a new ArrayList that callers may change before saving, and
     * mirrors it into ApplicationManager.keywords. If reading the preference throws, for example
     * because the key holds a different type, the last mirrored list is returned instead.
     */
    private ArrayList<String> getRecList() {
        ArrayList<String> recList;
        try {
            Set<String> set = prefs.getStringSet("co.mirivik.app.talkey.user.RecList", new HashSet<String>());
            recList = new ArrayList<>(set);
            ApplicationManager.keywords = recList;
        } catch (Exception e) {
            recList = ApplicationManager.keywords;
        }
        return recList;
    }

    void saveRecList(ArrayList<String> codeList) {
        // Converting back to a set collapses identical lines, so two records with exactly the same
        // JSON are stored once.
        Set<String> set = new HashSet<>(codeList);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("co.mirivik.app.talkey.user.RecList", set);
        editor.apply();
    }

    /**
     * Compares with the stored value, which defaults to "", so setting "" on a fresh install
     * writes nothing.
     */
    public void setName(String name) {
        if (!getName().equals(name)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("co.mirivik.app.talkey.user.Name", name);
            editor.apply();
        }
    }

    public String getReply() {
        return prefs.getString("co.mirivik.app.talkey.user.Reply", "");
    }

    public void setEmail(String email) {
        if (!getEmail().equals(email)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("co.mirivik.app.talkey.user.Email", email);
            editor.apply();
        }
    }

    public void setToken(String token) {
        if (!getToken().equals(token)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("co.mirivik.app.talkey.user.Token", token);
            editor.apply();
        }
    }

    /**
     * Stores the most recent reply for sendAutoReply to send once, as p_data, on its next request.
     */
    void logReply(String from, String message, int replyIndex) {
        String msg = "";
        Date todayDate = new Date();
        // The pattern includes the time zone, and the default locale is used, so the time field's
        // text depends on the device settings.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        String currentDate = formatter.format(todayDate);
        // Tab-separated fields: sender, formatted time, message, replyIndex. Each call overwrites the
        // single stored entry instead of appending.
        msg += from + "\t" + currentDate + "\t" + message + "\t" + replyIndex;
        Logger.debug(TAG, "logging msg: " + msg);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("co.mirivik.app.talkey.user.Reply", msg);
        editor.apply();
    }

    /**
     * sendAutoReply calls this with "" right after reading the logged reply, so each logged reply
     * is sent with one request only.
     */
    public void setReply(String msg) {
        Logger.debug(TAG, "logging msg is clear");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("co.mirivik.app.talkey.user.Reply", msg);
        editor.apply();
    }

    /**
     * Defaults to 1 when never set.
     */
    public void setRate(int rate) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("co.mirivik.app.talkey.user.Rate", rate);
        editor.apply();
    }

    public int getRate() {
        return prefs.getInt("co.mirivik.app.talkey.user.Rate", 1);
    }

    /**
     * Written by the worker thread in downloadBitmap and read only after join, which makes the
     * write visible to the calling thread.
     */
    private Bitmap picture;

    /**
     * Sends the message to TalkeyService unless its text contains a filter entry; a blocked
     * message produces no intent, so the callback is not passed on.
     */
    public void sendAutoReply(TalkeyMessage msgInfo, PendingIntent callback) {
        Set<String> defaultList = getFilterMessages();
        boolean block = false;
        for (String item : defaultList) {
            // Takes the text after the first "|", dropping the index prefix that initFilterList
            // adds. An entry with no "|" is used whole, because indexOf returns -1.
            String value = item.substring(item.indexOf("|") + 1);
            Logger.debug(TAG, "word list: " + value);
            // Case-insensitive substring test: the entry "0|spam" blocks "No SPAM please". An
            // entry that is empty after the "|" matches every text.
            if (msgInfo.text.toLowerCase().contains(value.toLowerCase())) {
                block = true;
                break;
            }
        }
        if (!block) {
            Logger.info("API", "Token present: " + !getToken().isEmpty());
            Intent i = new Intent(context, TalkeyService.class);
            // The action begins with API_HOST, so getApiUrl can send it to a stored host instead.
            i.setAction("https://api.replies.example/talkey/reply");
            i.putExtra("email", getEmail());
            i.putExtra("token", getToken());
            i.putExtra("p_data", getReply());
            setReply("");
            i.putExtra("callback", callback);
            // Contact lookup runs before writeToIntent, so the name and photo it fills in travel
            // with the message; type 0 skips the lookup.
            if (msgInfo.msgerType != 0) {
                loadContactInfo(msgInfo);
            }
            msgInfo.writeToIntent(i);
            context.startService(i);
        }
    }

    /**
     * No action is set here; each caller sets the action that picks the API call before starting
     * the service.
     */
    private Intent buildLoginIntent(String email, String pwd, PendingIntent callback) {
        Intent i = new Intent(context, TalkeyService.class);
        i.putExtra("email", email);
        i.putExtra("password", pwd);
        i.putExtra("callback", callback);
        return i;
    }

    /**
     * Same as buildLoginIntent, but carries a token instead of a password.
     */
    private Intent buildTokenIntent(String email, String token, PendingIntent callback) {
        Intent i = new Intent(context, TalkeyService.class);
        i.putExtra("email", email);
        i.putExtra("token", token);
        i.putExtra("callback", callback);
        return i;
    }

    /**
     * Like every account call below, it only queues the request; the result comes back through
     * callback.
     */
    public void signUpEmail(String email, String pwd, PendingIntent callback) {
        Intent i = buildLoginIntent(email, pwd, callback);
        i.setAction("https://api.replies.example/talkey/user/sign-up/email");
        context.startService(i);
    }

    public void loginEmail(String email, String pwd, PendingIntent callback) {
        Intent i = buildLoginIntent(email, pwd, callback);
        i.setAction("https://api.replies.example/talkey/user/login/email");
        context.startService(i);
    }

    public void loginGoogle(String email, String token, PendingIntent callback) {
        Intent i = buildTokenIntent(email, token, callback);
        i.setAction("https://api.replies.example/talkey/user/login/google");
        context.startService(i);
    }

    public void loginFacebook(String email, String token, PendingIntent callback) {
        Intent i = buildTokenIntent(email, token, callback);
        i.setAction("https://api.replies.example/talkey/user/login/facebook");
        context.startService(i);
    }

    public void deleteAccount(String email, String token, PendingIntent callback) {
        Intent i = buildTokenIntent(email, token, callback);
        i.setAction("https://api.replies.example/talkey/user/delete");
        context.startService(i);
    }

    /**
     * Logging out does not clear the email or token stored here; that is left to the caller.
     */
    public void logout(String email, String token, PendingIntent callback) {
        Intent i = buildTokenIntent(email, token, callback);
        i.setAction("https://api.replies.example/talkey/user/logout");
        context.startService(i);
    }

    /**
     * Picks what a notification tap opens for the messenger type and reply record. The
     * PendingIntent request code is the record code, so each conversation gets its own
     * PendingIntent, and FLAG_UPDATE_CURRENT replaces the extras of an existing one.
     */
    public PendingIntent getNotifPendingIntent(Context context, int type, int code, int actionIndex) {
        PendingIntent pendingIntent;
        // Types 0 and 2 open the SMS app. Every other type first tries the reply action stored
        // under actionIndex.
        if (type != 2 && type != 0) {
            try {
                Logger.debug(TAG, "id :16842960");
                // If the codes do not match, this deliberately throws into the fallback. A null
                // action list or an out-of-range actionIndex also ends up in the same catch.
                if (code != NotificationListener.actions.get(actionIndex).getNotiCode()) {
                    throw new Exception("Exception thrown");
                }
                // The reply action's own PendingIntent is returned unchanged when its notification
                // code matches.
                pendingIntent = NotificationListener.actions.get(actionIndex).getIntent();
                Logger.debug(TAG, "intent found");
            } catch (Exception e) {
                // Fall back to launching the messenger app itself
                Intent launchIntent;
                // Types 3, 4, 5, 7, 8 and 9 map to the six messenger packages; any other type
                // leaves launchIntent null.
                switch (type) {
                    case 3:
                        launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.whatsapp");
                        break;
                    case 4:
                        launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.facebook.orca");
                        break;
                    case 5:
                        launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.kakao.talk");
                        break;
                    case 7:
                        launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.google.android.talk");
                        break;
                    case 8:
                        launchIntent = context.getPackageManager().getLaunchIntentForPackage("org.telegram.messenger");
                        break;
                    case 9:
                        launchIntent = context.getPackageManager().getLaunchIntentForPackage("jp.naver.line.android");
                        break;
                    default:
                        launchIntent = null;
                        break;
                }
                pendingIntent = PendingIntent.getActivity(context, code, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        } else {
            Intent launchIntent;
            // From API 19 the current default SMS app is launched; older builds target the stock
            // messaging conversation list directly.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                launchIntent = context.getPackageManager().getLaunchIntentForPackage(Telephony.Sms.getDefaultSmsPackage(context));
            } else {
                launchIntent = new Intent(Intent.ACTION_MAIN);
                launchIntent.setType("vnd.android-dir/mms-sms");
                launchIntent.setComponent(new ComponentName("com.android.mms", "com.android.mms.ui.ConversationList"));
            }
            // setFlags replaces any flags already on the launch intent with
            // FLAG_ACTIVITY_CLEAR_TOP alone.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            pendingIntent = PendingIntent.getActivity(context, code, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    /**
     * Looks up the sender as a phone number and sets its display name and photo URI on the
     * message. With no contact row, the name falls back to the raw sender and the photo becomes
     * null; with a null cursor or denied permission, the message is left as it is.
     */
    private void loadContactInfo(TalkeyMessage messageInfo) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_DENIED) {
            // Encoding the sender keeps characters such as "+" or "/" from changing the lookup
            // URI's path.
            Uri lookupUri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(messageInfo.from));
            Cursor contactsCursor = context.getContentResolver().query(
                    lookupUri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI},
                    null,
                    null,
                    null);
            String displayName = null;
            String photoUri = null;

            if (contactsCursor != null) {
                if (contactsCursor.moveToFirst()) {
                    displayName = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    photoUri = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
                }

                try {
                    if (contactsCursor != null && !contactsCursor.isClosed()) {
                        contactsCursor.close();
                    }
                } catch (Exception e) {
                    Logger.debug(TAG, "cursor error: " + e);
                }
                if (displayName != null) {
                    messageInfo.name = displayName;
                } else {
                    messageInfo.name = messageInfo.from;
                }
                messageInfo.photo = photoUri;
            }
        }
    }

    /**
     * Behaves like isPackageInstalled: true exactly when getPackageInfo succeeds for the name.
     */
    public boolean isPackageAvailable(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Runs the HTTP GET on a new thread but joins it at once, so the caller still blocks until the
     * download ends. Returns null on any failure or when the data cannot be decoded.
     */
    public Bitmap downloadBitmap(final String url) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient client = new DefaultHttpClient();
                HttpGet getRequest = new HttpGet(url);

                try {
                    Logger.debug(TAG, "Link: " + url);
                    HttpResponse response = client.execute(getRequest);
                    final HttpEntity entity = response.getEntity();

                    InputStream is = new BufferedHttpEntity(entity).getContent();
                    // decodeStream returns null for data it cannot decode, so a successful
                    // response can still yield null.
                    picture = BitmapFactory.decodeStream(is);
                    Logger.debug(TAG, "Bitmap complete");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                    Logger.debug(TAG, "get image error- url error");
                    picture = null;
                } catch (IOException e1) {
                    e1.printStackTrace();
                    Logger.debug(TAG, "get image error- wrong image error");
                    picture = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    picture = null;
                }
            }
        });

        // Starting and joining right away means only one download runs per call, and the shared
        // picture field is settled before the return.
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return picture;
    }
}
