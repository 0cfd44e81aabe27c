/*
 * Checks the push path end to end under Robolectric. push() sends the broadcast as Play services
 * would, checks that the receiver starts GcmIntentService under a held wake lock, then runs that
 * service by hand so it posts its notification. The tests then follow the notification's content
 * intent through SplashActivity into MasterActivity, accept the alert it shows and check the
 * screen it opens. The registration test changes static AppConfiguration fields, which outlive a
 * test, so it restores them in a finally block; server, startLoggedIn, open, follow, idle and
 * waitFor are inherited from AppTestBase.
 */
package com.melnebex.hseq.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melnebex.hseq.AppTestBase;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.SplashActivity;
import com.melnebex.hseq.infopages.InfopagesFragment;
import com.melnebex.hseq.news.NewsDetailsActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import no.melnebex.hseq.ilc.R;
import no.melnebex.utils.AppConfiguration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

/** Push messages, their notification, and the registration for them. */
public class PushTest extends AppTestBase {

    @Test
    public void newsPushOpensTheNewsThroughSplash() throws Exception {
        MasterActivity first = startLoggedIn();
        server.addEvent("77", "2026-12-01 10:00:00", "Fire drill", "Brannøvelse", "Meet at the gate", "Møt ved porten");
        ShadowNotificationManager notifications = notifications();

        // A news push with no id posts no notification; the assertion below pins that case.
        push(null, "news");
        assertEquals(0, notifications.size());

        // a second push before any tap gets its own notification, which opens its own event
        server.addEvent("76", "2026-11-01 10:00:00", "Gas leak", "Gasslekkasje", "Close the valve", "Steng ventilen");
        // Two pushes before any tap must give two separate notifications, so each event keeps its
        // own entry.
        push("77", "news");
        push("76", "news");
        assertEquals(2, notifications.size());
        // The notification is looked up with the event id's hashCode as its notification id; the
        // lookup returns null if the service posts under another id.
        Notification shown = notifications.getNotification("76".hashCode());
        assertEquals(first.getString(R.string.news_notification),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // getSavedIntent returns the Intent wrapped by the PendingIntent, and it is started as the
        // splash screen the tap would open.
        SplashActivity splash = open(shadowOf(shown.contentIntent).getSavedIntent(), SplashActivity.class);
        MasterActivity master = throughSplash(splash);
        // Every notification is gone after the splash, including the one that was not tapped.
        assertEquals(0, notifications.size());
        AlertDialog alert = alert(master.getString(R.string.news_alert_title));
        assertEquals(master.getString(R.string.news_alert_message), shadowOf(alert).getMessage().toString());
        // Only the positive button on the alert leads on to the details screen.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        NewsDetailsActivity details = follow(master, NewsDetailsActivity.class);
        assertFalse(details.isFinishing());
        // The expected title is the fourth argument given to addEvent, so the details screen shows
        // that variant of the title.
        assertEquals("Gasslekkasje", ((TextView) details.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void infopagePushOpensItsPage() throws Exception {
        MasterActivity first = startLoggedIn();
        server.addInfopage("4", 1, "Rules", "Regler", "Wear a helmet", "Bruk hjelm");
        server.addInfopage("5", 2, "Contacts", "Kontakter", "Call 112", "Ring 112");

        // Page "5" was added second, with the value 2, so after the tap the pager is expected at
        // index 1.
        push("5", "infopage");
        Notification shown = notifications().getAllNotifications().get(0);
        assertEquals(first.getString(R.string.infopages_notification),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        MasterActivity master = throughSplash(open(shadowOf(shown.contentIntent).getSavedIntent(), SplashActivity.class));
        alert(master.getString(R.string.infopages_alert_title)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // waitFor polls until the fragment switch and the pager move have happened, because they
        // do not finish within the click.
        waitFor(() -> shownFragment(master) instanceof InfopagesFragment
                && ((ViewPager) master.findViewById(R.id.pager)).getCurrentItem() == 1);
    }

    @Test
    public void registersForPushOnlyWithPlayServices() throws Exception {
        // The static flags are saved first because the finally block puts them back for later
        // tests.
        boolean enabled = AppConfiguration.PUSH_ENABLED;
        String key = AppConfiguration.GOOGLE_PUSH_KEY;
        AppConfiguration.PUSH_ENABLED = true;
        AppConfiguration.GOOGLE_PUSH_KEY = "123456789012";
        try {
            MasterActivity master = startLoggedIn();
            // With no Play services package installed, the library's install prompt is shown, the
            // activity stays open and nothing is registered.
            assertTrue(alert(master.getString(com.google.android.gms.R.string.common_google_play_services_install_title))
                    .isShowing());
            assertFalse(master.isFinishing());
            assertEquals(0, server.getPushRegistrations().size());

            // Both packages are installed before the app starts again, so the availability check
            // passes on the next launch.
            installGooglePlay("com.google.android.gms");
            installGooglePlay("com.android.vending");
            // A fresh SplashActivity is started so that the check and the registration run again
            // from the start.
            master = throughSplash(Robolectric.buildActivity(SplashActivity.class).setup().get());
            waitFor(() -> server.getPushRegistrations().size() == 1);
            // The id kept in gcm_prefs must be non-empty and equal to the id the server received,
            // and app_version is expected to be 1.
            SharedPreferences prefs = master.getSharedPreferences("gcm_prefs", Context.MODE_PRIVATE);
            JsonObject registration = server.getPushRegistrations().get(0);
            assertTrue(prefs.getString("push_id", "").length() > 0);
            assertEquals(prefs.getString("push_id", ""), registration.get("push_id").getAsString());
            assertEquals(1, prefs.getInt("app_version", 0));
            assertEquals("Android", registration.get("os").getAsString());
            assertEquals(AppConfiguration.UID, registration.get("uid").getAsString());
        } finally {
            // These lines restore the flags even if an assertion above fails.
            AppConfiguration.PUSH_ENABLED = enabled;
            AppConfiguration.GOOGLE_PUSH_KEY = key;
        }
    }

    /**
     * Scans every shown dialog, not only the latest, because other dialogs may have been opened
     * since. String.valueOf turns a missing title into "null", so that dialog never matches, and
     * the AssertionError names the title that was not found.
     */
    private static AlertDialog alert(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        throw new AssertionError("no dialog " + title);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Sends the push broadcast as Play services does and runs the service the receiver starts. */
    private static void push(String id, String type) {
        // Grants the send permission that Play services holds, so a receiver guarded by that
        // permission still gets the broadcast.
        shadowOf(app()).grantPermissions("com.google.android.c2dm.permission.SEND");
        // The category is this app's package name, which targets the broadcast at this app as Play
        // services would.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName());
        // A null id leaves the extra out entirely, rather than sending an empty string.
        if (id != null) {
            push.putExtra("id", id);
        }
        push.putExtra("type", type);
        app().sendBroadcast(push);
        // Idling lets the receiver handle the broadcast before the started service is read.
        idle();
        // getNextStartedService removes the intent it returns, so each push consumes exactly one
        // service start.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // The wake lock must be held between the broadcast and the run of the service.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The intent service is created, run and destroyed synchronously, so its notification
        // exists when push returns.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent().destroy();
        // After handleIntent the wake lock must be released.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Taps the splash repeatedly until it starts the next activity, because a single tap may come
     * before the splash accepts it. The started activity is then followed as MasterActivity.
     */
    private static MasterActivity throughSplash(SplashActivity splash) throws Exception {
        waitFor(() -> {
            // Each attempt sends a fresh ACTION_DOWN at the view's origin; only the started
            // activity is checked, not where the tap landed.
            splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            return shadowOf(splash).peekNextStartedActivity() != null;
        });
        return follow(splash, MasterActivity.class);
    }

    /** Installs a package signed as Google signs Play services (the certificate the library checks for). */
    private static void installGooglePlay(String name) throws Exception {
        // The field zzafK of zzd$zzd is read by reflection with a null receiver, so it is static.
        // Its first element supplies the certificate bytes.
        Field known = Class.forName("com.google.android.gms.common.zzd$zzd").getDeclaredField("zzafK");
        known.setAccessible(true);
        // getBytes of zzd$zza returns the raw bytes that become the package signature.
        Method bytes = Class.forName("com.google.android.gms.common.zzd$zza").getDeclaredMethod("getBytes");
        bytes.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = 8487000;
        // The package gets exactly one signature, made from those bytes.
        info.signatures = new Signature[] {new Signature((byte[]) bytes.invoke(((Object[]) known.get(null))[0]))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.enabled = true;
        // The package is installed into the shadow package manager, which is where the library's
        // lookup finds it.
        shadowOf(app().getPackageManager()).installPackage(info);
    }
}
