/*
 * onCreate checks READ_SMS and either runs analyse at once or asks for the permission, and
 * onRequestPermissionsResult then runs it or shows the refusal text. analyse reads the body of
 * every sent SMS, counts the short ones, ranks them by count, keeps the top MAX_REPLIES, writes
 * them through AppSettings and shows them. When nothing qualifies, the status says so and the
 * stored list is left as it was.
 */
package co.mirivik.app.talkey.smsanal;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.service.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Smart preset: counts the short messages the user has sent by SMS and stores the most used ones
 * as the default replies, in the "index|text" form the default reply list reads.
 */
public class SmsAnalysis extends AppCompatActivity implements View.OnClickListener {
    private static final String tag = SmsAnalysis.class.getSimpleName();
    /**
     * This activity's own request code, matched in onRequestPermissionsResult to tell this request
     * apart from others.
     */
    private static final int REQUEST_READ_SMS = 3001;
    /** Longest message, in characters, that counts as a short reply. */
    private static final int MAX_LENGTH = 30;
    /** Most replies stored. */
    private static final int MAX_REPLIES = 10;

    private AppSettings settings;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_analysis);
        settings = new AppSettings(this);
        statusText = (TextView) findViewById(R.id.sms_analysis_status);
        findViewById(R.id.back_key).setOnClickListener(this);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            analyse();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SMS}, REQUEST_READ_SMS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_READ_SMS) {
            // An empty grantResults means the request was interrupted, and it is treated as a
            // refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                analyse();
            } else {
                statusText.setText(getString(R.string.sms_analysis_no_permission));
            }
        }
    }

    private void analyse() {
        // Counts each trimmed message; the first seen of equally used messages comes first.
        final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        // Only the body column is read, and the sort order is null, so the provider's default
        // order decides which text is seen first.
        Cursor cursor = getContentResolver().query(Telephony.Sms.Sent.CONTENT_URI,
                new String[]{Telephony.Sms.BODY}, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String body = cursor.getString(0);
                    if (body == null) continue;
                    // Trimming merges texts that differ only in outer spaces, so "ok " and "ok"
                    // are counted together.
                    body = body.trim();
                    // "|" separates the index from the text in the stored list.
                    if (body.isEmpty() || body.length() > MAX_LENGTH || body.contains("|")) continue;
                    Integer count = counts.get(body);
                    counts.put(body, count == null ? 1 : count + 1);
                }
            } finally {
                // Closed in finally, so the cursor is released even if reading throws.
                cursor.close();
            }
        }

        ArrayList<String> replies = new ArrayList<String>(counts.keySet());
        Collections.sort(replies, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // Every count is at least 1 and at most the number of messages, so b minus a
                // cannot overflow; higher counts sort first.
                return counts.get(b) - counts.get(a);
            }
        });
        if (replies.size() > MAX_REPLIES) {
            // Copies the sublist, so replies no longer depends on the longer list behind it.
            replies = new ArrayList<String>(replies.subList(0, MAX_REPLIES));
        }
        Logger.log(tag, "sent messages found: " + counts.size() + ", kept: " + replies.size());

        if (replies.isEmpty()) {
            statusText.setText(getString(R.string.sms_analysis_none));
            return;
        }
        // The HashSet keeps no order, so the rank is carried in the prefix: counts of ok 5, yes 2
        // and no 5, first seen in that order, store 0|ok, 1|no and 2|yes.
        Set<String> list = new HashSet<String>();
        for (int i = 0; i < replies.size(); i++) {
            list.add(i + "|" + replies.get(i));
        }
        // Marks the default list as initialised, so the defaults never replace the preset.
        settings.initMessageList(false);
        settings.setDefaultList(list);
        // The done text is formatted with the number of replies kept, which is at most
        // MAX_REPLIES.
        statusText.setText(getString(R.string.sms_analysis_done, replies.size()));
        ((ListView) findViewById(R.id.sms_analysis_list)).setAdapter(
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, replies));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_key) {
            finish();
        }
    }
}
