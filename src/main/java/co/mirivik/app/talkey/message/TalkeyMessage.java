/*
 * Carries one message's content and display settings, along with an optional WearMessage and
 * PendingIntent. It converts that data among three forms: a Parcel, Intent extras and a Wear
 * DataMap. The Parcel form is positional, so the constructor and writeToParcel must handle fields
 * in the same order, while the Intent and DataMap forms are keyed by name. Only the Parcel form
 * and the full Intent form carry remoteInput and actionIntent; the DataMap form and
 * writeToIntentWithoutAction leave both out.
 */
package co.mirivik.app.talkey.message;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.DataMap;

import co.mirivik.app.talkey.logging.Logger;

public class TalkeyMessage implements Parcelable, MessageDataMapper {

    public String from = "";
    public String text = "";
    public String name = "";
    public String photo = "";
    /**
     * Starts as an empty array, but readFromIntent and readDataMap can replace it with null when
     * the replies key is absent.
     */
    public String[] replies = {};
    public int length = 0;
    public int color = 2;
    public int size = 2;
    public int notiCode = 0;
    public int msgerType = 0;
    public String showText = "";
    public int action = -1;
    public byte[] photoBytes = null;
    public String time = "";
    public String guideText = "";
    public boolean privacy = false;
    public boolean bot = false;
    public boolean vibe = false;
    public boolean sound = false;
    public WearMessage remoteInput = null;
    public PendingIntent actionIntent = null;

    public TalkeyMessage() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side alone shifts every later read. Each boolean comes back from one byte,
     * with any nonzero value meaning true.
     */
    protected TalkeyMessage(Parcel in) {
        from = in.readString();
        text = in.readString();
        name = in.readString();
        photo = in.readString();
        replies = in.createStringArray();
        length = in.readInt();
        color = in.readInt();
        size = in.readInt();
        notiCode = in.readInt();
        msgerType = in.readInt();
        showText = in.readString();
        Logger.debug("log", "show: "+showText);
        action = in.readInt();
        photoBytes = in.createByteArray();
        time = in.readString();
        guideText = in.readString();
        privacy = in.readByte() != 0;
        bot = in.readByte() != 0;
        vibe = in.readByte() != 0;
        sound = in.readByte() != 0;
        // Each nested Parcelable is read with its own class's loader so that its type can be
        // resolved.
        remoteInput = in.readParcelable(WearMessage.class.getClassLoader());
        actionIntent = in.readParcelable(PendingIntent.class.getClassLoader());
    }

    /**
     * Required by Parcelable; Android uses it to rebuild single instances and arrays from a
     * Parcel.
     */
    public static final Creator<TalkeyMessage> CREATOR = new Creator<TalkeyMessage>() {
        @Override
        public TalkeyMessage createFromParcel(Parcel in) {
            return new TalkeyMessage(in);
        }

        @Override
        public TalkeyMessage[] newArray(int size) {
            return new TalkeyMessage[size];
        }
    };

    /**
     * Writes every field, including remoteInput and actionIntent as Parcelable extras, under the
     * keys that readFromIntent expects.
     */
    public void writeToIntent(Intent intent) {
        intent.putExtra("from", from);
        intent.putExtra("text", text);
        intent.putExtra("name", name);
        intent.putExtra("photo", photo);
        intent.putExtra("replies", replies);
        intent.putExtra("length", length);
        intent.putExtra("color", color);
        intent.putExtra("size", size);
        intent.putExtra("noti_code", notiCode);
        intent.putExtra("msger_type", msgerType);
        intent.putExtra("show_text", showText);
        intent.putExtra("action", action);
        intent.putExtra("photobyte",photoBytes);
        intent.putExtra("time", time);
        intent.putExtra("guide_text", guideText);
        intent.putExtra("privacy", privacy);
        intent.putExtra("bot", bot);
        intent.putExtra("vibe", vibe);
        intent.putExtra("sound", sound);
        intent.putExtra("remote_input", remoteInput);
        intent.putExtra("action_intent", actionIntent);
    }

    /**
     * Uses the same keys as writeToIntent but leaves out remote_input and action_intent; the int
     * action field is still written. Unless the Intent already holds those two extras,
     * readFromIntent then sets both objects to null.
     */
    public void writeToIntentWithoutAction(Intent intent) {
        intent.putExtra("from", from);
        intent.putExtra("text", text);
        intent.putExtra("name", name);
        intent.putExtra("photo", photo);
        intent.putExtra("replies", replies);
        intent.putExtra("length", length);
        intent.putExtra("color", color);
        intent.putExtra("size", size);
        intent.putExtra("noti_code", notiCode);
        intent.putExtra("msger_type", msgerType);
        intent.putExtra("show_text", showText);
        intent.putExtra("action", action);
        intent.putExtra("photobyte",photoBytes);
        intent.putExtra("time", time);
        intent.putExtra("guide_text", guideText);
        intent.putExtra("privacy", privacy);
        intent.putExtra("bot", bot);
        intent.putExtra("vibe", vibe);
        intent.putExtra("sound", sound);
    }

    /**
     * Int fields use their current values as defaults, so a missing int extra leaves that field
     * unchanged, while missing strings and arrays become null. The boolean fallbacks differ:
     * privacy and bot default to false, but vibe and sound default to true even though their
     * initial values are false.
     */
    public void readFromIntent(Intent intent) {
        from = intent.getStringExtra("from");
        text = intent.getStringExtra("text");
        name = intent.getStringExtra("name");
        photo = intent.getStringExtra("photo");
        replies = intent.getStringArrayExtra("replies");
        length = intent.getIntExtra("length", length);
        color = intent.getIntExtra("color", color);
        size = intent.getIntExtra("size", size);
        notiCode = intent.getIntExtra("noti_code", notiCode);
        msgerType = intent.getIntExtra("msger_type", msgerType);
        showText = intent.getStringExtra("show_text");
        action = intent.getIntExtra("action", action);
        photoBytes = intent.getByteArrayExtra("photobyte");
        time = intent.getStringExtra("time");
        guideText = intent.getStringExtra("guide_text");
        privacy = intent.getBooleanExtra("privacy", false);
        bot = intent.getBooleanExtra("bot", false);
        vibe = intent.getBooleanExtra("vibe", true);
        sound = intent.getBooleanExtra("sound", true);
        remoteInput = intent.getParcelableExtra("remote_input");
        actionIntent = intent.getParcelableExtra("action_intent");
    }

    /**
     * Passes no explicit defaults, so absent ints and booleans take the DataMap's own defaults
     * instead of the field initializers. remoteInput and actionIntent are left as they were.
     */
    @Override
    public void readDataMap(DataMap dataMap) {
        from = dataMap.getString("from");
        text = dataMap.getString("text");
        name = dataMap.getString("name");
        photo = dataMap.getString("photo");
        replies = dataMap.getStringArray("replies");
        length = dataMap.getInt("length");
        color = dataMap.getInt("color");
        size = dataMap.getInt("size");
        notiCode = dataMap.getInt("noti_code");
        msgerType = dataMap.getInt("msger_type");
        showText = dataMap.getString("show_text");
        action = dataMap.getInt("action");
        photoBytes = dataMap.getByteArray("photobyte");
        time = dataMap.getString("time");
        guideText = dataMap.getString("guide_text");
        privacy = dataMap.getBoolean("privacy");
        bot = dataMap.getBoolean("bot");
        vibe = dataMap.getBoolean("vibe");
        sound = dataMap.getBoolean("sound");
    }

    /**
     * Writes the same keys that readDataMap reads; remoteInput and actionIntent are not stored.
     */
    @Override
    public void populateDataMap(DataMap dataMap) {
        dataMap.putString("from", from);
        dataMap.putString("text", text);
        dataMap.putString("name", name);
        dataMap.putString("photo",photo);
        dataMap.putStringArray("replies", replies);
        dataMap.putInt("length", length);
        dataMap.putInt("color", color);
        dataMap.putInt("size", size);
        dataMap.putInt("noti_code", notiCode);
        dataMap.putInt("msger_type", msgerType);
        dataMap.putString("show_text", showText);
        dataMap.putInt("action", action);
        dataMap.putByteArray("photobyte", photoBytes);
        dataMap.putString("time", time);
        dataMap.putString("guide_text", guideText);
        dataMap.putBoolean("privacy", privacy);
        dataMap.putBoolean("bot", bot);
        dataMap.putBoolean("vibe", vibe);
        dataMap.putBoolean("sound", sound);
    }

    public String getText() {
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is mirrored by the Parcel constructor. Each boolean is packed as one byte (1
     * for true, 0 for false), and nested Parcelables are written with the caller's flags.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(from);
        dest.writeString(text);
        dest.writeString(name);
        dest.writeString(photo);
        dest.writeStringArray(replies);
        dest.writeInt(length)   ;
        dest.writeInt(color)   ;
        dest.writeInt(size);
        dest.writeInt(notiCode);
        dest.writeInt(msgerType);
        dest.writeString(showText);
        Logger.debug("log", "show: "+showText);
        dest.writeInt(action);
        dest.writeByteArray(photoBytes);
        dest.writeString(time);
        dest.writeString(guideText);
        dest.writeByte((byte) (privacy ? 1 : 0));
        dest.writeByte((byte) (bot ? 1 : 0));
        dest.writeByte((byte) (vibe ? 1 : 0));
        dest.writeByte((byte) (sound ? 1 : 0));
        dest.writeParcelable(remoteInput, flags);
        dest.writeParcelable(actionIntent, flags);
    }
}
