/*
 * Tests the inspection module (IA) from start to end against the server. begin() loads the
 * inspection types TYPES and receivers for UID onto the server, logs in and writes the user's
 * settings into preferences. startInspection then opens the first type. The helpers fill in fields
 * and drive the child screens (LargeTextActivity, CheckpointActivity, the photo pick, crop and
 * PhotoEditor, SignActivity), and hand each result back with receiveResult the way the system
 * would. The tests check the PDF and mail intent, the JSON and files the server receives, the
 * lists on the module's tabs, drafts, offline upload and the help dialog. Flags changed in
 * AppConfiguration are restored in finally.
 */
package com.melnebex.hseq.ia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lowagie.text.pdf.PdfReader;
import com.melnebex.hseq.AppTestBase;
import com.melnebex.hseq.LoginActivity;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.photoeditor.PhotoEditor;
import com.melnebex.hseq.quickreports.QuickreportDialog;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import no.melnebex.LargeTextActivity;
import no.melnebex.hseq.ilc.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** Inspections and audits. */
public class InspectionsTest extends AppTestBase {

    /**
     * This is the user id under which the server holds the inspection types, report types and
     * receivers.
     */
    private static final String UID = "468";
    /**
     * Holds one inspection type, id 12, with a label for each language (the test expects the "no"
     * label as the title) and three checkpoints, 40, 41 and 42. Checkpoint 41 is the only one with
     * a tooltip.
     */
    private static final String TYPES = "[{\"id\":\"12\",\"labels\":["
            + "{\"lang\":\"en\",\"value\":\"Safety round\",\"comment\":\"\"},"
            + "{\"lang\":\"no\",\"value\":\"Vernerunde\",\"comment\":\"<p>Walk the site</p>\"}],\"checkpoints\":["
            + "{\"id\":\"40\",\"texts\":[{\"lang\":\"no\",\"value\":\"Exits are clear\",\"tooltip\":\"\"}]},"
            + "{\"id\":\"41\",\"texts\":[{\"lang\":\"no\",\"value\":\"Extinguisher checked\",\"tooltip\":\"Look at the tag\"}]},"
            + "{\"id\":\"42\",\"texts\":[{\"lang\":\"no\",\"value\":\"Scaffold approved\",\"tooltip\":\"\"}]}]}]";

    @Test
    public void inspectionIsAnsweredCompletedMailedAndSent() throws Exception {
        // Adds a receiver so the receiver spinner has an entry after position 0; it is picked
        // further down with setSelection(1).
        server.addReceiver(UID, "boss@example.com", "Bo Boss", "7");
        MasterActivity master = begin();
        boolean emailBefore = AppConfiguration.EMAIL_ENABLED;
        // Mail must be on for Send to start a mail chooser; the old value is restored in finally.
        AppConfiguration.EMAIL_ENABLED = true;
        try {
            IAActivity ia = startInspection(master);
            assertEquals("Vernerunde", text(ia, R.id.TextViewTitle));
            // The help button opens WebActivity with the chosen type's comment passed as the
            // "html" extra.
            click(ia, R.id.buttonHelp);
            assertEquals("<p>Walk the site</p>", follow(ia, WebActivity.class).getIntent().getStringExtra("html"));

            type(ia, R.id.editTextLocation, "Dock 4");
            // Tapping the conclusion field starts LargeTextActivity instead of editing in place,
            // and largeText answers it.
            ia.findViewById(R.id.editTextConclusion).performClick();
            largeText(ia, "All in order");
            ((Spinner) ia.findViewById(R.id.spinner_receiver)).setSelection(1);

            ListView checkpoints = (ListView) ia.findViewById(R.id.ListView);
            // One tap on the first row's button answers it yes, as the sent JSON checks further
            // down show. The other two checkpoints are left open, so Send is refused and nothing
            // reaches the server.
            row(checkpoints, 0).findViewById(R.id.checkpoint).performClick();
            click(ia, R.id.buttonSend);
            assertEquals(ia.getString(R.string.empty_ai_message), ShadowToast.getTextOfLatestToast());
            assertEquals(0, server.getIas().size());

            // Tapping the row itself, not its button, opens CheckpointActivity. The intent is kept
            // because the result is handed back with it once the user leaves.
            row(checkpoints, 1).performClick();
            Intent toCheckpoint = nextStarted(ia);
            CheckpointActivity cp = open(toCheckpoint, CheckpointActivity.class);
            assertEquals("Extinguisher checked", text(cp, R.id.tvCheckpointTitle));
            click(cp, R.id.buttonHelp);
            assertEquals("Look at the tag", follow(cp, WebActivity.class).getIntent().getStringExtra("html"));
            // Answers checkpoint 41 with no, picks cause 4 and adds a comment, a photo and an edit
            // of that photo. The PDF check below looks for the same cause entry and comment.
            click(cp, R.id.checkpointNo);
            ((Spinner) cp.findViewById(R.id.spinnerCause)).setSelection(4);
            cp.findViewById(R.id.editTextComments).performClick();
            largeText(cp, "Tag expired");
            addPhoto(cp);
            editPhoto(cp);

            // From a checkpoint, a quick report is started for the first report type. Its
            // "describe" extra holds the checkpoint title and the comment joined by a line break.
            cp.findViewById(R.id.buttonQuickReports).performClick();
            idle();
            QuickreportDialog quick = (QuickreportDialog) ShadowDialog.getLatestDialog();
            ListView types = (ListView) quick.findViewById(R.id.listview);
            types.performItemClick(types.getChildAt(0), 0, 0);
            Intent report = nextStarted(cp);
            assertEquals(QuickReportActivity.class.getName(), report.getComponent().getClassName());
            assertTrue(report.getStringExtra("describe").contains("Extinguisher checked\nTag expired"));

            // Next reuses the same activity for checkpoint 42. The comment typed there has double
            // quotes, which must reach the server unchanged in the JSON.
            click(cp, R.id.ImageButtonNext);
            assertEquals("Scaffold approved", text(cp, R.id.tvCheckpointTitle));
            click(cp, R.id.checkpointNa);
            type(cp, R.id.editTextComments, "No scaffold on site, see \"Plan B\"");
            click(cp, R.id.buttonBack);
            // A single CheckpointActivity served two checkpoints. Its one result is handed back
            // with the intent that first opened it.
            shadowOf(ia).receiveResult(toCheckpoint, shadowOf(cp).getResultCode(), shadowOf(cp).getResultIntent());

            // Fills the first signature field; the file is sent to the server as sign1 below.
            sign(ia, R.id.buttonAdd1);

            // With mail on, Send finishes the inspection and starts a chooser. The mail intent
            // sits inside it as EXTRA_INTENT.
            click(ia, R.id.buttonSend);
            Intent chooser = nextStarted(ia);
            assertTrue(ia.isFinishing());
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            // Index 1 is the second of the two addresses that begin() writes into SETTING5,
            // separated by ';'.
            assertEquals("lead@northwind.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[1]);
            ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            String pdf = pdfText(files.get(0).getPath());
            // The cause line is the label followed by the Cause array's entry 4, the same position
            // picked in the spinner above.
            for (String shown : new String[] {"Vernerunde", "Dock 4", "Exits are clear", "Extinguisher checked  [1]",
                    ia.getString(R.string.AI_Desc_Cause) + " " + ia.getResources().getStringArray(R.array.Cause)[4],
                    ia.getString(R.string.Comments) + " Tag expired", "No scaffold on site", "All in order"}) {
                assertTrue(shown + " in " + pdf, pdf.contains(shown));
            }

            // Counts the image-drawing operator " Do " in page 1's content stream. Splitting
            // around 6 occurrences gives 7 pieces, hence the minus one.
            PdfReader reader = new PdfReader(files.get(0).getPath());
            assertEquals("logo, three answers, two signature fields", 6,
                    new String(reader.getPageContent(1), "ISO-8859-1").split(" Do ").length - 1);

            // Exactly one inspection reached the server. Its answers come back in checkpoint order
            // as yes, no and na, and the quoted comment survives.
            assertEquals(1, server.getIas().size());
            JsonObject sent = server.getIas().get(0);
            assertEquals("boss@example.com", sent.get("receiver_mail").getAsString());
            assertEquals("12", sent.get("inspection").getAsString());
            assertEquals("In Progress", sent.get("status").getAsString());
            JsonArray answers = sent.getAsJsonArray("checkpoints");
            assertEquals("yes", answers.get(0).getAsJsonObject().get("cp_value").getAsString());
            assertEquals("no", answers.get(1).getAsJsonObject().get("cp_value").getAsString());
            assertEquals("na", answers.get(2).getAsJsonObject().get("cp_value").getAsString());
            assertEquals("No scaffold on site, see \"Plan B\"", answers.get(2).getAsJsonObject().get("comments").getAsString());
            String id = sent.get("_id").getAsString();
            // Uploaded files are named after the inspection's _id: checkpoint 41's photo and the
            // first signature.
            assertNotNull(server.getFile("/files/ia_" + id + "_checkpoint_41.jpg"));
            assertNotNull(server.getFile("/files/ia_" + id + "_sign1.jpg"));

            // After sending, the inspection is listed once on the third tab and not on the second.
            assertEquals(1, listedOnTab(master, R.id.buttonIndex3));
            assertEquals(0, listedOnTab(master, R.id.buttonIndex2));
        } finally {
            AppConfiguration.EMAIL_ENABLED = emailBefore;
        }
    }

    @Test
    public void helpShowsEachTimeUntilNeverAgain() throws Exception {
        MasterActivity master = begin();
        openModule(master, "IA");
        // Opening the module shows the help dialog the first time.
        assertEquals(1, helpDialogsShown());
        IAHelpDialog help = (IAHelpDialog) ShadowDialog.getLatestDialog();
        help.findViewById(R.id.buttonOk).performClick();
        assertFalse(help.isShowing());

        // Going to another module and back opens IA again, so the help must show once more. The
        // count is of all dialogs shown so far, so it climbs to 2.
        openModule(master, "INFO");
        openModule(master, "IA");
        assertEquals(2, helpDialogsShown());
        help = (IAHelpDialog) ShadowDialog.getLatestDialog();
        help.findViewById(R.id.buttonNeverAgain).performClick();
        assertFalse(help.isShowing());

        openModule(master, "INFO");
        openModule(master, "IA");
        // After "never again" the count stays at 2, so no new help dialog was shown.
        assertEquals(2, helpDialogsShown());
    }

    @Test
    public void withoutReceiversADraftIsSavedReopenedAndDeletedButNotSent() throws Exception {
        MasterActivity master = begin();
        IAActivity ia = draft(master, "Yard");
        // Saving reports success with a toast and leaves the activity open.
        assertEquals(ia.getString(R.string.SaveSuccess), ShadowToast.getTextOfLatestToast());

        type(ia, R.id.editTextConclusion, "Fine");
        ListView checkpoints = (ListView) ia.findViewById(R.id.ListView);
        // One tap per row answers all three checkpoints. Send is still refused with the
        // required-field message (formatted with "*"), because the receiver spinner was left as it
        // is.
        for (int i = 0; i < 3; i++) {
            row(checkpoints, i).findViewById(R.id.checkpoint).performClick();
        }
        click(ia, R.id.buttonSend);
        assertEquals(ia.getString(R.string.empty_message, "*"), ShadowToast.getTextOfLatestToast());
        click(ia, R.id.buttonBack);
        assertTrue(ia.isFinishing());
        assertEquals(0, server.getIas().size());

        // The saved draft is listed on the third tab, the list used below.
        assertEquals(1, listedOnTab(master, R.id.buttonIndex3));
        ListView list = (ListView) master.findViewById(android.R.id.list);
        // The stored login is switched off, so opening the draft first leads to LoginActivity.
        // After logging in, the same row is tapped again to reach the draft.
        SharedPreferencesHelper sph = new SharedPreferencesHelper(master);
        sph.putBoolean(SharedPreferencesHelper.LOGIN, false);
        sph.commit();
        row(list, 0).performClick();
        LoginActivity login = follow(master, LoginActivity.class);
        type(login, R.id.et_username, AppConfiguration.LOGIN_USERNAME);
        type(login, R.id.et_password, AppConfiguration.LOGIN_PASSWORD);
        click(login, R.id.b_next);
        row(list, 0).performClick();
        IAActivity again = follow(master, IAActivity.class);
        // The reopened draft shows the location and conclusion that were saved.
        assertEquals("Yard", text(again, R.id.editTextLocation));
        assertEquals("Fine", text(again, R.id.editTextConclusion));

        // Edit mode shows a remove control on each row.
        click(master, R.id.buttonEdit);
        row(list, 0).findViewById(R.id.click_remove).performClick();
        // In this confirm dialog the negative button is the one that deletes, as the empty list
        // afterwards shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, list.getAdapter().getCount());
        // Switching to tab 2 and back to tab 3 reloads the list, so the deletion is checked
        // against stored data and not only the adapter.
        click(master, R.id.buttonIndex2);
        assertEquals(0, listedOnTab(master, R.id.buttonIndex3));
    }

    @Test
    public void withoutConnectionItIsKeptOfflineAndUploadedLater() throws Exception {
        server.addReceiver(UID, "boss@example.com", "Bo Boss", "7");
        MasterActivity master = begin();
        boolean syncBefore = AppConfiguration.SYNC;
        try {
            IAActivity ia = fillIn(startInspection(master), "Quay \"B\"", "Done");
            // Turns off both mobile and wifi. While SYNC is off, Send only shows the noInternet
            // alert and the inspection stays open.
            network(false);
            click(ia, R.id.buttonSend);
            assertEquals(ia.getString(R.string.noInternet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            assertFalse(ia.isFinishing());

            // With SYNC on, the offline dialog offers to keep the inspection. Confirming finishes
            // the activity, and nothing is sent yet.
            AppConfiguration.SYNC = true;
            click(ia, R.id.buttonSend);
            AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(ia.getString(R.string.offline_upload_message), shadowOf(offline).getMessage());
            offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(ia::isFinishing);
            assertEquals(0, server.getIas().size());

            // The mobile entry is then cleared, so only wifi is reported as connected.
            network(true);
            // back over wifi on a device without a mobile radio
            shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                    .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
            // Going to another module and back into IA makes the kept inspection upload; the
            // successToDatabase toast marks the end.
            openModule(master, "INFO");
            openModule(master, "IA");
            waitFor(() -> master.getString(R.string.successToDatabase).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(1, server.getIas().size());
            JsonObject sent = server.getIas().get(0);
            assertEquals("Quay \"B\"", sent.get("location").getAsString());
            assertEquals("boss@example.com", sent.get("receiver_mail").getAsString());
            assertEquals(3, sent.getAsJsonArray("checkpoints").size());

            // A second visit shows no toast and the server still has one inspection, so an
            // uploaded inspection is not sent twice.
            ShadowToast.reset();
            openModule(master, "INFO");
            openModule(master, "IA");
            idle();
            assertNull(ShadowToast.getTextOfLatestToast());
            assertEquals(1, server.getIas().size());

            // online, a new inspection is sent at once, neither saved nor signed first
            IAActivity second = fillIn(startInspection(master), "Pier 9", "Clear");
            // Online, Send uploads at once. fillIn taps the rows the same way every time, so the
            // checkpoint answers match those of the first upload.
            click(second, R.id.buttonSend);
            waitFor(() -> server.getIas().size() == 2);
            assertEquals("Pier 9", server.getIas().get(1).get("location").getAsString());
            assertEquals("Clear", server.getIas().get(1).get("conclusion").getAsString());
            assertEquals(server.getIas().get(1).get("checkpoints"), sent.get("checkpoints"));

            // kept offline again; the user closes the upload's progress and leaves before the server answers
            network(false);
            // A third inspection is kept offline the same way, and the network comes back before
            // the module is opened again.
            IAActivity third = fillIn(startInspection(master), "Berth 2", "Calm");
            click(third, R.id.buttonSend);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(third::isFinishing);
            network(true);
            // These steps run while the test holds the server object's monitor. Any server code
            // synchronized on that object waits until the dialog has been closed with back and the
            // user has gone to INFO.
            synchronized (server) {
                openModule(master, "INFO");
                openModule(master, "IA");
                ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
                openModule(master, "INFO");
            }
            // Polls the stored IA rows until none has upload 0, so the kept inspection finishes
            // uploading even though the user left the screen.
            waitFor(() -> Entity.query(IA.class).where(Query.eql("upload", 0)).execute200OrderByIdDesc().isEmpty());
            idle();
            // The third inspection arrives as the server's third entry.
            assertEquals("Berth 2", server.getIas().get(2).get("location").getAsString());
        } finally {
            AppConfiguration.SYNC = syncBefore;
        }
    }

    @Test
    public void aDraftOpensAfterItsTypeGainedACheckpointAndALoneCheckpointHasNoNext() throws Exception {
        MasterActivity master = begin();
        // Saves a draft of type 12 while it still has three checkpoints, then leaves it.
        click(draft(master, "Gate 3"), R.id.buttonBack);

        // Cutting the last 3 characters removes "]}]", which closes type 12's checkpoint list, the
        // type and the array. That reopens the list, so the appended text adds checkpoint 43 to
        // type 12 and then a type 13 with one checkpoint, 50.
        server.putIaReportTypes(UID, TYPES.substring(0, TYPES.length() - 3)
                + ",{\"id\":\"43\",\"texts\":[{\"lang\":\"no\",\"value\":\"First aid kit\",\"tooltip\":\"\"}]}]},"
                + "{\"id\":\"13\",\"labels\":[{\"lang\":\"no\",\"value\":\"Fire drill\",\"comment\":\"\"}],\"checkpoints\":["
                + "{\"id\":\"50\",\"texts\":[{\"lang\":\"no\",\"value\":\"Alarm heard\",\"tooltip\":\"\"}]}]}]");
        // Visiting another module lets the app fetch the types again. The wait is on the stored
        // types in the preferences, not on the screen.
        openModule(master, "QUICKREPORTS");
        SharedPreferencesHelper sph = new SharedPreferencesHelper(master);
        waitFor(() -> sph.getValue("HSEQIAEditor").contains("Fire drill"));
        openIa(master);
        click(master, R.id.buttonIndex2);
        ListView list = (ListView) master.findViewById(android.R.id.list);
        row(list, 0).performClick();
        IAActivity again = follow(master, IAActivity.class);
        assertEquals("Gate 3", text(again, R.id.editTextLocation));
        // The reopened draft still lists its 3 saved checkpoints, not the type's new 4.
        assertEquals(3, ((ListView) again.findViewById(R.id.ListView)).getAdapter().getCount());
        click(again, R.id.buttonBack);

        // The first tab lists the inspection types; row 1 is the new type 13.
        click(master, R.id.buttonIndex1);
        row(list, 1).performClick();
        IAActivity fire = follow(master, IAActivity.class);
        row((ListView) fire.findViewById(R.id.ListView), 0).performClick();
        CheckpointActivity lone = follow(fire, CheckpointActivity.class);
        assertEquals("Alarm heard", text(lone, R.id.tvCheckpointTitle));
        // With a single checkpoint, Next is disabled.
        assertFalse(lone.findViewById(R.id.ImageButtonNext).isEnabled());
    }

    private static int helpDialogsShown() {
        // Counts the help dialogs among all dialogs shown since the test began, so the result only
        // grows over a test.
        int shown = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown += dialog instanceof IAHelpDialog ? 1 : 0;
        }
        return shown;
    }

    /** Starts the app with the inspection types on the server and the user's name set. */
    private MasterActivity begin() throws Exception {
        // The types are put on the server before login, so the fetch that follows login loads
        // them.
        server.putIaReportTypes(UID, TYPES);
        server.putReportTypes(UID, "[]");
        final MasterActivity master = startLoggedIn();
        final SharedPreferencesHelper sph = new SharedPreferencesHelper(master);
        // Waits until both the inspection types and the receiver list are stored in preferences,
        // which shows the fetch after login has finished.
        waitFor(() -> sph.getValue("HSEQIAEditor").length() > 0 && sph.getValue(SharedPreferencesHelper.EMAILS_JSON).length() > 0);
        // The user's settings are written straight into preferences instead of through the
        // settings screen. SETTING5 holds two mail addresses separated by ';'.
        sph.putValue(SharedPreferencesHelper.SETTING1, "Kari");
        sph.putValue(SharedPreferencesHelper.SETTING2, "Nord");
        sph.putValue(SharedPreferencesHelper.SETTING3, "Northwind AS");
        sph.putValue(SharedPreferencesHelper.SETTING5, "hse@northwind.example;lead@northwind.example");
        sph.commit();
        return master;
    }

    private IAActivity startInspection(MasterActivity master) throws Exception {
        openIa(master);
        // Row 0 of the module's list is the first inspection type.
        row((ListView) master.findViewById(android.R.id.list), 0).performClick();
        return follow(master, IAActivity.class);
    }

    /** Starts an inspection, types its location and saves it. */
    private IAActivity draft(MasterActivity master, String location) throws Exception {
        IAActivity ia = startInspection(master);
        type(ia, R.id.editTextLocation, location);
        // Saving writes the draft while the activity stays open, so callers can go on editing it.
        click(ia, R.id.buttonSave);
        return ia;
    }

    /** Opens the module and closes its help if it shows. */
    private static void openIa(MasterActivity master) {
        openModule(master, "IA");
        Dialog help = ShadowDialog.getLatestDialog();
        // The help may be off after "never again", or the latest dialog may be a different one, so
        // OK is pressed only when it is the help dialog and it is showing.
        if (help instanceof IAHelpDialog && help.isShowing()) {
            help.findViewById(R.id.buttonOk).performClick();
        }
    }

    /** Types location and conclusion, picks the first receiver and answers the checkpoints yes/no, no and yes. */
    private static IAActivity fillIn(IAActivity ia, String location, String conclusion) {
        type(ia, R.id.editTextLocation, location);
        type(ia, R.id.editTextConclusion, conclusion);
        ((Spinner) ia.findViewById(R.id.spinner_receiver)).setSelection(1);
        ListView checkpoints = (ListView) ia.findViewById(R.id.ListView);
        // Row 0 gets 2 taps, row 1 gets 3 and row 2 gets 1. Every call taps the same way, so every
        // inspection filled in here gets the same answers.
        int[] taps = {2, 3, 1};
        for (int i = 0; i < 3; i++) {
            for (int tap = 0; tap < taps[i]; tap++) {
                row(checkpoints, i).findViewById(R.id.checkpoint).performClick();
            }
        }
        return ia;
    }

    private static int listedOnTab(MasterActivity master, int tab) {
        // Taps the tab, then counts the items of the module's list as it shows now.
        click(master, tab);
        return ((ListView) master.findViewById(android.R.id.list)).getAdapter().getCount();
    }

    private static View row(ListView list, int position) {
        // Builds a new row view from the adapter with no view to reuse. Clicks on it run whatever
        // listeners the adapter sets on that view.
        return list.getAdapter().getView(position, null, list);
    }

    /** Writes the text in the LargeTextActivity the caller just started and hands it back. */
    private static void largeText(Activity caller, String value) throws Exception {
        Intent started = nextStarted(caller);
        LargeTextActivity large = open(started, LargeTextActivity.class);
        type(large, R.id.editTextLarge, value);
        click(large, R.id.buttonDone);
        // The result is handed back with the intent that started the activity, so it matches the
        // caller's request.
        shadowOf(caller).receiveResult(started, shadowOf(large).getResultCode(), shadowOf(large).getResultIntent());
        idle();
    }

    /** Picks a photo from the gallery (the outside app) and lets the crop app answer. */
    private static void addPhoto(CheckpointActivity cp) throws Exception {
        // The photo button shows a choice, and the negative button picks the gallery, as the
        // ACTION_PICK check shows. A content URI is sent back as the picked photo.
        click(cp, R.id.ImageButton1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent pick = nextStarted(cp);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(cp).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Intent crop = nextStarted(cp);
        // The test writes the cropped picture itself, a 120×120 JPEG in one colour, to
        // .hseq/Temp.jpg under external storage. It then answers the crop with an empty OK intent;
        // the visible image view afterwards shows the photo was taken up.
        File cut = new File(Environment.getExternalStorageDirectory() + "/.hseq/Temp.jpg");
        cut.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(cut);
        Bitmap photo = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3366cc);
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(cp).receiveResult(crop, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(View.VISIBLE, cp.findViewById(R.id.imageView1).getVisibility());
    }

    private static void editPhoto(CheckpointActivity cp) throws Exception {
        click(cp, R.id.imageView1);
        // Tapping the photo shows a dialog whose neutral button opens PhotoEditor on it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent edit = nextStarted(cp);
        PhotoEditor editor = open(edit, PhotoEditor.class);
        draw(editor.findViewById(R.id.imageView));
        click(editor, R.id.fingerpaint_save);
        assertTrue(editor.isFinishing());
        // Saving finishes the editor, and its result code is handed back with no data intent.
        shadowOf(cp).receiveResult(edit, shadowOf(editor).getResultCode(), null);
        idle();
    }
}
