/*
 * Robolectric tests drive the settings screen through its dialogs and then check where the saved
 * values show up: after the app starts again, in the sidebar's module list, in a new quick
 * report's receiver field, in the language of the texts, in the news list and in the push
 * registrations the test server records. Each test starts logged in against the server from
 * AppTestBase. The private helpers below click as a user would, call idle() after each click, and
 * use waitFor where results may come later. The receiver helper reopens its dialog until the
 * server's names are offered.
 */
package com.melnebex.hseq.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.melnebex.hseq.AppTestBase;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.models.Event;
import com.melnebex.hseq.models.SidebarModule;
import com.melnebex.hseq.reports.QuickReportActivity;

import no.melnebex.hseq.ilc.R;
import no.melnebex.utils.AppConfiguration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The settings screen, and where its values are used. */
public class SettingsTest extends AppTestBase {

    @Test
    public void settingsAreKeptAndUsedAfterARestart() throws Exception {
        // Two receivers under the app's UID, in this order; receivers() reads them back from
        // spinner position 1 on, so picking position 2 selects Kari Berg.
        server.addReceiver(AppConfiguration.UID, "ola@acme.example", "Ola Hansen", "11");
        server.addReceiver(AppConfiguration.UID, "kari@acme.example", "Kari Berg", "12");
        MasterActivity master = startLoggedIn();
        View screen = openSettings(master);

        // typed, then cancelled: nothing is kept
        click(screen, R.id.etFirstName);
        // The click opens an input dialog, and the text is typed into the dialog's EditTextInput
        // rather than into the settings field.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.EditTextInput)).setText("Kari");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("", text(screen, R.id.etFirstName));

        setting(master, R.id.etFirstName, "Kari");
        setting(master, R.id.etLastName, "Nordmann");
        setting(master, R.id.etCompany, "Acme Ltd");
        setting(master, R.id.etEmail, "kari@acme.example");
        setting(master, R.id.etYourEmail, "kari.backup@acme.example");
        // receivers() returns the offered names joined with "|" and leaves "Kari Berg" (position
        // 2) chosen, which is checked again after the second start.
        assertEquals("Ola Hansen|Kari Berg", receivers(master, screen, 2));
        String[] countries = master.getResources().getStringArray(R.array.countries);
        // Expected values come from the same string array the dialog lists, so the asserts do not
        // depend on the array's language.
        country(screen, 1);
        assertEquals(countries[1], text(screen, R.id.etCountry));
        // The country change makes the app register for push with that country; waitFor polls
        // because the registration may arrive after the dialog closes.
        waitFor(() -> server.getPushRegistrations().size() == 1);
        assertEquals(countries[1], server.getPushRegistrations().get(0).get("country").getAsString());

        // Timesheets start out visible, so the tab summary names them before they are switched off
        // below.
        assertTrue(text(screen, R.id.etTabVisibility).contains(master.getString(R.string.settings_timesheets_for_hseq_lowercase)));
        click(screen, R.id.etTabVisibility);
        Dialog tabs = ShadowDialog.getLatestDialog();
        // Clicking tvTimesheets switches that tab off in the dialog; after saving, the toast, the
        // sidebar modules and the hidden layoutTimesheets all reflect it.
        tabs.findViewById(R.id.tvTimesheets).performClick();
        tabs.findViewById(R.id.buttonSave).performClick();
        idle();
        assertEquals(master.getString(R.string.SaveSuccess), ShadowToast.getTextOfLatestToast());
        assertFalse(modules(master).contains("TIMESHEETS"));
        // The shown fragment's view is fetched again instead of reusing screen, so the asserts
        // read whatever is shown after the save.
        screen = shownFragmentView(master);
        assertFalse(text(screen, R.id.etTabVisibility).contains(master.getString(R.string.settings_timesheets_for_hseq_lowercase)));
        assertEquals(View.GONE, screen.findViewById(R.id.layoutTimesheets).getVisibility());

        // A new start of the app and a new MasterActivity show that the values were stored, not
        // just held in views: SJA stays in the sidebar and TIMESHEETS stays out.
        MasterActivity again = open(startApp(), MasterActivity.class);
        assertTrue(modules(again).contains("SJA"));
        assertFalse(modules(again).contains("TIMESHEETS"));
        screen = openSettings(again);
        assertEquals("Kari", text(screen, R.id.etFirstName));
        assertEquals("Nordmann", text(screen, R.id.etLastName));
        assertEquals("Acme Ltd", text(screen, R.id.etCompany));
        assertEquals("kari@acme.example", text(screen, R.id.etEmail));
        assertEquals("kari.backup@acme.example", text(screen, R.id.etYourEmail));
        assertEquals(countries[1], text(screen, R.id.etCountry));
        // Only the chosen receiver's name is shown in the field, not the list.
        assertEquals("Kari Berg", text(screen, R.id.etReceiver));

        // a new quick report offers the chosen receiver
        openModule(again, "QUICKREPORTS").getView().findViewById(R.id.form1).performClick();
        idle();
        // The quick report's receiver spinner fills later, so the wait needs three entries (the
        // two receivers plus one more) and the stored receiver preselected at position 2.
        QuickReportActivity report = follow(again, QuickReportActivity.class);
        Spinner receiver = receiverField(report);
        waitFor(() -> receiver.getCount() == 3 && receiver.getSelectedItemPosition() == 2);
        assertEquals("Kari Berg", receiver.getSelectedItem().toString());
    }

    @Test
    public void newLanguageChangesTheTextsAndIsKept() throws Exception {
        MasterActivity master = startLoggedIn();
        View screen = openSettings(master);
        // The app starts in Norwegian: the language field reads "Norsk" and a label on the screen
        // reads "Innstillinger".
        assertEquals("Norsk", text(screen, R.id.etLanguage));
        assertTrue(shows(screen, "Innstillinger"));

        click(screen, R.id.etLanguage);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(1);
        idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming a language finishes the current activity; follow picks up the MasterActivity
        // started in its place, which must open on settings with English texts.
        assertTrue(master.isFinishing());
        MasterActivity english = follow(master, MasterActivity.class);
        assertTrue(shownFragment(english) instanceof SettingsFragment);
        screen = shownFragmentView(english);
        assertEquals("English", text(screen, R.id.etLanguage));
        assertTrue(shows(screen, "Settings"));
        assertTrue(shows(screen, "First name"));

        MasterActivity again = open(startApp(), MasterActivity.class);
        // After yet another start the string resources resolve in English, so the choice was
        // stored and not only applied to the restarted activity.
        assertEquals("Settings", again.getString(R.string.Settings));
    }

    @Test
    public void receiversFailWithTheServerDownWhileTheRestSaves() throws Exception {
        server.addReceiver(AppConfiguration.UID, "ola@acme.example", "Ola Hansen", "11");
        MasterActivity master = startLoggedIn();
        // The server is stopped only after login, so settings open with it down.
        server.stop();
        View screen = openSettings(master);
        setting(master, R.id.etFirstName, "Kari");
        click(screen, R.id.etReceiver);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With the server down the spinner holds a single entry; confirming it leaves the receiver
        // empty, while the first name typed before is still kept (checked once the server is
        // back).
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.spinner)).getCount());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", text(screen, R.id.etReceiver));

        server.start();
        // With the server up again, receivers() waits until Ola Hansen is offered; the next block
        // relies on this list having been fetched.
        screen = openSettings(master);
        assertEquals("Kari", text(screen, R.id.etFirstName));
        assertEquals("Ola Hansen", receivers(master, screen, 1));

        // with the server gone again, the list fetched before is still offered
        server.stop();
        screen = openSettings(master);
        // The last name is saved with the server down, showing that the other settings do not need
        // it.
        setting(master, R.id.etLastName, "Nordmann");
        assertEquals("Ola Hansen", receivers(master, screen, 1));
        screen = openSettings(master);
        assertEquals("Nordmann", text(screen, R.id.etLastName));
        assertEquals("Ola Hansen", text(screen, R.id.etReceiver));
        // The server is left running when the test ends.
        server.start();
    }

    @Test
    public void newCountryClearsTheStoredNewsButTheSameCountryKeepsThem() throws Exception {
        MasterActivity master = startLoggedIn();
        String[] countries = master.getResources().getStringArray(R.array.countries);
        View screen = openSettings(master);
        // Country 0 is chosen before the events exist, so the news list built next is for
        // countries[0].
        country(screen, 0);
        server.addEvent("e1", "2026-03-02 08:00:00", "Fire drill", "Brannovelse", "At noon", "Kl 12")
                .addProperty("country", countries[0]);
        server.addEvent("e2", "2026-03-03 08:00:00", "Helmets", "Hjelmer", "New ones", "Nye")
                .addProperty("country", countries[1]);
        // Only e1, tagged with the chosen countries[0], is listed, and under its Norwegian title,
        // "Brannovelse".
        ListView news = newsList(master);
        assertEquals("Brannovelse", ((TextView) news.getAdapter().getView(0, null, news).findViewById(R.id.title)).getText());

        screen = openSettings(master);
        country(screen, 0);
        // The Event table is read directly: choosing the same country keeps the one stored event,
        // choosing another deletes all of them, and the list fetched afterwards holds only e2.
        assertEquals(1, new Select().from(Event.class).execute().size());
        country(screen, 1);
        assertEquals(0, new Select().from(Event.class).execute().size());

        news = newsList(master);
        assertEquals("Hjelmer", ((TextView) news.getAdapter().getView(0, null, news).findViewById(R.id.title)).getText());
    }

    // ---------------------------------------------------------------- the user's steps

    /** Opens settings from the sidebar, leaving them first for quick reports if they are shown. */
    private static View openSettings(MasterActivity master) {
        // Leaving for quick reports first makes the button click below open settings anew even
        // when they are already shown, so callers always get the shown fragment's current view.
        if (shownFragment(master) instanceof SettingsFragment) {
            openModule(master, "QUICKREPORTS");
        }
        click(master, R.id.buttonSettings);
        assertTrue(shownFragment(master) instanceof SettingsFragment);
        return shownFragmentView(master);
    }

    private static View shownFragmentView(MasterActivity master) {
        return shownFragment(master).getView();
    }

    /**
     * idle() follows every click so the caller asserts after the click's effects have run.
     */
    private static void click(View screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private static void country(View screen, int position) {
        click(screen, R.id.etCountry);
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // performItemClick needs a row view, so one is built from the adapter at the same
        // position; the position is passed as the id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /**
     * Waits until the receiver dialog offers the names fetched from the server, picks the one at
     * the position, and returns the names offered.
     */
    private static String receivers(MasterActivity master, View screen, int pick) throws Exception {
        // A one-element array lets the lambda hand the spinner out, since a lambda may only
        // capture effectively final locals.
        final Spinner[] spinner = new Spinner[1];
        waitFor(() -> {
            click(screen, R.id.etReceiver);
            spinner[0] = (Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.spinner);
            // Fewer than 2 entries means the server's names are not there yet; the dialog is
            // dismissed so the next try by waitFor opens a fresh one.
            if (spinner[0].getCount() < 2) {
                ShadowAlertDialog.getLatestAlertDialog().dismiss();
                return false;
            }
            return true;
        });
        List<String> names = new ArrayList<String>();
        // Position 0 is not a receiver and is skipped, so the field must show names.get(pick - 1);
        // with Ola and Kari offered, pick 2 gives names.get(1), "Kari Berg".
        for (int i = 1; i < spinner[0].getCount(); i++) {
            names.add(spinner[0].getItemAtPosition(i).toString());
        }
        spinner[0].setSelection(pick);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(names.get(pick - 1), text(screen, R.id.etReceiver));
        return String.join("|", names);
    }

    private static ListView newsList(MasterActivity master) throws Exception {
        View view = openModule(master, "NEWS").getView();
        ListView list = (ListView) view.findViewById(R.id.listView);
        // Waits until the adapter exists and holds exactly one row, the single news item each
        // caller expects.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        return list;
    }

    private static Spinner receiverField(QuickReportActivity report) {
        LinearLayout rows = (LinearLayout) report.findViewById(R.id.ll_content);
        // Form rows are matched by their title text against receiver_of_email rather than by id;
        // rows without a tv_title are skipped.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView title = (TextView) row.findViewById(R.id.tv_title);
            if (title != null && report.getString(R.string.receiver_of_email).equals(title.getText().toString())) {
                return (Spinner) row.findViewById(R.id.spinner);
            }
        }
        throw new AssertionError("no receiver field");
    }

    /**
     * Ids of the sidebar's SidebarModule items in list order, read from the adapter rather than
     * from drawn rows.
     */
    private static List<String> modules(MasterActivity master) {
        ListView list = (ListView) master.findViewById(R.id.listView);
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((SidebarModule) list.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    private static boolean shows(View view, String text) {
        // EditTexts are left out so only labels count, and a match must equal the whole text;
        // ViewGroups are searched depth first and stop at the first match.
        if (view instanceof TextView && !(view instanceof EditText)) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
