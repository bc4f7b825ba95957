/*
 * Holds a request's target, text, index, received message, notification code, test flag and
 * action. It copies them to and from Intent extras and a Wear DataMap under identical key names,
 * so each reader recovers what the matching writer stored.
 */
package co.mirivik.app.talkey.message;

import android.content.Intent;

import com.google.android.gms.wearable.DataMap;

public class MessageRequest implements MessageDataMapper {

    public String recvMsg = "";
    public String to = "";
    public String text = "";
    public int isTest = 1;
    public int idx = -1;
    public int notiCode = 0;
    public int action = -1;

    public MessageRequest() {
    }

    /**
     * Sets only the five given fields; isTest stays 1 and action stays -1.
     */
    public MessageRequest(String to, String text, int idx, String recvMsg, int notiCode) {
        this.to = to;
        this.text = text;
        this.idx = idx;
        this.recvMsg = recvMsg;
        this.notiCode = notiCode;
    }

    public void writeToIntent(Intent intent) {
        intent.putExtra("to", to);
        intent.putExtra("text", text);
        intent.putExtra("isTest", isTest);
        intent.putExtra("idx", idx);
        intent.putExtra("noti_code", notiCode);
        intent.putExtra("action", action);
        intent.putExtra("recv_msg", recvMsg);
    }

    /**
     * A missing idx reads back as 100, not the field's initial -1, and missing isTest and action
     * fall back to 1 and -1. A missing string extra becomes null rather than an empty string.
     */
    public void readFromIntent(Intent intent) {
        recvMsg = intent.getStringExtra("recv_msg");
        to = intent.getStringExtra("to");
        text = intent.getStringExtra("text");
        isTest = intent.getIntExtra("isTest", 1);
        idx = intent.getIntExtra("idx", 100);
        notiCode = intent.getIntExtra("noti_code", 0);
        action = intent.getIntExtra("action", -1);
    }

    @Override
    public void populateDataMap(DataMap dataMap) {
        dataMap.putString("recv_msg", recvMsg);
        dataMap.putString("to", to);
        dataMap.putString("text", text);
        dataMap.putInt("isTest", isTest);
        dataMap.putInt("idx", idx);
        dataMap.putInt("noti_code", notiCode);
        dataMap.putInt("action", action);
    }

    @Override
    public void readDataMap(DataMap dataMap) {
        recvMsg = dataMap.getString("recv_msg");
        to = dataMap.getString("to");
        text = dataMap.getString("text");
        isTest = dataMap.getInt("isTest", 1);
        idx = dataMap.getInt("idx", 100);
        notiCode = dataMap.getInt("noti_code", 0);
        action = dataMap.getInt("action", -1);
    }
}
