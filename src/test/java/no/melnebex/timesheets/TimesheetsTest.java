/*
 * Robolectric tests walk through timesheets as a user would. Each test starts logged in, fills in
 * the settings a timesheet draws on, opens a new sheet from the timesheet list and adds entries on
 * the entry screen. Returning to a sheet goes through back(), which pauses and resumes the sheet
 * so it redraws. Results are read from the views and from the ORMDroid rows for the sheet whose id
 * TimesheetActivity keeps in its static timesheetId. For mailing, results are also read from the
 * chooser intent and the PDF it attaches.
 */
package no.melnebex.timesheets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.melnebex.hseq.AppTestBase;
import com.melnebex.hseq.MasterActivity;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import no.melnebex.hseq.ilc.R;
import no.melnebex.model.Timesheet;
import no.melnebex.model.TimesheetItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Timesheets, from the sidebar's list to the mailed PDF. */
public class TimesheetsTest extends AppTestBase {

    /**
     * Two entries are entered out of date order, their totals are checked on the sheet and the
     * recap, and then mailing is tried three times. It fails first for a missing period end, then
     * for an unwritable PDF, and succeeds on the third try.
     */
    @Test
    public void timesheetWithTwoEntriesIsRecappedSignedAndMailed() throws Exception {
        MasterActivity master = startLoggedIn();
        settings(master);
        TimesheetActivity sheet = newTimesheet(master);
        // None of these four fields is typed on the sheet. Employee and department come from
        // settings(); name and company are already filled in on a new sheet.
        assertEquals("Kari Nordmann", text(sheet, R.id.editTextName));
        assertEquals("Acme Ltd", text(sheet, R.id.editTextCompany));
        assertEquals("E-42", text(sheet, R.id.editTextEmployee));
        assertEquals("Maintenance", text(sheet, R.id.editTextDepartment));

        TimesheetEntryActivity entry = addEntry(sheet);
        // DatePicker months count from zero, so month 0 is January and this entry is dated
        // 06.01.2026, the later of the two.
        pickDate(entry, R.id.editTextDate, 2026, 0, 6);
        ((Spinner) entry.findViewById(R.id.spinnerTypeOfWork)).setSelection(2);
        idle();
        type(entry, R.id.editTextCustomer, "Hotel Nord");
        type(entry, R.id.editTextProject, "P-17");
        click(entry, R.id.editTextEndingTime);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(16, 37);
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The picked 16:37 is stored as 16:30, the nearest quarter hour, since 37 is 7 minutes
        // from 30 and 8 from 45.
        assertEquals("16:30", text(entry, R.id.editTextEndingTime));
        // Seven hour clicks and two minute clicks must give 7h 30m, so each minute click adds 15
        // minutes.
        steps(entry, R.id.normalHoursPlus, 7);
        steps(entry, R.id.normalMinutesPlus, 2);
        steps(entry, R.id.overtime50HoursPlus, 1);
        click(entry, R.id.buttonConfirm);
        back(sheet, entry);

        entry = addEntry(sheet);
        // This entry is added second but dated a day earlier, and the PDF lists it first.
        pickDate(entry, R.id.editTextDate, 2026, 0, 5);
        ((Spinner) entry.findViewById(R.id.spinnerTypeOfWork)).setSelection(1);
        steps(entry, R.id.normalHoursPlus, 4);
        steps(entry, R.id.overtime100HoursPlus, 2);
        type(entry, R.id.editTextOtherDetails, "Rigging");
        click(entry, R.id.buttonConfirm);
        back(sheet, entry);
        // The sheet's normal total is 7h 30m + 4h 0m = 11h 30m.
        assertEquals("11h 30m", text(sheet, R.id.summaryNormal));

        click(sheet, R.id.viewDetails);
        TimesheetRecapActivity recap = follow(sheet, TimesheetRecapActivity.class);
        assertEquals("11h 30m", text(recap, R.id.normalHours));
        assertEquals("1h 0m", text(recap, R.id.overtime50Hours));
        assertEquals("2h 0m", text(recap, R.id.overtime100Hours));
        // Child 2 of the recap holds only the type-2 entry's totals: 7h 30m and 1h 0m, without the
        // other entry's 4h.
        View service = ((LinearLayout) recap.findViewById(R.id.viewsContainer)).getChildAt(2);
        assertEquals("7h 30m", ((TextView) service.findViewById(R.id.summaryNormal)).getText().toString());
        assertEquals("1h 0m", ((TextView) service.findViewById(R.id.summaryOvertime50)).getText().toString());

        pickDate(sheet, R.id.editTextPeriodStart, 2026, 0, 5);
        pickDate(sheet, R.id.editTextDate, 2026, 0, 9);
        // The signature file is kept so the mailed PDF can be searched for its image.
        File signature = sign(sheet);

        // the period's end is still empty: nothing is mailed
        click(sheet, R.id.buttonSent);
        // empty_message is formatted with "*", and no activity is started.
        assertEquals(sheet.getString(R.string.empty_message, "*"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(sheet).getNextStartedActivity());

        pickDate(sheet, R.id.editTextPeriodEnd, 2026, 0, 9);
        // a folder where the PDF goes: writing it fails, so nothing is mailed and the sheet stays unsent
        File blocked = new File(Environment.getExternalStorageDirectory(), "HSEQ Report/Timesheet Kari Nordmann 05.01.2026 09.01.2026.pdf");
        // mkdirs puts a directory at the exact path the PDF gets, which is built from the name and
        // the period start and end in dd.MM.yyyy.
        assertTrue(blocked.mkdirs());
        click(sheet, R.id.buttonSent);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The PDF is written while the progress dialog shows, so the checks below wait until it
        // has closed.
        waitFor(() -> !progress.isShowing());
        assertNull(shadowOf(sheet).getNextStartedActivity());
        // After the failed write the stored sheet is still unsent, with sent = 0.
        assertEquals(0, Entity.query(Timesheet.class).where(Query.eql("id", TimesheetActivity.timesheetId)).execute().getSent());

        assertTrue(blocked.delete());
        // With the directory gone, the same click now reaches the mail chooser.
        click(sheet, R.id.buttonSent);
        Intent chooser = nextStarted(sheet);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The setting "lonn@…;sjef@…" yields two recipients, and index 1 is the second.
        assertEquals("sjef@acme.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[1]);
        assertEquals(sheet.getString(R.string.timesheet_email_body), mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Kari Nordmann"));
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        String pdf = pdfText(files.get(0).getPath());
        assertTrue(signatureImages(files.get(0).getPath(), signature) > 0);
        String[] types = sheet.getResources().getStringArray(R.array.timesheet_type_of_work);
        // Expected order is header fields, totals, then entries by date. 05.01 comes first and
        // keeps 08:00–16:00 because its times were never picked.
        assertInOrder(pdf, "Kari Nordmann", "Acme Ltd", "E-42", "Maintenance", "05.01.2026", "09.01.2026",
                sheet.getString(R.string.timesheet_pdf_total), "11h 30m", "1h 0m", "2h 0m",
                sheet.getString(R.string.timesheet_pdf_entries_header),
                "05.01.2026", "08:00", "16:00", types[1], "4h 0m", "0h 0m", "2h 0m", "Rigging",
                "06.01.2026", "08:00", "16:30", types[2], "Hotel Nord", "P-17", "7h 30m", "1h 0m", "0h 0m");

        Timesheet stored = Entity.query(Timesheet.class).where(Query.eql("id", TimesheetActivity.timesheetId)).execute();
        // sent becomes 1 only after the successful send.
        assertEquals(1, stored.getSent());
        click(sheet, R.id.buttonBack);
        back(master, sheet);
        TimesheetListFragment list = (TimesheetListFragment) shownFragment(master);
        // Once sent, the sheet leaves the first (in progress) section and is listed under the
        // second.
        assertEquals("[]", sections(list).get(0).toString());
        assertEquals("[Kari Nordmann]", sections(list).get(1).toString());
    }

    /**
     * Working-day times set in settings are rounded to quarter hours, and a new entry takes those
     * times and the schedule's hours as its defaults.
     */
    @Test
    public void newEntryTakesTheWorkingDayAndScheduleFromSettings() throws Exception {
        MasterActivity master = startLoggedIn();
        settings(master);
        click(master, R.id.buttonSettings);
        // 06:55 becomes 07:00 and 15:20 becomes 15:15, each the nearest quarter hour.
        dayTime(master, R.id.etTimesheetsStartDay, 6, 55);
        dayTime(master, R.id.etTimesheetsEndDay, 15, 20);
        assertEquals("07:00", text(master, R.id.etTimesheetsStartDay));
        assertEquals("15:15", text(master, R.id.etTimesheetsEndDay));

        click(master, R.id.buttonTimesheetsSchedule);
        SettingsScheduleActivity schedule = follow(master, SettingsScheduleActivity.class);
        View regular = schedule.findViewById(R.id.settings_schedule_regular_layout);
        View overtime = schedule.findViewById(R.id.settings_schedule_overtime50_layout);
        int[] days = { R.id.settings_schedule_mon_fri_stepper, R.id.settings_schedule_sat_stepper,
                R.id.settings_schedule_sun_stepper };
        // The three day steppers, Mon–Fri, Saturday and Sunday, get the same clicks.
        for (int day : days) {
            steps(regular.findViewById(day).findViewById(R.id.settings_schedule_stepper_plus), 15);
            // Two minus clicks come before one plus click. The new entry later shows 0h 30m of 50%
            // overtime.
            steps(overtime.findViewById(day).findViewById(R.id.settings_schedule_stepper_minus), 2);
            steps(overtime.findViewById(day).findViewById(R.id.settings_schedule_stepper_plus), 1);
        }
        View monFri = regular.findViewById(days[0]);
        // Fifteen plus clicks on the regular Mon–Fri stepper end at 7h 30m.
        assertEquals("7h 30m", ((TextView) monFri.findViewById(R.id.settings_schedule_stepper_text)).getText().toString());
        click(schedule, R.id.buttonBack);
        // The back button finishes the schedule screen.
        assertTrue(schedule.isFinishing());

        TimesheetActivity sheet = newTimesheet(master);
        TimesheetEntryActivity entry = addEntry(sheet);
        // The new entry takes its start and end times from the working day, and its normal and 50%
        // overtime amounts from the schedule.
        assertEquals("07:00", text(entry, R.id.editTextStartingTime));
        assertEquals("15:15", text(entry, R.id.editTextEndingTime));
        assertEquals("7", text(entry, R.id.normalHours));
        assertEquals("30", text(entry, R.id.normalMinutes));
        assertEquals("0", text(entry, R.id.overtime50Hours));
        assertEquals("30", text(entry, R.id.overtime50Minutes));
    }

    /**
     * The fields shown follow the type of work and the invoiced box. Rows get a disclosure icon
     * until complete and a checkmark after.
     */
    @Test
    public void entryDetailsFollowTheTypeOfWorkAndIncompleteEntriesAreMarked() throws Exception {
        MasterActivity master = startLoggedIn();
        settings(master);
        TimesheetActivity sheet = newTimesheet(master);
        TimesheetEntryActivity entry = addEntry(sheet);
        // The customer row stays hidden until a type that uses it is chosen.
        assertEquals(View.GONE, entry.findViewById(R.id.LinearLayoutCustomer).getVisibility());
        ((Spinner) entry.findViewById(R.id.spinnerTypeOfWork)).setSelection(2);
        idle();
        assertEquals(View.VISIBLE, entry.findViewById(R.id.LinearLayoutCustomer).getVisibility());
        assertEquals(View.GONE, entry.findViewById(R.id.LinearLayoutMaterial).getVisibility());
        click(entry, R.id.checkboxInvoiced);
        // Material and driving show only once invoiced is checked.
        assertEquals(View.VISIBLE, entry.findViewById(R.id.LinearLayoutMaterial).getVisibility());
        type(entry, R.id.editTextMaterial, "120.5");
        type(entry, R.id.editTextDriving, "35");
        type(entry, R.id.editTextCustomer, "Hotel Nord");
        click(entry, R.id.buttonConfirm);
        back(sheet, entry);

        // a service entry without its project is not complete
        assertEquals(R.drawable.timesheet_disclosure, accessory(sheet, 0));
        ((LinearLayout) sheet.findViewById(R.id.entriesContainer)).getChildAt(0).performClick();
        // Tapping the row reopens the stored entry, which still holds its material and driving
        // values.
        entry = follow(sheet, TimesheetEntryActivity.class);
        assertEquals("120.5", text(entry, R.id.editTextMaterial));
        assertEquals("35", text(entry, R.id.editTextDriving));
        type(entry, R.id.editTextProject, "P-17");
        click(entry, R.id.buttonConfirm);
        back(sheet, entry);
        // With the project filled in, the same row now shows a checkmark.
        assertEquals(R.drawable.timesheet_checkmark, accessory(sheet, 0));

        // an entry of no type is not complete either
        entry = addEntry(sheet);
        // Leaving a new entry with back still leaves an item stored, so the count becomes 2.
        entry.onBackPressed();
        back(sheet, entry);
        assertEquals(2, entries().size());
        assertEquals(R.drawable.timesheet_disclosure, accessory(sheet, 1));
    }

    /**
     * Deleting an entry needs confirmation, edit mode removes a row at once, and confirmed clear
     * resets the sheet in the view and in storage.
     */
    @Test
    public void entriesAreDeletedOnlyWhenConfirmedAndClearResetsTheSheet() throws Exception {
        MasterActivity master = startLoggedIn();
        settings(master);
        TimesheetActivity sheet = newTimesheet(master);
        // Three entries of type 1 are added.
        for (int i = 0; i < 3; i++) {
            TimesheetEntryActivity entry = addEntry(sheet);
            ((Spinner) entry.findViewById(R.id.spinnerTypeOfWork)).setSelection(1);
            click(entry, R.id.buttonConfirm);
            back(sheet, entry);
        }
        LinearLayout rows = (LinearLayout) sheet.findViewById(R.id.entriesContainer);
        rows.getChildAt(0).performClick();
        TimesheetEntryActivity entry = follow(sheet, TimesheetEntryActivity.class);
        click(entry, R.id.buttonDelete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Declining the delete keeps the entry screen open.
        assertFalse(entry.isFinishing());
        click(entry, R.id.buttonDelete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        back(sheet, entry);
        // After a confirmed delete both the stored items and the sheet's rows drop to 2.
        assertEquals(2, entries().size());
        assertEquals(2, rows.getChildCount());

        click(sheet, R.id.buttonEdit);
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.remove).getVisibility());
        // The remove tap takes effect without any dialog being answered.
        rows.getChildAt(0).findViewById(R.id.remove).performClick();
        idle();
        assertEquals(1, entries().size());
        assertEquals(1, rows.getChildCount());

        type(sheet, R.id.editTextName, "Ola");
        pickDate(sheet, R.id.editTextPeriodStart, 2026, 0, 5);
        sign(sheet);
        click(sheet, R.id.buttonClear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // A cancelled clear keeps the typed name and the stored entry.
        assertEquals("Ola", text(sheet, R.id.editTextName));
        assertEquals(1, entries().size());
        click(sheet, R.id.buttonClear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A confirmed clear restores the starting name and empties the period, the signature and
        // all entries.
        assertEquals("Kari Nordmann", text(sheet, R.id.editTextName));
        assertEquals("", text(sheet, R.id.editTextPeriodStart));
        // The signature view keeps a BitmapDrawable, but one with no bitmap.
        assertNull(((BitmapDrawable) ((ImageView) sheet.findViewById(R.id.signature)).getDrawable()).getBitmap());
        assertEquals(0, entries().size());
        assertEquals(0, rows.getChildCount());

        click(sheet, R.id.buttonBack);
        // The stored sheet matches the cleared state after leaving.
        Timesheet stored = Entity.query(Timesheet.class).where(Query.eql("id", TimesheetActivity.timesheetId)).execute();
        assertEquals("Kari Nordmann", stored.getName());
        assertNull(stored.getSignature());
    }

    // ---------------------------------------------------------------- the user's steps

    /** The details a timesheet takes from the settings screen, typed in its dialogs. */
    private static void settings(MasterActivity master) {
        settings(master, R.id.etEmailTimesheets, "lonn@acme.example;sjef@acme.example");
        setting(master, R.id.etEmployee, "E-42");
        setting(master, R.id.etDepartment, "Maintenance");
    }

    /**
     * Sets a working-day time through its TimePickerDialog and confirms with the positive button.
     */
    private static void dayTime(MasterActivity master, int field, int hour, int minute) {
        click(master, field);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Opens the TIMESHEETS module, taps its new-timesheet button and returns the TimesheetActivity
     * that opens.
     */
    private static TimesheetActivity newTimesheet(MasterActivity master) throws Exception {
        TimesheetListFragment list = (TimesheetListFragment) openModule(master, "TIMESHEETS");
        list.getView().findViewById(R.id.newTimesheet).performClick();
        idle();
        return follow(master, TimesheetActivity.class);
    }

    /**
     * Taps add-entry on the sheet and returns the TimesheetEntryActivity that opens.
     */
    private static TimesheetEntryActivity addEntry(TimesheetActivity sheet) throws Exception {
        click(sheet, R.id.addNewEntry);
        return follow(sheet, TimesheetEntryActivity.class);
    }

    /** Returns to the sheet from a finished entry screen, which the sheet redraws when resumed. */
    private static void back(Activity sheet, Activity child) {
        // The child must have finished itself before the sheet is brought back.
        assertTrue(child.isFinishing());
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The pause comes before the resume so the sheet goes through a normal lifecycle, and its
        // resume is what redraws the rows.
        instrumentation.callActivityOnPause(sheet);
        instrumentation.callActivityOnResume(sheet);
        idle();
    }

    private static void pickDate(Activity activity, int field, int year, int month, int day) {
        click(activity, field);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // month is zero-based, as DatePicker expects.
        dialog.updateDate(year, month, day);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Finds the button on the activity and clicks it the given number of times.
     */
    private static void steps(Activity activity, int button, int times) {
        steps(activity.findViewById(button), times);
    }

    private static void steps(View button, int times) {
        for (int i = 0; i < times; i++) {
            button.performClick();
        }
        // Idles once after all the clicks rather than after each one.
        idle();
    }

    /** Signs with SignActivity; the sheet then shows the signature. */
    private static File sign(TimesheetActivity sheet) throws Exception {
        // Signs with the add-signature button and checks that the sheet's signature view then has
        // a drawable.
        File file = sign(sheet, R.id.buttonAddSignature);
        assertTrue(((ImageView) sheet.findViewById(R.id.signature)).getDrawable() != null);
        return file;
    }

    /** The titles under the list's two headers: in progress, then completed. */
    private static List<List<String>> sections(TimesheetListFragment list) {
        LinearLayout container = (LinearLayout) list.getView().findViewById(R.id.viewsContainer);
        List<List<String>> sections = new ArrayList<List<String>>();
        // Each TextView child starts a new section. Any other child is a row whose title joins the
        // latest section, so the first child must be a header or sections.get(-1) throws.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof TextView) {
                sections.add(new ArrayList<String>());
            } else {
                sections.get(sections.size() - 1).add(((TextView) child.findViewById(R.id.title)).getText().toString());
            }
        }
        return sections;
    }

    private static int accessory(TimesheetActivity sheet, int row) {
        View entry = ((LinearLayout) sheet.findViewById(R.id.entriesContainer)).getChildAt(row);
        // getCreatedFromResId gives the resource id the drawable was made from, to compare with
        // R.drawable values.
        return shadowOf(((ImageView) entry.findViewById(R.id.accessory)).getDrawable()).getCreatedFromResId();
    }

    private static List<TimesheetItem> entries() {
        // Filters on the static timesheetId, so only the current sheet's items are counted.
        return Entity.query(TimesheetItem.class)
                .where(Query.eql("indexOfTimesheet", TimesheetActivity.timesheetId)).executeMulti();
    }
}
