package co.mirivik.app.talkey.message;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.RemoteInput;

import co.mirivik.app.talkey.logging.Logger;

/**
 * A parcelable copy of a RemoteInput. choices stays null when the source gives none.
 */
public class WearMessage implements Parcelable {

    private static final String TAG = WearMessage.class.getSimpleName();

    private final String key;
    private final String label;
    private String[] choices;
    private final boolean allowFreeFormInput;
    private final Bundle extras;

    public WearMessage(RemoteInput remoteInput) {
        Logger.debug(TAG, "1");
        this.key = remoteInput.getResultKey();
        Logger.debug(TAG, "2");
        this.label = remoteInput.getLabel().toString();
        Logger.debug(TAG, "3");

        // Each entry is converted with toString. A null source array leaves choices null.
        if (remoteInput.getChoices() != null) {
            this.choices = new String[remoteInput.getChoices().length];
            Logger.debug(TAG, "4");
            for (int i = 0; i < remoteInput.getChoices().length; i++) {
                this.choices[i] = remoteInput.getChoices()[i].toString();
            }
        }

        Logger.debug(TAG, "5");
        this.allowFreeFormInput = remoteInput.getAllowFreeFormInput();
        Logger.debug(TAG, "6");
        this.extras = remoteInput.getExtras();
        Logger.debug(TAG, "7");
    }

    /**
     * The result has the same length and order as remoteInputs. A null array throws.
     */
    public static WearMessage[] fromCompatArray(RemoteInput[] remoteInputs) {
        Logger.debug(TAG, "1");
        WearMessage[] wearArray = new WearMessage[remoteInputs.length];
        Logger.debug(TAG, "2");
        for (int i = 0; i < remoteInputs.length; i++) {
            wearArray[i]  = new WearMessage(remoteInputs[i]);
        }
        Logger.debug(TAG, "3");
        return wearArray;
    }

    public RemoteInput toCompat() {
        RemoteInput.Builder builder =
                new RemoteInput.Builder(key);
        builder.setLabel(label);
        builder.setChoices(choices);
        builder.setAllowFreeFormInput(allowFreeFormInput);
        builder.addExtras(extras);
        return builder.build();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor: key, label, choices, allowFreeFormInput, extras.
        dest.writeString(key);
        dest.writeString(label);
        dest.writeStringArray(choices);
        // allowFreeFormInput is stored as one byte, 1 or 0. On reading, any nonzero byte is taken as true.
        dest.writeByte((byte) (allowFreeFormInput? 0x01 : 0x00));
        dest.writeBundle(extras);
    }

    protected WearMessage(Parcel in) {
        key = in.readString();
        label = in.readString();
        choices = in.createStringArray();
        allowFreeFormInput = in.readByte() != 0x00;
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
