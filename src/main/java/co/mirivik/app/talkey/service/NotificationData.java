/*
 * Carries six nullable strings describing one notification (title, text, action key, package,
 * result key and sender) and lets them pass between components as a Parcelable. The Parcel
 * constructor and writeToParcel together form one wire format. Both walk the fields in the same
 * order, so a field added or moved in one must be changed in the other.
 */
package co.mirivik.app.talkey.service;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationData implements Parcelable{

    /**
     * These initial values never survive construction: both constructors assign all six fields,
     * and the no-arg one sets them to null.
     */
    String title="";
    String text="";
    String actionKey = null;
    String packageName = "";
    String resultKey = null;
    String sender = "";

    public NotificationData(){
        title = null;
        text = null;
        actionKey = null;
        packageName = null;
        resultKey = null;
        sender = null;

    }


    /**
     * Reads in exactly the order writeToParcel writes. Each value may come back null, since
     * writeString accepts null.
     */
    protected NotificationData(Parcel in) {
        title = in.readString();
        text = in.readString();
        actionKey = in.readString();
        packageName = in.readString();
        resultKey = in.readString();
        sender = in.readString();
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel.
     */
    public static final Creator<NotificationData> CREATOR = new Creator<NotificationData>() {
        @Override
        public NotificationData createFromParcel(Parcel in) {
            return new NotificationData(in);
        }

        @Override
        public NotificationData[] newArray(int size) {
            return new NotificationData[size];
        }
    };

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getResultKey() {

        return resultKey;
    }

    public String getPackageName() {

        return packageName;
    }

    public String getText() {

        return text;
    }

    public String getTitle() {

        return title;
    }

    public String getActionKey() {
        return actionKey;
    }

    public void setResultKey(String resultKey) {
        this.resultKey = resultKey;
    }


    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setActionKey(String actionKey) {
        this.actionKey = actionKey;
    }

    @Override
    public int describeContents() {
        // No file descriptors are among the contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(title);
        parcel.writeString(text);
        parcel.writeString(actionKey);
        parcel.writeString(packageName);
        parcel.writeString(resultKey);
        parcel.writeString(sender);
    }
}
