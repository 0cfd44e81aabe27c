/*
 * Drives the app from its launcher through the AppTestBase helpers and checks three things: the
 * login screen's checks, a login done against the server, and how the sidebar, settings button,
 * broadcasts and a new intent change the fragment MasterActivity shows. Each test runs against the
 * server that AppTestBase starts before it. The steps inside a test depend on what earlier steps
 * left behind, such as a stored login or a shown fragment, so they must stay in this order.
 * serverLoginAsksTheServer sets a static flag and restores it in finally, so later tests see the
 * old value.
 */
package com.melnebex.hseq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.melnebex.hseq.ia.IAMainFragment;
import com.melnebex.hseq.info.InfoFragment;
import com.melnebex.hseq.models.SidebarModule;
import com.melnebex.hseq.news.NewsFragment;
import com.melnebex.hseq.quickreports.QuickReportsFragment;
import com.melnebex.hseq.setting.SettingsFragment;
import com.melnebex.hseq.sja.SJAMainFragment;

import no.melnebex.hseq.ilc.R;
import no.melnebex.timesheets.TimesheetListFragment;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Start, log in, navigate. */
public class StartLoginNavigateTest extends AppTestBase {

    @Test
    public void loginChecksInputAndIsRemembered() throws Exception {
        LoginActivity login = open(startApp(), LoginActivity.class);
        // The same message is expected for the empty attempt and for the wrong password.
        String bad = login.getString(R.string.login_bad_credentials);
        // the app keeps its files in the configured customer's folder
        assertEquals(Environment.getExternalStorageDirectory() + "/DCIM/Camera/.hseq/Northwind/", AppConfiguration.FILE_PATH);

        // Both fields are still empty here, and that must be refused like a wrong password.
        click(login, R.id.b_next);
        assertEquals(bad, ShadowToast.getTextOfLatestToast());
        // Clearing the recorded toast means the next check passes only if the wrong password shows
        // a toast of its own.
        ShadowToast.reset();
        type(login, R.id.et_username, "demo_user");
        type(login, R.id.et_password, "wrong");
        click(login, R.id.b_next);
        assertEquals(bad, ShadowToast.getTextOfLatestToast());
        // No activity was started, so a refused login keeps the user on the login screen.
        assertEquals(null, shadowOf(login).getNextStartedActivity());

        // Only the password changes, so the user name typed above must now be accepted and lead on
        // to MasterActivity.
        type(login, R.id.et_password, "YOUR_PASSWORD");
        click(login, R.id.b_next);
        follow(login, MasterActivity.class);

        // the next start goes on to MasterActivity after the splash screen's wait
        follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), MasterActivity.class);

        // a start whose module list is parsed after the first 3 s goes on at the wait's next turn
        ScheduledExecutorService slow = Executors.newSingleThreadScheduledExecutor();
        // Every AsyncTask started while this splash is built runs only 4 s later on the
        // scheduler's own thread. That is past the splash's first 3 s check, so the splash has to
        // look again. The override is removed right after the build so later tasks run as usual.
        ShadowPausedAsyncTask.overrideExecutor(task -> slow.schedule(task, 4, TimeUnit.SECONDS));
        SplashActivity late = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // By default shutdown still runs a delayed task that is already scheduled, so the parse
        // still happens and the thread ends afterwards.
        slow.shutdown();
        // The delay is real time on another thread, so a real sleep is needed; 6 s covers the 4 s
        // delay with room to spare, and follow then waits up to 10 s more.
        Thread.sleep(6000);
        follow(late, MasterActivity.class);
    }

    @Test
    public void serverLoginAsksTheServer() throws Exception {
        boolean before = no.melnebex.utils.AppConfiguration.LOGIN_BY_HSEQREPORTS;
        // Login is checked by the server only while this flag is true.
        no.melnebex.utils.AppConfiguration.LOGIN_BY_HSEQREPORTS = true;
        try {
            LoginActivity login = open(startApp(), LoginActivity.class);
            type(login, R.id.et_username, "demo_user");
            type(login, R.id.et_password, "not-this");
            click(login, R.id.b_next);
            // The server's answer comes in the background, so the test waits for the toast instead
            // of reading it at once.
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(login.getString(R.string.login_bad_credentials), ShadowToast.getTextOfLatestToast());

            // an e-mail address with a plus as user name reaches the server as typed
            server.addUser("kari+hms@acme.no", "demo1234");
            type(login, R.id.et_username, "kari+hms@acme.no");
            type(login, R.id.et_password, "demo1234");
            click(login, R.id.b_next);
            follow(login, MasterActivity.class);
            // Two logins reached the server, the refused one and the accepted one, so the wrong
            // password was checked by the server and not only on the device.
            assertEquals(2, server.getLogins().size());
        } finally {
            no.melnebex.utils.AppConfiguration.LOGIN_BY_HSEQREPORTS = before;
        }
    }

    @Test
    public void sidebarOpensEachModuleAndFollowsSettings() throws Exception {
        MasterActivity master = startLoggedIn();
        // Right after login the quick reports fragment is shown first.
        assertTrue(shownFragment(master) instanceof QuickReportsFragment);

        assertTrue(openModule(master, "SJA") instanceof SJAMainFragment);
        assertTrue(openModule(master, "IA") instanceof IAMainFragment);
        assertTrue(openModule(master, "NEWS") instanceof NewsFragment);
        assertTrue(openModule(master, "INFO") instanceof InfoFragment);
        assertTrue(openModule(master, "TIMESHEETS") instanceof TimesheetListFragment);
        // This module starts an ACTION_VIEW intent for another app instead of a fragment, so the
        // fragment captured here must still be shown afterwards.
        Fragment before = shownFragment(master);
        openModule(master, "DOCUMENTS_DRIVE");
        assertEquals(Intent.ACTION_VIEW, shadowOf(master).getNextStartedActivity().getAction());
        assertEquals(before, shownFragment(master));

        click(master, R.id.buttonSettings);
        assertTrue(shownFragment(master) instanceof SettingsFragment);
        openModule(master, "NEWS");
        // The broadcast is sent while NEWS is shown, so finding the settings fragment afterwards
        // proves the broadcast switched the screen back.
        master.sendBroadcast(new Intent("OPEN_SETTINGS"));
        idle();
        assertTrue(shownFragment(master) instanceof SettingsFragment);
        // a new intent without a push's id and type (the language change's) leaves the screen as it is
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(master,
                new Intent(master, MasterActivity.class).putExtra("forceSettings", true));
        assertTrue(shownFragment(master) instanceof SettingsFragment);

        // The toggle flips the menu from whatever state it is in, so the result is compared with
        // the state read just before.
        boolean open = master.getSlidingMenu().isMenuShowing();
        master.sendBroadcast(new Intent("toggle"));
        idle();
        assertEquals(!open, master.getSlidingMenu().isMenuShowing());

        // a tab hidden in settings leaves the list once "VISIBLE_TABS" is sent
        SharedPreferencesHelper sph = new SharedPreferencesHelper(master);
        // The hidden tab is committed to preferences before the broadcast, so the value is stored
        // by the time MasterActivity handles VISIBLE_TABS.
        sph.putBoolean(SharedPreferencesHelper.TAB_SJA, false);
        sph.commit();
        master.sendBroadcast(new Intent("VISIBLE_TABS"));
        idle();
        ListView list = (ListView) master.findViewById(R.id.listView);
        // Each module still in the sidebar is checked, so the test fails if SJA is anywhere in the
        // list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertFalse("SJA".equals(((SidebarModule) list.getAdapter().getItem(i)).getId()));
        }
    }
}
