/*
 * Sends SMS and MMS broadcasts into the app with Build.VERSION.SDK_INT forced to 19, then checks
 * what reaches TalkeyService by reading back every started service whose action is the
 * reply-request address as a TalkeyMessage. MmsStore is registered as the provider for the "mms"
 * authority: it answers by URI shape, keeps every cursor it returns and counts id lookups, so
 * tests can check retries and that cursors get closed. MmsStore's statics, SDK_INT and the default
 * time zone are all process-wide, so setUp resets the store and tearDown restores the saved SDK
 * level and zone.
 */
package co.mirivik.app.talkey.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import co.mirivik.app.talkey.message.TalkeyMessage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

/**
 * SMS and MMS broadcasts as a phone below API 21 delivers them (the receivers act only there, so
 * the tests let Build.VERSION.SDK_INT say 19); the message goes on to TalkeyService.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {

    /**
     * sentOn keeps only started services with this action and ignores the rest.
     */
    private static final String REPLY_REQUEST = "https://api.replies.example/talkey/reply";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test changes them, so tearDown can
     * restore them.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private final TimeZone zone = TimeZone.getDefault();

    /** The phone's MMS store: one message, its sender and its parts; every cursor it hands out. */
    public static class MmsStore extends ContentProvider {
        /**
         * In milliseconds; the message row reports it divided by 1000, as seconds.
         */
        static long date;
        static Object[][] parts;
        static final List<Cursor> cursors = new ArrayList<>();
        /**
         * Counts queries that pass a projection, which the retry test reads as attempts: 1 after
         * 10 seconds, 5 after 25.
         */
        static int idQueries;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c;
            // Checked in order: the sender (path ending "/addr"), the part list (path exactly
            // "/part", so "/part/1" doesn't match), an id lookup if a projection is given,
            // otherwise the message row.
            if (uri.getPath().endsWith("/addr")) {
                c = new MatrixCursor(new String[]{"address"});
                c.addRow(new Object[]{"+15550100"});
            } else if (uri.getPath().equals("/part")) {
                c = new MatrixCursor(new String[]{"mid", "_id", "ct", "_data", "text"});
                for (Object[] part : parts) c.addRow(part);
            } else if (projection != null) {
                idQueries++;
                c = new MatrixCursor(new String[]{"_id"});
                c.addRow(new Object[]{"7"});
            } else {
                c = new MatrixCursor(new String[]{"_id", "thread_id", "date"});
                c.addRow(new Object[]{"7", 1, date / 1000});
            }
            // Every cursor is kept so the last test can assert all of them were closed.
            cursors.add(c);
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        // Each test starts with a non-empty token; the first test clears it.
        new AppSettings(app).setToken("token-123456");
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        MmsStore.cursors.clear();
        MmsStore.idQueries = 0;
        MmsStore.date = System.currentTimeMillis();
        Robolectric.buildContentProvider(MmsStore.class).create("mms");
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        TimeZone.setDefault(zone);
    }

    private static void oldPhone() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
    }

    /** The messages sent on to TalkeyService for smart replies. */
    private List<TalkeyMessage> sentOn() {
        List<TalkeyMessage> sent = new ArrayList<>();
        Intent i;
        // Each call removes one started intent, so the queue is drained fully.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (REPLY_REQUEST.equals(i.getAction())) {
                TalkeyMessage m = new TalkeyMessage();
                m.readFromIntent(i);
                sent.add(m);
            }
        }
        return sent;
    }

    /** One SMS-DELIVER PDU from +15550100 in UCS-2, part seq of total of a long message. */
    private static byte[] pdu(String text, int seq, int total) {
        // UTF-16BE gives the two-byte UCS-2 encoding of BMP text.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The length byte counts the six bytes that follow it in head plus the body: "Are you free
        // tonight?" is 42 bytes, giving 48.
        byte[] head = {0x00, 0x44, 0x08, (byte) 0x91, 0x51, 0x55, 0x10, 0x00, 0x00, 0x08,
                0x52, 0x10, 0x10, 0x21, 0x43, 0x00, 0x00, (byte) (6 + body.length),
                0x05, 0x00, 0x03, 0x2A, (byte) total, (byte) seq};
        byte[] pdu = new byte[head.length + body.length];
        System.arraycopy(head, 0, pdu, 0, head.length);
        System.arraycopy(body, 0, pdu, head.length, body.length);
        return pdu;
    }

    private void receiveSms(byte[]... pdus) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The cast passes the PDU arrays as one Object[] extra, not as a single varargs element.
        sms.putExtra("pdus", (Object[]) pdus);
        app.sendOrderedBroadcast(sms, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void receiveMms() {
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
        push.setType("application/vnd.wap.mms-message");
        // Delivered as the OS does; Robolectric's manifest receivers drop the filter's MIME type.
        new MMSReceiver().onReceive(app, push);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void smsNotTakenHereStillReachesTheMessagingApp() {
        final List<Intent> messagingApp = new ArrayList<>();
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // At priority 0 this receiver plays the messaging app; one delivery shows the ordered
        // broadcast went on to it.
        filter.setPriority(0);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messagingApp.add(intent);
            }
        }, filter);
        // With an empty token, the message must still get through to the messaging app.
        new AppSettings(app).setToken("");
        oldPhone();

        receiveSms(pdu("Are you free tonight?", 1, 1));
        assertEquals(1, messagingApp.size());
    }

    @Test
    public void longSmsInPartsIsOneMessage() {
        oldPhone();
        // Two parts with the same reference byte in head and a total of 2 must come out as one
        // joined message.
        receiveSms(pdu("Are you free ", 1, 2), pdu("tonight?", 2, 2));
        List<TalkeyMessage> sent = sentOn();
        assertEquals(1, sent.size());
        assertEquals("+15550100", sent.get(0).from);
        assertEquals("Are you free tonight?", sent.get(0).text);
    }

    @Test
    public void mmsWithEmptyTextIsRetriedOffTheMainThreadThenSentAsPlaceholder() {
        // One text part with no data path and empty text, so there is no text to read.
        MmsStore.parts = new Object[][]{{"7", "1", "text/plain", null, ""}};
        oldPhone();
        receiveMms();
        idleFor(10);
        // One try ran; the next ones wait on the looper instead of holding the main thread.
        assertEquals(1, MmsStore.idQueries);
        idleFor(15);
        // After 25 seconds in all, five lookups have run and the message goes on with the
        // placeholder text.
        assertEquals(5, MmsStore.idQueries);
        List<TalkeyMessage> sent = sentOn();
        assertEquals(1, sent.size());
        assertEquals("(Sorry, cannot get your MMS message)", sent.get(0).text);
    }

    @Test
    public void mmsStoredJustBeforeTheHourKeepsItsParagraphsAndClosesItsCursors() {
        // Local time now is 3 minutes past the hour; the MMS was stored 6 minutes ago.
        long now = System.currentTimeMillis();
        // Minute of the hour in UTC; an offset of (3 - minute) minutes puts local time at minute
        // 3, e.g. minute 50 gives -47 minutes, so the MMS date six minutes earlier falls at minute
        // 57 of the previous local hour.
        int minute = (int) (now / 60000 % 60);
        TimeZone.setDefault(new SimpleTimeZone((3 - minute) * 60000, "test"));
        MmsStore.date = now - 6 * 60000;
        MmsStore.parts = new Object[][]{{"7", "1", "text/plain", "/mms/part1", null}};
        // The part's content URI returns a body with a blank line, which must survive unchanged.
        shadowOf(app.getContentResolver()).registerInputStream(Uri.parse("content://mms/part/1"),
                new ByteArrayInputStream("Hi Sam,\n\nSee you at eight.\nBye".getBytes(StandardCharsets.UTF_8)));
        oldPhone();
        receiveMms();
        idleFor(10);

        List<TalkeyMessage> sent = sentOn();
        assertEquals(1, sent.size());
        assertEquals("Hi Sam,\n\nSee you at eight.\nBye", sent.get(0).text);
        // Every cursor handed out, including the address and part queries, must be closed.
        for (Cursor c : MmsStore.cursors) assertTrue(c.isClosed());
    }
}
