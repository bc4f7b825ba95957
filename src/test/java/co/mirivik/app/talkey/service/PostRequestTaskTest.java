/*
 * Runs PostRequestTask against a loopback HTTP server that records each request's method and body
 * and always answers with the same two-line text, using whatever status the test has set. The
 * callback target is an Activity, built fresh for every call. The post helper starts the task,
 * blocks on its result, then idles the main looper so the callback runs before its single result
 * is read. The server handler and the test share the status field and the bodies list, so setting
 * status between calls changes only the later answers.
 */
package co.mirivik.app.talkey.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** PostRequestTask posts its form and hands the answer to its StatusCallback. */
@RunWith(RobolectricTestRunner.class)
public class PostRequestTaskTest {

    /** The callback must also be a Context: the task builds its progress dialog on it. */
    public static class Host extends Activity implements StatusCallback {
        /**
         * Results in arrival order; post expects exactly one per host because it builds a new host
         * for every call.
         */
        final List<String> results = new ArrayList<>();

        @Override
        public void onStatus(String result) {
            results.add(result);
        }
    }

    private HttpServer http;
    private final List<String> bodies = new ArrayList<>();
    private int status = 200;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS choose a free port, which post reads back through getAddress; backlog
        // 0 takes the server's default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/form", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buf = new byte[1024];
                // read returns -1 at end of stream, which ends the loop; a zero read ends it too.
                for (int n; (n = in.read(buf)) > 0; )
                    body.write(buf, 0, n);
            }
            bodies.add(exchange.getRequestMethod() + " " + body.toString("UTF-8"));
            // Leading spaces, an inner newline and trailing whitespace let the test see how the
            // task shapes the body: the first assertion expects "code-42second line", lines
            // trimmed and joined with no separator.
            byte[] answer = "  code-42\nsecond line \n".getBytes(StandardCharsets.UTF_8);
            // The exact length is announced, so the client reads a fixed-length body.
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        http.start();
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    private String post(HashMap<String, String> form) throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        PostRequestTask task = new PostRequestTask(host, form);
        task.execute(new String[] {"http://127.0.0.1:" + http.getAddress().getPort() + "/form"});
        // Waits up to ten seconds for the background work; idling the looper before it finishes
        // would find no callback queued.
        task.get(10, TimeUnit.SECONDS);
        // Robolectric holds main-looper work until idled, so the callback only runs here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, host.results.size());
        return host.results.get(0);
    }

    @Test
    public void postsFormAndHandsBodyToCallback() throws Exception {
        HashMap<String, String> form = new HashMap<>();
        form.put("a b", "x&y");
        assertEquals("code-42second line", post(form));
        // The form is URL-encoded: the space in the key becomes "+" and the "&" in the value
        // becomes "%26".
        assertEquals("POST a+b=x%26y", bodies.get(0));

        // any status but 200 hands on an empty result
        status = 500;
        // The server still sends its body with status 500, but the callback gets "" instead.
        assertEquals("", post(new HashMap<String, String>()));
    }
}
