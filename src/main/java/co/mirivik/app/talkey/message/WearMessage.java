package co.mirivik.app.talkey.message;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.RemoteInput;

import co.mirivik.app.talkey.logging.Logger;

/**
 * A parcelable copy of an action. values stays null when the source gives none.
 */
public class WearMessage implements Parcelable {

    private static final String TAG = WearMessage.class.getSimpleName();

    private final String key;
    private final String text;
    private String[] values;
    private final boolean flag;
    private final Bundle extras;

    public WearMessage(RemoteInput av) {
        Logger.debug(TAG, "1");
        this.key = av.getResultKey();
        Logger.debug(TAG, "2");
        this.text = av.getLabel().toString();
        Logger.debug(TAG, "3");

        // Each entry is converted with toString. A null source array leaves values null.
        if (av.getChoices() != null) {
            this.values = new String[av.getChoices().length];
            Logger.debug(TAG, "4");
            for (int i = 0; i < av.getChoices().length; i++) {
                this.values[i] = av.getChoices()[i].toString();
            }
        }

        Logger.debug(TAG, "5");
        this.flag = av.getAllowFreeFormInput();
        Logger.debug(TAG, "6");
        this.extras = av.getExtras();
        Logger.debug(TAG, "7");
    }

    /**
     * The result has the same length and order as actions. A null array throws.
     */
    public static WearMessage[] fromCompatArray(RemoteInput[] actions) {
        Logger.debug(TAG, "1");
        WearMessage[] wearArray = new WearMessage[actions.length];
        Logger.debug(TAG, "2");
        for (int i = 0; i < actions.length; i++) {
            wearArray[i]  = new WearMessage(actions[i]);
        }
        Logger.debug(TAG, "3");
        return wearArray;
    }

    public RemoteInput toCompat() {
        RemoteInput.Builder actionBuilder =
                new RemoteInput.Builder(key);
        actionBuilder.setLabel(text);
        actionBuilder.setChoices(values);
        actionBuilder.setAllowFreeFormInput(flag);
        actionBuilder.addExtras(extras);
        return actionBuilder.build();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor: key, text, values, flag, extras.
        dest.writeString(key);
        dest.writeString(text);
        dest.writeStringArray(values);
        // flag is stored as one byte, 1 or 0. On reading, any nonzero byte is taken as true.
        dest.writeByte((byte) (flag? 0x01 : 0x00));
        dest.writeBundle(extras);
    }

    protected WearMessage(Parcel in) {
        key = in.readString();
        text = in.readString();
        values = in.createStringArray();
        flag = in.readByte() != 0x00;
        extras = in.readBundle();
    }

    public static final Creator<WearMessage> CREATOR = new Creator<WearMessage>() {
        @Override
        public WearMessage createFromParcel(Parcel in) {
            return new WearMessage(in);
        }

        @Override
        public WearMessage[] newArray(int size) {
            return new WearMessage[size];
        }
    };
}
