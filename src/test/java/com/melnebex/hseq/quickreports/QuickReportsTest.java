/*
 * Drives the quick report screens under Robolectric with native graphics, so JPEGs really encode
 * and decode and drawn pixels can be measured. startSetUp fills in the settings that the app asks
 * for before any form opens. Tests then open form 1, find inputs by their row titles, fake the
 * gallery and cropper answers, draw a blue stroke in PhotoEditor and send to the fake server, the
 * archive or a mail chooser. The posted fields and the uploaded pixels are checked afterwards, and
 * static AppConfiguration flags changed by a test are restored in finally blocks.
 */
package com.melnebex.hseq.quickreports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melnebex.hseq.AppTestBase;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.photoeditor.PhotoEditor;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.melnebex.hseq.setting.SettingsFragment;
import com.roscopeco.ormdroid.Entity;

import no.melnebex.LargeTextActivity;
import no.melnebex.hseq.ilc.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/** Quick reports (form, server, mail, archive, offline, editor types, handbook) and the photo editor. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickReportsTest extends AppTestBase {

    /**
     * Row titles that field() matches exactly against each row's tv_title text.
     */
    private static final String TITLE_DATE = "Date and time";
    private static final String TITLE_REF = "Project/Reference";

    @Test
    public void reportIsFilledWithPhotoEditedSentAndReopenedFromArchive() throws Exception {
        // The receiver's last argument comes back in the sent report as setting_id.
        server.addReceiver("468", "hse@northwind.example", "HSE Manager", "5");
        MasterActivity master = startSetUp();
        QuickReportActivity qr = openForm(master);
        chooseReceiver(qr);

        // the mistake: "Clear" empties the required date (and the receiver), then "Send"
        click(qr, R.id.buttonClear);
        // On the clear confirmation it is the negative button that performs the clear.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        EditText date = (EditText) field(qr, TITLE_DATE);
        assertEquals("", date.getText().toString());
        click(qr, R.id.buttonSent);
        // The toast is empty_message formatted with "*", the mark shown beside required fields.
        assertEquals(qr.getString(R.string.empty_message, "*"), ShadowToast.getTextOfLatestToast());
        // waitFor cannot prove that something never arrives, so a fixed pause gives a wrongly
        // started send time to reach the server before the check.
        Thread.sleep(300);
        assertTrue(server.getReports().isEmpty());

        date.performClick();
        idle();
        // Tapping the date field opens a date picker first; confirming it then opens a time
        // picker.
        DatePickerDialog day = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month passed to updateDate is zero-based, so 11 is the twelfth month.
        day.updateDate(2026, 11, 3);
        day.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The field joins both pickers as day.month.year hour:minute, each with two digits except
        // the year.
        assertEquals("03.12.2026 14:05", date.getText().toString());
        ((EditText) field(qr, TITLE_REF)).setText("Scaffold B7");
        ((Spinner) field(qr, qr.getString(R.string.receiver_of_email))).setSelection(1);

        // Tapping the description row opens LargeTextActivity rather than editing in place.
        field(qr, "Describe the incident").performClick();
        Intent toLarge = nextStarted(qr);
        LargeTextActivity large = open(toLarge, LargeTextActivity.class);
        type(large, R.id.editTextLarge, "A plank fell from level 3");
        click(large, R.id.buttonDone);
        // The result is passed back to the form by hand, because the two activities were built
        // separately.
        shadowOf(qr).receiveResult(toLarge, Activity.RESULT_OK, shadowOf(large).getResultIntent());
        idle();

        pickPhoto(qr);
        editPhoto(qr, R.id.imageView1);

        click(qr, R.id.buttonSent);
        // Sending shows the successToDatabase dialog only after the server has answered, so the
        // test waits for it.
        waitFor(() -> dialogTitled(qr.getString(R.string.successToDatabase)));
        assertEquals(1, server.getReports().size());
        JsonObject sent = server.getReports().get(0);
        assertEquals("361", sent.get("HrReport[type_id]").getAsString());
        assertEquals("03.12.2026 14:05", sent.get("HrReport[t1]").getAsString());
        assertEquals("Scaffold B7", sent.get("HrReport[t6]").getAsString());
        assertEquals("A plank fell from level 3", sent.get("HrReport[t7]").getAsString());
        // t11 carries the first and last name entered in startSetUp, joined by a space.
        assertEquals("Kari Nordmann", sent.get("HrReport[t11]").getAsString());
        // automatic mail (the configured app's mail path): the server mails the chosen receiver
        assertEquals("hse@northwind.example", sent.get("HrReport[receiver_mail]").getAsString());
        assertEquals("5", sent.get("HrReport[setting_id]").getAsString());
        // your_mail is the e-mail entered in the settings, not the receiver's address.
        assertEquals("kari@northwind.example", sent.get("HrReport[your_mail]").getAsString());
        JsonObject upload = server.getUploads().get(0);
        // The upload is named after the server's report id plus "_1.jpg", for photo slot 1.
        String name = sent.get("id").getAsString() + "_1.jpg";
        assertEquals(name, upload.get("filename").getAsString());
        byte[] jpeg = server.getFile("/files/" + name);
        // A stroke at least 20 pixels thick shows that the uploaded JPEG is the edited one, not
        // the plain white original.
        assertTrue(thickestBlue(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length)) >= 20);

        // Confirming the success dialog closes the form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(qr.isFinishing());

        ReportsArchiveActivity archive = openArchive(master);
        View row = archiveRow(archive, 0);
        // The archive row takes its title from the form name and its subtitle from the date field.
        assertEquals(((TextView) qr.findViewById(R.id.formName)).getText().toString(),
                ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("03.12.2026 14:05", ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
        // The stored report is marked sent after the server accepted it.
        assertTrue(storedReports().get(0).isSent());
        row.performClick();
        QuickReportActivity again = follow(archive, QuickReportActivity.class);
        assertEquals("Scaffold B7", ((EditText) field(again, TITLE_REF)).getText().toString());
        assertEquals("A plank fell from level 3", ((EditText) field(again, "Describe the incident")).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.imageView1).getVisibility());
    }

    @Test
    public void withMailEnabledTheSentReportIsMailedAsPdf() throws Exception {
        server.addReceiver("468", "hse@northwind.example", "HSE Manager", "5");
        MasterActivity master = startSetUp();
        boolean before = AppConfiguration.EMAIL_ENABLED;
        // Mail is switched on only for this test, and the finally block switches it back off.
        AppConfiguration.EMAIL_ENABLED = true;
        try {
            QuickReportActivity qr = openForm(master);
            chooseReceiver(qr);
            ((EditText) field(qr, TITLE_REF)).setText("Scaffold B7");
            click(qr, R.id.buttonSent);
            // With mail enabled, sending first posts to the server and then starts a chooser.
            Intent chooser = nextStarted(qr);
            assertEquals(1, server.getReports().size());

            // The mail itself is the intent wrapped in the chooser's EXTRA_INTENT.
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Scaffold B7"));
            // The first attachment is a PDF, and its extracted text must contain the reference and
            // the name from the settings.
            String pdf = pdfText(files.get(0).getPath());
            assertTrue(pdf, pdf.contains("Scaffold B7"));
            assertTrue(pdf, pdf.contains("Kari Nordmann"));

            shadowOf(qr).receiveResult(chooser, Activity.RESULT_OK, null);
            // The main looper is run for three seconds so that any delayed finish of the form
            // takes place before the checks.
            ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
            assertTrue(qr.isFinishing());
            // The form is expected to finish with result code 102 after the mail step.
            assertEquals(102, shadowOf(qr).getResultCode());
        } finally {
            AppConfiguration.EMAIL_ENABLED = before;
        }
    }

    @Test
    public void reportNotAcceptedIsKeptAndSentLater() throws Exception {
        server.addReceiver("468", "hse@northwind.example", "HSE Manager", "5");
        MasterActivity master = startSetUp();

        // the configured app (no SYNC): server down => kept unsent, sent again from the archive
        QuickReportActivity qr = openForm(master);
        chooseReceiver(qr);
        ((EditText) field(qr, TITLE_REF)).setText("Ladder check");
        // With the server stopped, the send fails and the form shows a retry toast instead of the
        // success dialog.
        server.stop();
        click(qr, R.id.buttonSent);
        waitFor(() -> "Commit failed, please retry!".equals(ShadowToast.getTextOfLatestToast()));
        // The failed report stays in storage, marked as not sent.
        assertFalse(storedReports().get(0).isSent());
        server.start();
        click(qr, R.id.buttonBack);
        ReportsArchiveActivity archive = openArchive(master);
        // Row 0 is the newest report, which is the one that failed.
        archiveRow(archive, 0).performClick();
        QuickReportActivity again = follow(archive, QuickReportActivity.class);
        click(again, R.id.buttonSent);
        waitFor(() -> server.getReports().size() == 1);
        assertEquals("Ladder check", server.getReports().get(0).get("HrReport[t6]").getAsString());
        assertEquals("hse@northwind.example", server.getReports().get(0).get("HrReport[receiver_mail]").getAsString());
        waitFor(() -> storedReports().get(0).isSent());
        // Sending again updates the stored report in place, so there is still only one.
        assertEquals(1, storedReports().size());

        // with SYNC and no connection: kept offline, uploaded when the user comes back to quick reports
        boolean sync = AppConfiguration.SYNC;
        // SYNC changes how the send behaves when the network is down.
        AppConfiguration.SYNC = true;
        try {
            qr = openForm(master);
            chooseReceiver(qr);
            ((EditText) field(qr, TITLE_REF)).setText("Gas & oil leak");
            // network() comes from the base class; with it off, sending offers to upload the
            // report later.
            network(false);
            click(qr, R.id.buttonSent);
            assertTrue(dialogTitled(qr.getString(R.string.offline_upload_title)));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            final QuickReportActivity offline = qr;
            waitFor(offline::isFinishing);
            // A report waiting offline has upload state 2, and the server still holds only the
            // first report.
            assertEquals(2, storedReports().get(0).getUpload());
            assertEquals(1, server.getReports().size());

            network(true);
            // Leaving quick reports and coming back is what starts the pending upload once the
            // network is back.
            openModule(master, "INFO");
            openModule(master, "QUICKREPORTS");
            waitFor(() -> server.getReports().size() == 2);
            assertEquals("Gas & oil leak", server.getReports().get(1).get("HrReport[t6]").getAsString());
            assertEquals("hse@northwind.example", server.getReports().get(1).get("HrReport[receiver_mail]").getAsString());
            // After the upload the report's state becomes 1.
            waitFor(() -> storedReports().get(0).getUpload() == 1);
        } finally {
            AppConfiguration.SYNC = sync;
            // The network is restored here as well, so a failed assertion does not leave later
            // tests offline.
            network(true);
        }
    }

    @Test
    public void serverTypesGiveTheFieldsTheirLabelsRulesAndOptions() throws Exception {
        // Type 361 defines t2 as a required choice between option ids 7 and 8, and t6 as a
        // required text field; type 362 is a second type whose label must not show on form 1.
        server.putReportTypes("468", "[{\"id\":\"361\",\"fields\":["
                + "{\"db_id\":\"t2\",\"is_mandatory\":\"1\",\"labels\":[{\"lang\":\"en\",\"value\":\"Where\"}],"
                + "\"options\":[{\"id\":\"7\",\"labels\":[{\"lang\":\"en\",\"value\":\"Yard\"}]},"
                + "{\"id\":\"8\",\"labels\":[{\"lang\":\"en\",\"value\":\"Dock\"}]}]},"
                + "{\"db_id\":\"t6\",\"is_mandatory\":\"1\",\"labels\":[{\"lang\":\"en\",\"value\":\"Reference\"}]}]},"
                + "{\"id\":\"362\",\"fields\":[{\"db_id\":\"t6\",\"labels\":[{\"lang\":\"en\",\"value\":\"Other form\"}]}]}]");
        // no receivers held for the uid: the form still sends
        MasterActivity master = startSetUp();
        final SharedPreferencesHelper sph = new SharedPreferencesHelper(master);
        // The form is opened only after the types have been stored under HSEQEditor; opened
        // earlier, it would lack the server labels.
        waitFor(() -> sph.getValue("HSEQEditor").length() > 0);
        QuickReportActivity qr = openForm(master);

        Spinner where = (Spinner) field(qr, "Where");
        // There are three entries with Dock at position 2, so one entry comes before the two
        // options.
        assertEquals(3, where.getCount());
        assertEquals("Dock", where.getItemAtPosition(2).toString());
        EditText reference = (EditText) field(qr, "Reference");
        View referenceRow = (View) reference.getParent();
        // The star beside a row marks a required field, here set by is_mandatory.
        assertEquals(View.VISIBLE, referenceRow.findViewById(R.id.tv_star).getVisibility());

        where.setSelection(2);
        click(qr, R.id.buttonSent);
        // The send is refused while the required Reference is empty, even though Where has a
        // value.
        assertEquals(qr.getString(R.string.empty_message, "*"), ShadowToast.getTextOfLatestToast());
        reference.setText("Gate 4");
        click(qr, R.id.buttonSent);
        waitFor(() -> server.getReports().size() == 1);
        JsonObject sent = server.getReports().get(0);
        // A chosen option is sent as its id, not as its label.
        assertEquals("8", sent.get("HrReport[t2]").getAsString());
        assertEquals("Gate 4", sent.get("HrReport[t6]").getAsString());
        assertEquals("361", sent.get("HrReport[type_id]").getAsString());
    }

    @Test
    public void handbookStartedOnItsOwnShowsItsRows() {
        // The handbook is built on its own, without a login or the master activity.
        HandbookActivity handbook = Robolectric.buildActivity(HandbookActivity.class).setup().get();
        String[] items = handbook.getResources().getStringArray(R.array.handbook);
        ViewGroup table = (ViewGroup) handbook.findViewById(R.id.tableView);
        assertTrue(items.length > 2);
        // The table has one row per item in the handbook string array.
        assertEquals(items.length, table.getChildCount());
        View third = table.getChildAt(2);
        assertEquals(items[2], ((TextView) ((ViewGroup) third).getChildAt(0)).getText().toString());
        third.performClick();
        idle();
        // Tapping a row opens a dialog titled with that row's item.
        assertEquals(items[2], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void reopenedReportSendsItsEditedPhotoAndTextAsTyped() throws Exception {
        MasterActivity master = startSetUp();
        QuickReportActivity qr = openForm(master);
        ((EditText) field(qr, TITLE_REF)).setText("Nuts & bolts = 5% torque");
        pickPhoto(qr);
        // Saving stores the report, with its photo, so it appears in the archive.
        click(qr, R.id.buttonSave);
        click(qr, R.id.buttonBack);
        // A second form is opened and left before the archive is opened, and the saved report must
        // still hold its own photo afterwards.
        click(openForm(master), R.id.buttonBack);

        ReportsArchiveActivity archive = openArchive(master);
        archiveRow(archive, 0).performClick();
        QuickReportActivity again = follow(archive, QuickReportActivity.class);
        editPhoto(again, R.id.imageView1);
        click(again, R.id.buttonSent);
        waitFor(() -> dialogTitled(again.getString(R.string.successToDatabase)));
        // The text arrives byte for byte as typed, including &, = and %.
        assertEquals("Nuts & bolts = 5% torque", server.getReports().get(0).get("HrReport[t6]").getAsString());
        byte[] jpeg = server.getFile("/files/" + server.getUploads().get(0).get("filename").getAsString());
        assertTrue(thickestBlue(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length)) >= 20);
    }

    @Test
    public void reopenedReportKeepsOnlyItsOwnPhotos() throws Exception {
        MasterActivity master = startSetUp();
        QuickReportActivity first = openForm(master);
        ((EditText) field(first, TITLE_REF)).setText("WO-7710 forklift route");
        // The first report is saved without a photo; the second one below gets one.
        click(first, R.id.buttonSave);
        click(first, R.id.buttonBack);
        QuickReportActivity second = openForm(master);
        ((EditText) field(second, TITLE_REF)).setText("WO-7712 paint shop bay 3");
        pickPhoto(second);
        click(second, R.id.buttonSave);
        click(second, R.id.buttonBack);

        ReportsArchiveActivity archive = openArchive(master);
        // Rows are newest first, so row 1 is the first report, the one with no photo.
        archiveRow(archive, 1).performClick();
        QuickReportActivity again = follow(archive, QuickReportActivity.class);
        click(again, R.id.buttonSent);
        waitFor(() -> dialogTitled(again.getString(R.string.successToDatabase)));
        assertEquals("WO-7710 forklift route", server.getReports().get(0).get("HrReport[t6]").getAsString());
        // Nothing is uploaded, because the photo of the other report must not attach to this one.
        assertTrue(server.getUploads().isEmpty());
        // Index 1 in storedReports is the same first report, and its photo path is still empty.
        assertTrue(TextUtils.isEmpty(storedReports().get(1).getImagePath1()));
    }

    @Test
    public void photoChangedAfterAnEditIsTheOneEditedAndSent() throws Exception {
        QuickReportActivity qr = openForm(startSetUp());
        pickPhoto(qr);
        click(qr, R.id.buttonSave);
        // The saved photo is edited once before it is replaced.
        editPhoto(qr, R.id.imageView1);
        click(qr, R.id.imageView1);
        // The positive button leads back to the source dialog that choosePicture answers, which
        // replaces the photo.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        choosePicture(qr, Color.rgb(255, 140, 0));
        editPhoto(qr, R.id.imageView1);
        click(qr, R.id.buttonSent);
        waitFor(() -> dialogTitled(qr.getString(R.string.successToDatabase)));
        byte[] jpeg = server.getFile("/files/" + server.getUploads().get(0).get("filename").getAsString());
        // Pixel (5,5) lies far from the centred stroke, so it shows the base picture of the sent
        // file.
        int corner = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(5, 5);
        // Orange there, rather than white, proves that the replacement was edited and sent, not
        // the earlier edit.
        assertTrue(Integer.toHexString(corner), Color.red(corner) > 200 && Color.blue(corner) < 80);
    }

    @Test
    public void photoDeletedAfterSavingIsDroppedFromTheReport() throws Exception {
        QuickReportActivity qr = openForm(startSetUp());
        pickPhoto(qr);
        click(qr, R.id.buttonSave);
        click(qr, R.id.imageView1);
        // On the photo dialog it is the negative button that deletes the photo.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        click(qr, R.id.buttonSent);
        waitFor(() -> dialogTitled(qr.getString(R.string.successToDatabase)));
        // The deleted photo leaves an empty path, not null, in the stored report.
        assertEquals("", storedReports().get(0).getImagePath1());
    }

    @Test
    public void photoEditorDrawsUnderTheFingerAndClosesOnAnUnreadableFile() throws Exception {
        File dir = new File(AppConfiguration.FILE_PATH);
        dir.mkdirs();
        // A landscape and a portrait picture are both tried, so that both fit directions are
        // checked.
        for (int[] size : new int[][] {{600, 450}, {450, 600}}) {
            Bitmap white = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
            white.eraseColor(Color.WHITE);
            File photo = new File(dir, "plain" + size[0] + ".jpg");
            FileOutputStream out = new FileOutputStream(photo);
            white.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
            PhotoEditor editor = Robolectric.buildActivity(PhotoEditor.class, editorIntent(photo))
                    .setup().windowFocusChanged(true).get();
            // the picture is shown scaled to fit and centred: touch a quarter of the way into it
            View image = editor.findViewById(R.id.imageView);
            // The larger ratio is the scale that fits the whole picture in the view. For example,
            // a 600x450 picture in a 300x300 view gives max(2, 1.5) = 2 and is shown at 300x225,
            // centred 37.5 from the top. The touch point is then x = 0 + 300/4 = 75 and y = 37.5 +
            // 225/4 = 93.75.
            float scale = Math.max((float) size[0] / image.getWidth(), (float) size[1] / image.getHeight());
            float x = (image.getWidth() - size[0] / scale) / 2 + size[0] / scale / 4;
            float y = (image.getHeight() - size[1] / scale) / 2 + size[1] / scale / 4;
            // A 40-pixel stroke centred on the quarter point, in the editor's default colour.
            touch(image, MotionEvent.ACTION_DOWN, x - 20, y);
            touch(image, MotionEvent.ACTION_UP, x + 20, y);
            click(editor, R.id.fingerpaint_save);
            // Saving writes a copy named with "_edit.jpg" beside the original, and the quarter
            // point of that picture must be red.
            int drawn = BitmapFactory.decodeFile(photo.getPath().replace(".jpg", "_edit.jpg"))
                    .getPixel(size[0] / 4, size[1] / 4);
            assertTrue(size[0] + "x" + size[1], Color.red(drawn) > 150 && Color.green(drawn) < 100);
        }

        File empty = new File(dir, "empty.jpg");
        // The zero-byte file cannot be decoded, so the editor must finish at once and show an
        // error toast.
        new FileOutputStream(empty).close();
        PhotoEditor editor = Robolectric.buildActivity(PhotoEditor.class, editorIntent(empty)).setup().get();
        assertTrue(editor.isFinishing());
        assertEquals("Error while loading", ShadowToast.getTextOfLatestToast());
    }

    /**
     * PhotoEditor reads the picture's path from the "filepath" extra.
     */
    private static Intent editorIntent(File photo) {
        return new Intent(RuntimeEnvironment.getApplication(), PhotoEditor.class).putExtra("filepath", photo.getPath());
    }

    // ------------------------------------------------------------------ helpers

    /** Starts the app, logs in, taps form 1, is told to fill in the settings first, does so, and returns to quick reports. */
    private MasterActivity startSetUp() throws Exception {
        MasterActivity master = startLoggedIn();
        assertTrue(shownFragment(master) instanceof QuickReportsFragment);
        shownFragment(master).getView().findViewById(R.id.form1).performClick();
        idle();
        assertTrue(dialogTitled(master.getString(R.string.PleaseSettingFirst)));
        // On the settings prompt, the negative button is the one that opens the settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(shownFragment(master) instanceof SettingsFragment);
        setting(master, R.id.etFirstName, "Kari");
        setting(master, R.id.etLastName, "Nordmann");
        setting(master, R.id.etYourEmail, "kari@northwind.example");
        // Going back to quick reports leaves the master activity ready for openForm.
        openModule(master, "QUICKREPORTS");
        return master;
    }

    private static QuickReportActivity openForm(MasterActivity master) throws Exception {
        shownFragment(master).getView().findViewById(R.id.form1).performClick();
        idle();
        // follow returns the QuickReportActivity that the tap on form 1 started.
        return follow(master, QuickReportActivity.class);
    }

    private static ReportsArchiveActivity openArchive(MasterActivity master) throws Exception {
        shownFragment(master).getView().findViewById(R.id.archiveButton).performClick();
        idle();
        return follow(master, ReportsArchiveActivity.class);
    }

    private static View archiveRow(ReportsArchiveActivity archive, int position) {
        ListView list = (ListView) archive.findViewById(android.R.id.list);
        // The row is built straight from the adapter, so it works whether or not the list has been
        // laid out or scrolled to that position.
        return list.getAdapter().getView(position, null, list);
    }

    /** Waits for the receivers the form loads from get_emails and picks the first. */
    private static void chooseReceiver(QuickReportActivity qr) throws Exception {
        final Spinner receiver = (Spinner) field(qr, qr.getString(R.string.receiver_of_email));
        // The count of 2 means one leading entry plus the single receiver added to the server.
        // Without that receiver this wait would time out.
        waitFor(() -> receiver.getCount() == 2);
        receiver.setSelection(1);
    }

    /** The input view of the form row with this title. */
    private static View field(Activity form, String title) {
        // Each child of ll_content is a row that holds a tv_title label and either an EditText or
        // a spinner.
        LinearLayout rows = (LinearLayout) form.findViewById(R.id.ll_content);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.tv_title)).getText().toString())) {
                View input = row.findViewById(R.id.EditText);
                // A row with no EditText is assumed to hold a spinner; a row with neither returns
                // null.
                return input != null ? input : row.findViewById(R.id.spinner);
            }
        }
        // An unknown title fails the test and names the missing row.
        throw new AssertionError("no field " + title);
    }

    /** Adds a white photo from the gallery. */
    private static void pickPhoto(QuickReportActivity qr) throws Exception {
        click(qr, R.id.ImageButton1);
        choosePicture(qr, Color.WHITE);
        // The first photo slot becomes visible once the picture has been accepted.
        assertEquals(View.VISIBLE, qr.findViewById(R.id.imageView1).getVisibility());
    }

    /** Answers the photo dialog with the gallery: only the gallery's answer (a content URI of a JPEG in the colour) is faked. */
    private static void choosePicture(QuickReportActivity qr, int colour) throws Exception {
        // The negative button of the photo dialog chooses the gallery.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent pick = nextStarted(qr);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picture is 200x150, which editPhoto uses as its fallback size to find the centre.
        Bitmap photo = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        photo.eraseColor(colour);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        final byte[] bytes = jpeg.toByteArray();
        // The URI differs by colour, so a second pick in another colour does not reuse an earlier
        // registration.
        Uri uri = Uri.parse("content://media/external/images/media/" + Integer.toHexString(colour));
        // The supplier returns a new stream on every open, so the app can read the URI more than
        // once.
        shadowOf(qr.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        shadowOf(qr).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** Opens the photo in PhotoEditor, picks a wide stroke and blue, draws a line and saves. */
    private static void editPhoto(Activity qr, int photo) throws Exception {
        click(qr, photo);
        // The neutral button of the photo dialog opens the editor on the current photo.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent toEditor = nextStarted(qr);
        assertEquals(PhotoEditor.class.getName(), toEditor.getComponent().getClassName());
        // windowFocusChanged(true) is sent so that the editor sets itself up as it would once its
        // window is shown.
        PhotoEditor editor = Robolectric.buildActivity(PhotoEditor.class, toEditor).setup().windowFocusChanged(true).get();

        click(editor, R.id.fingerpaint_stroke);
        Dialog stroke = ShadowDialog.getLatestDialog();
        ((SeekBar) stroke.findViewById(R.id.seekBar)).setProgress(100);
        stroke.findViewById(R.id.ok).performClick();
        click(editor, R.id.fingerpaint_color);
        Dialog colours = ShadowDialog.getLatestDialog();
        ((ViewGroup) colours.findViewById(R.id.colorSwatches)).getChildAt(3).performClick();
        idle();

        View image = editor.findViewById(R.id.imageView);
        // If the view was never measured, the fallback is the centre of a 200x150 picture.
        float x = image.getWidth() > 0 ? image.getWidth() / 2f : 100;
        float y = image.getHeight() > 0 ? image.getHeight() / 2f : 75;
        touch(image, MotionEvent.ACTION_DOWN, x - 60, y);
        // The MOVE event between DOWN and UP draws a 120-pixel horizontal line through the centre.
        touch(image, MotionEvent.ACTION_MOVE, x, y);
        touch(image, MotionEvent.ACTION_UP, x + 60, y);
        click(editor, R.id.fingerpaint_save);
        // Saving closes the editor, and its result is then passed back to the form by hand.
        assertTrue(editor.isFinishing());
        shadowOf(qr).receiveResult(toEditor, Activity.RESULT_OK, null);
        idle();
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** The tallest run of blue pixels in any column: the drawn line's width. */
    private static int thickestBlue(Bitmap bitmap) {
        // For each column, consecutive matching pixels are counted and the count resets on any
        // other pixel. For example, a column that reads blue, blue, white, blue gives runs of 1,
        // 2, 0 and 1, so that column counts 2.
        int best = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            int run = 0;
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int c = bitmap.getPixel(x, y);
                // Loose thresholds, rather than an exact colour, let JPEG noise still count as
                // blue.
                run = Color.blue(c) > 150 && Color.red(c) < 100 && Color.green(c) < 100 ? run + 1 : 0;
                best = Math.max(best, run);
            }
        }
        return best;
    }

    private static boolean dialogTitled(String title) {
        // Only the latest alert is checked; with no alert, or with no title, the result is false.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence shown = dialog == null ? null : shadowOf(dialog).getTitle();
        return shown != null && title.equals(shown.toString());
    }

    /** The reports as the archive lists them. */
    private static List<Report> storedReports() {
        // Results are newest first, so index 0 is the last report saved.
        return Entity.query(Report.class).execute200OrderByIdDesc();
    }

    // ------------------------------------------------------------------ the content report

    @Test
    public void contentReportPhotosEditedAfterSavingAreArchivedAndItsTextIsMailedAsTyped() throws Exception {
        // The content report tests reuse the same settings setup as the quick report form.
        MasterActivity master = startSetUp();
        // started as a QRA subtask's quick report button starts it
        ContentActivity report = Robolectric.buildActivity(ContentActivity.class,
                new Intent(master, ContentActivity.class).putExtra("index", 1)).setup().get();
        ((Spinner) report.findViewById(R.id.spinner1)).setSelection(1);
        ((Spinner) report.findViewById(R.id.spinner2)).setSelection(1);
        type(report, R.id.editTextDesc, "Load swings");
        // The text contains &, < and >, which must keep their meaning in both the mail body and
        // the XML attachment.
        String doIt = "Stopped the lift & called Ola <ola@northwind.example>";
        type(report, R.id.editTextDoIt, doIt);
        addContentPhoto(report, R.id.ImageButton1);
        // Saving before the edits checks that changes made after a save still reach the archive.
        click(report, R.id.buttonSave);
        // after the save: photo 1 is edited, photo 2 added and edited
        editPhoto(report, R.id.imageView1);
        addContentPhoto(report, R.id.ImageButton2);
        editPhoto(report, R.id.imageView2);

        click(report, R.id.buttonSent);
        // Sending starts a chooser, and the mail is the intent wrapped inside it.
        Intent mail = nextStarted(report).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(doIt));
        List<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The second attachment must parse as XML, with the WhatDidYouDoAboutIt element equal to
        // the typed text after parsing.
        assertEquals(doIt, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(files.get(1).getPath()))
                .getElementsByTagName("WhatDidYouDoAboutIt").item(0).getTextContent());
        Report sent = storedReports().get(0);
        for (String archived : new String[] {sent.getImagePath1(), sent.getImagePath2()}) {
            // Archived photos live under the default camera path in .hseq, named by the stored
            // path plus .jpg, and each must contain the blue stroke.
            String path = CommonUtil.getDefaultCaremaPath() + ".hseq/" + archived + ".jpg";
            assertTrue(path, thickestBlue(BitmapFactory.decodeFile(path)) > 0);
        }

        // reopened from the archive, in the screen that wrote it
        ReportsArchiveActivity archive = openArchive(master);
        archiveRow(archive, 0).performClick();
        ContentActivity again = follow(archive, ContentActivity.class);
        // Reopening from the archive opens ContentActivity again, with the description filled in.
        assertEquals("Load swings", text(again, R.id.editTextDesc));
    }

    /** Adds a photo to the content report's slot: the gallery's and the cropper's answers are faked, a white JPEG cropped. */
    private static void addContentPhoto(ContentActivity report, int button) throws Exception {
        click(report, button);
        // The negative button chooses the gallery, and the next started activity is the picker.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The gallery's answer is only a URI; no stream is registered for it, because the next
        // step is the crop.
        shadowOf(report).receiveResult(nextStarted(report), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = nextStarted(report);
        // The crop request's EXTRA_OUTPUT is where the cropped picture is expected, and the test
        // writes a white JPEG there itself.
        File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The parent directory is created so that writing to the cropper's output path can
        // succeed.
        cropped.getParentFile().mkdirs();
        Bitmap white = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        FileOutputStream out = new FileOutputStream(cropped);
        white.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        // The crop result needs no data, because the picture is already at the output path.
        shadowOf(report).receiveResult(crop, Activity.RESULT_OK, new Intent());
        idle();
    }

}
