/*
 * Base class for Robolectric tests that run MainActivity against a StubServer started fresh for
 * each test. startServer points Constants.SERVER and the feature flags at that setup before any
 * test calls start, and stopServer shuts it down. The helpers run the main looper, poll for
 * results of server calls, and find the current screen, the latest dialog and small maps.
 */
package com.gardalio.webtic2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Runs MainActivity against the stub server, started for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;
    protected MainActivity activity;
    protected MyStateManager state;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        // The static Constants are read when screens build their URLs, so they are set before
        // start.
        Constants.SERVER = server.url();
        Constants.HaveTicketo = true;
        Constants.SingleCinema = false;
        Constants.HaveProvinces = false;
        Constants.HaveHome = true;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected MainActivity start() {
        // setup drives the activity through create, start and resume, so the tabs exist on return.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        state = ((DataManager) activity.getApplication()).getStateManager();
        // Runs the tasks queued on the main looper, such as the first tab's fragment transaction.
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's server calls finish and their callbacks run, until done holds. */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds; the sleep lets the app's server calls
        // reply, and idle then runs the callbacks they posted.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Still false after the last round fails the test here.
        assertTrue(done.call());
    }

    /** The screen on top of the current tab. */
    protected Fragment screen() {
        // The screen is the child of the current tab's container at container_framelayout.
        return state.getCurFragment().getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    protected static AlertDialog dialog() {
        // The most recent dialog, which may already be closed, so callers check isShowing.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for a dialog showing the message. */
    protected static void waitForDialog(final String message) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // String.valueOf turns a missing message into "null", so the comparison does not
                // throw.
                return dialog() != null && dialog().isShowing() && message.equals(String.valueOf(shadowOf(dialog()).getMessage()));
            }
        });
    }

    protected static HashMap<String, String> map(String... keysAndValues) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Arguments come in key, value pairs: map("a", "1", "b", "2") gives {a=1, b=2}; an odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
