/*
 * Static helpers that let tests run the app's network and service work inside Robolectric. start()
 * builds an ApiServer with the credentials from the test string resources and writes its host into
 * AppSettings, so it must be called before the code that reads the API host; stop() shuts it down.
 * runServices() drains the started-service queue and runs chosen services synchronously, waitFor()
 * pumps the main looper until a condition holds, and Sends records every PendingIntent.send in
 * static lists that tests read and clear.
 */
package co.mirivik.app.talkey;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import co.mirivik.app.talkey.service.AppSettings;
import co.mirivik.app.talkey.stub.ApiServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * Test helper: starts the API server stand-in and points the app's API host setting at it, runs
 * the services the app started (as the OS would), and waits for the answers Volley delivers on the
 * main looper.
 */
public final class TestServer {

    /**
     * Only static members, so instances are not needed.
     */
    private TestServer() {
    }

    /** Starts the server stand-in (with the app's fixed test account) and sets the API host to it. */
    public static ApiServer start() {
        Context context = RuntimeEnvironment.getApplication();
        ApiServer server = new ApiServer(context.getString(R.string.test_id), context.getString(R.string.test_token));
        try {
            server.start(0);
        } catch (IOException e) {
            // The IOException is rethrown unchecked so test methods need not declare it.
            throw new IllegalStateException(e);
        }
        // The host is read back from the running server and stored, so every API call the app
        // makes afterwards goes to it.
        new AppSettings(context).setApiHost(server.getHost());
        return server;
    }

    public static void stop(ApiServer server) {
        // Accepts null so a tearDown can call it even when start() failed.
        if (server != null)
            server.stop();
    }

    /**
     * Takes every service start the app made so far, oldest first: runs those of the given classes
     * (an IntentService handles its intent and ends, as the OS runs it) and returns the others.
     */
    @SafeVarargs
    public static List<Intent> runServices(Class<? extends Service>... classes) {
        List<Class<? extends Service>> run = Arrays.asList(classes);
        List<Intent> others = new ArrayList<>();
        Intent intent;
        // Reads until the queue is empty, so services started by a service run here are also taken
        // in the same call.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> match = null;
            for (Class<? extends Service> c : run)
                if (intent.getComponent() != null && c.getName().equals(intent.getComponent().getClassName()))
                    match = c;
            if (match == null) {
                others.add(intent);
                continue;
            }
            ServiceController<? extends Service> controller = Robolectric.buildService(match, intent).create();
            if (controller.get() instanceof IntentService) {
                try {
                    // onHandleIntent is protected; looking it up on IntentService and invoking it
                    // reaches the subclass's override on the test thread.
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(controller.get(), intent);
                } catch (ReflectiveOperationException e) {
                    // For an InvocationTargetException the cause is the app's own exception, so
                    // that is what surfaces.
                    throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                }
                // Destroying right after one intent copies an IntentService stopping once its work
                // is done.
                controller.destroy();
            } else {
                controller.startCommand(0, 1);
            }
        }
        return others;
    }

    /** Runs the main looper until done holds; fails after 10 seconds. */
    public static void waitFor(BooleanSupplier done) {
        // Uses a wall-clock deadline, because the wait is for work on real background threads.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first delivers any responses already posted to the main looper before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting");
            try {
                // A short sleep gives background threads time before the looper is pumped again.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Records the result code and intent of each PendingIntent.send(context, code, intent); use with
     * {@code @Config(shadows = TestServer.Sends.class)} and clear {@link #codes}/{@link #intents} first.
     */
    @Implements(PendingIntent.class)
    public static class Sends extends ShadowPendingIntent {
        /**
         * The lists are static and shared across tests, and nothing here clears them.
         */
        public static final List<Integer> codes = new ArrayList<>();
        public static final List<Intent> intents = new ArrayList<>();

        @Implementation
        @Override
        protected void send(Context context, int code, Intent intent) throws PendingIntent.CanceledException {
            codes.add(code);
            intents.add(intent);
            // Calling super after recording keeps the normal shadow behaviour, so the intent is
            // still delivered.
            super.send(context, code, intent);
        }
    }
}
