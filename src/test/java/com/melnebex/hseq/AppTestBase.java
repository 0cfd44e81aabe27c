package com.melnebex.hseq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.melnebex.hseq.models.SidebarModule;

import no.melnebex.hseq.ilc.R;
import no.melnebex.stubserver.HseqServer;
import no.melnebex.utils.AppConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.Callable;

/**
 * Runs the app as a user would: from its launcher, with the server stand-in answering the host names
 * in the code (the JVM's hosts file points them at this machine).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected HseqServer server;

    @Before
    public void startServer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new HseqServer();
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until nothing is left to do now. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets timers, background work and the main looper run until the condition holds (10 s at most). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited 10 s in vain");
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the activity starts another one and returns that intent. */
    protected static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Shows the activity that the intent names, as the system would, checking it is the expected one. */
    protected static <T extends Activity> T open(Intent intent, Class<T> expected) {
        assertNotNull(intent.getComponent());
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Opens the activity that `from` starts next. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        return open(nextStarted(from), expected);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Starts the app from its launcher and taps the splash screen, which skips its wait, until it goes on. */
    protected static Intent startApp() throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                if (shadowOf(splash).peekNextStartedActivity() == null) {
                    splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                }
                return shadowOf(splash).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Starts the app and logs in with the configured user. */
    protected MasterActivity startLoggedIn() throws Exception {
        LoginActivity login = open(startApp(), LoginActivity.class);
        type(login, R.id.et_username, AppConfiguration.LOGIN_USERNAME);
        type(login, R.id.et_password, AppConfiguration.LOGIN_PASSWORD);
        click(login, R.id.b_next);
        return follow(login, MasterActivity.class);
    }

    /** Taps the sidebar's module with the given id and returns the fragment then shown. */
    protected static Fragment openModule(MasterActivity master, String moduleId) {
        ListView list = (ListView) master.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SidebarModule) list.getAdapter().getItem(i)).getId().equals(moduleId)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return shownFragment(master);
            }
        }
        throw new AssertionError("no module " + moduleId + " in the sidebar");
    }

    protected static Fragment shownFragment(MasterActivity master) {
        master.getSupportFragmentManager().executePendingTransactions();
        return master.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
    }
}
