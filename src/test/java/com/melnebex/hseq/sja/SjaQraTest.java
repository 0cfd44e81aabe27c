/*
 * Robolectric tests take an SJA and a QRA report from creation through subtasks, reordering by
 * drag, signatures and conclusion to the mailed PDF and the upload to the test server, and check
 * the stored SJA and Risk entities along the way. Helpers open each screen with a click, pick up
 * the started activity with follow and return results with giveBack; subtasks are Risk rows read
 * back in sort order for one report id. The static AppConfiguration flags EMAIL_ENABLED and SYNC
 * are set inside try blocks and restored in finally. addSubtasks builds the same two subtasks for
 * both report types, taking the differing field ids from SJA_SUB or QRA_SUB.
 */
package com.melnebex.hseq.sja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melnebex.hseq.AppTestBase;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.melnebex.hseq.quickreports.ContentActivity;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import no.melnebex.LargeTextActivity;
import no.melnebex.hseq.ilc.R;
import no.melnebex.utils.AppConfiguration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** SJA, QRA and signatures, and the storage they rest on. */
public class SjaQraTest extends AppTestBase {

    /**
     * Subtask field ids in the order addSubtasks fills them: title, description, actions; SJA and
     * QRA screens use different ids for the same three.
     */
    private static final int[] SJA_SUB = { R.id.editTextSubtask, R.id.editTextDesc, R.id.editTextwhichActions };
    private static final int[] QRA_SUB = { R.id.etProcessSteps, R.id.etDesc, R.id.etPreentiveActions };
    private static final String RECEIVERS = "hse@acme.example;boss@acme.example";

    /**
     * The h800dp qualifier gives a taller screen, so all three subtask rows that drag() reaches
     * with getChildAt are laid out.
     */
    @Test
    @Config(qualifiers = "h800dp")
    public void sjaIsBuiltReorderedSignedCompletedMailedAndSent() throws Exception {
        MasterActivity master = startLoggedIn();
        // EMAIL_ENABLED is static and shared; restoring it in finally keeps a failing assert from
        // carrying it into other tests.
        boolean email = AppConfiguration.EMAIL_ENABLED;
        AppConfiguration.EMAIL_ENABLED = true;
        try {
            settings(master, R.id.etEmailSJA, RECEIVERS);
            SJAActivity sja = (SJAActivity) newReport(master, 0, SJAActivity.class);
            type(sja, R.id.editTextProjectName, "Bridge deck");
            type(sja, R.id.editTextLocation, "Pier 4");
            type(sja, R.id.editTextMainTask, "Replace railing");
            largeText(sja, R.id.editTextPartiSJA, "Ola and Kari");
            addSubtasks(sja, SJASubTaskActivity.class, SJA_SUB);
            // savedId reads the newest stored report, which is this SJA once its subtasks have
            // been saved.
            int id = savedId();
            assertEquals("Remove old railing|Mount new railing", subtaskNames(id));
            // Dragging row 0 onto row 1 swaps the two, and the stored Risk order changes with it.
            drag(sja, 0, 1);
            assertEquals("Mount new railing|Remove old railing", subtaskNames(id));
            // a third subtask dragged from the bottom to the top moves there, the others one down
            click(sja, R.id.buttonAddSubTask);
            SJASubTaskActivity third = follow(sja, SJASubTaskActivity.class);
            type(third, R.id.editTextSubtask, "Clean up");
            type(third, R.id.editTextDesc, "Loose bolts");
            click(third, R.id.buttonGreen1);
            click(third, R.id.buttonSave);
            // The negative answer closes this last subtask the way addSubtasks closes its second
            // one, before Back returns to the report.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            click(third, R.id.buttonBack);
            giveBack(sja, third);
            // Rows are Mount, Remove, Clean up; dragging row 2 onto row 0 gives Clean up|Mount new
            // railing|Remove old railing.
            drag(sja, 2, 0);
            assertEquals("Clean up|Mount new railing|Remove old railing", subtaskNames(id));
            // Only the first signature's file is kept, since mailedPdf hands it to
            // signatureImages, which must then return 2.
            File sign1 = sign(sja, R.id.buttonAdd1);
            sign(sja, R.id.buttonAdd2);

            // the conclusion is still empty: nothing is completed or sent
            click(sja, R.id.buttonSend);
            // The refusal comes as a toast; no progress dialog opens and the server gets no SJA.
            assertEquals(sja.getString(R.string.empty_message, "*"), ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertEquals(0, server.getSjas().size());

            largeText(sja, R.id.editTextConclusion, "Safe to proceed");
            // Yes is sent as risk_acceptable "Yes".
            click(sja, R.id.YesRadioButton);
            click(sja, R.id.buttonSend);
            String pdf = mailedPdf(sja, sign1);
            assertInOrder(pdf, "Ola and Kari", "Bridge deck", "Pier 4", "Replace railing", "Mount new railing",
                    "Pinch points", "Remove old railing", "Falling parts", "Close area below", "Per", "Safe to proceed");
            assertTrue(pdf.contains("Acme Ltd"));

            assertEquals(1, server.getSjas().size());
            JsonObject sent = server.getSjas().get(0);
            assertEquals("Bridge deck", sent.get("project_name").getAsString());
            assertEquals("Replace railing", sent.get("main_task").getAsString());
            assertEquals("Yes", sent.get("risk_acceptable").getAsString());
            JsonArray subtasks = sent.getAsJsonArray("subtasks");
            // Sent subtasks follow the dragged order: index 1 is Mount new railing, and index 2,
            // Remove old railing, carries the red risk chosen with buttonStop2 and the green new
            // risk from buttonGreen2.
            assertEquals("Mount new railing", subtasks.get(1).getAsJsonObject().get("title").getAsString());
            assertEquals("red", subtasks.get(2).getAsJsonObject().get("risk_value").getAsString());
            assertEquals("green", subtasks.get(2).getAsJsonObject().get("new_risk_value").getAsString());
            // Signature files are named from the report type and the server's _id; with _id 7 the
            // prefix is "sja_7".
            assertSignaturesUploaded("sja_" + sent.get("_id").getAsInt());

            // the completed tab lists it, the in-progress tab no longer does
            SJAMainFragment list = (SJAMainFragment) openModule(master, "SJA");
            assertEquals(0, rows(list, R.id.buttonIndex2).size());
            assertEquals("Bridge deck", rows(list, R.id.buttonIndex3).get(0));
            // upload 1 marks the stored SJA as sent, the same flag the offline test sees at 0
            // before its sync.
            assertEquals(1, Entity.query(SJA.class).where(Query.eql("upload", 1)).executeMulti().size());
        } finally {
            AppConfiguration.EMAIL_ENABLED = email;
        }
    }

    @Test
    public void qraIsBuiltReorderedSignedCompletedMailedAndSent() throws Exception {
        MasterActivity master = startLoggedIn();
        boolean email = AppConfiguration.EMAIL_ENABLED;
        AppConfiguration.EMAIL_ENABLED = true;
        try {
            settings(master, R.id.etEmailSJA, RECEIVERS);
            // Row 1 creates a QRA; savedId still reads the SJA table, so QRAs are stored as SJA
            // entities.
            QRAActivity qra = (QRAActivity) newReport(master, 1, QRAActivity.class);
            type(qra, R.id.editTextProjectName, "Crane lift");
            largeText(qra, R.id.editTextPartiSJA, "Lift team");
            largeText(qra, R.id.etComments, "Wind below 10 m/s");
            addSubtasks(qra, QRASubTaskActivity.class, QRA_SUB);
            int id = savedId();
            // Row 1 onto row 0 swaps the two subtasks, giving the same order as the SJA test's
            // first drag.
            drag(qra, 1, 0);
            assertEquals("Mount new railing|Remove old railing", subtaskNames(id));
            File sign1 = sign(qra, R.id.buttonAdd1);
            sign(qra, R.id.buttonAdd2);

            click(qra, R.id.buttonSend);
            assertEquals(qra.getString(R.string.empty_message, "*"), ShadowToast.getTextOfLatestToast());
            assertEquals(0, server.getQras().size());

            largeText(qra, R.id.editTextConclusion, "Lift approved");
            click(qra, R.id.NoRadioButton);

            // a PDF that cannot be written fails the send: nothing is mailed or sent, and it can be sent again
            File pdfPath = new File(Environment.getExternalStorageDirectory(), "HSEQ Report/Crane lift qra.pdf");
            assertTrue(pdfPath.mkdirs());
            click(qra, R.id.buttonSend);
            // Waits for the latest dialog to close; then no chooser was started and the server has
            // no QRA.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertNull(shadowOf(qra).getNextStartedActivity());
            assertEquals(0, server.getQras().size());
            // Removing the directory lets the second send write its PDF.
            assertTrue(pdfPath.delete());
            click(qra, R.id.buttonSend);
            String pdf = mailedPdf(qra, sign1);
            assertInOrder(pdf, "Lift team", "Crane lift", "Wind below 10 m/s", "Mount new railing", "Remove old railing",
                    "Falling parts", "Close area below", "Lift approved");

            // The server records the QRA apart from SJAs, so its SJA list stays empty.
            assertEquals(0, server.getSjas().size());
            JsonObject sent = server.getQras().get(0);
            assertEquals("Crane lift", sent.get("project_name").getAsString());
            assertEquals("Wind below 10 m/s", sent.get("comments").getAsString());
            assertEquals("No", sent.get("risk_acceptable").getAsString());
            // QRA subtasks carry their title as process_step; index 1 is Remove old railing after
            // the swap.
            assertEquals("Remove old railing",
                    sent.getAsJsonArray("subtasks").get(1).getAsJsonObject().get("process_step").getAsString());
            assertSignaturesUploaded("qra_" + sent.get("_id").getAsInt());
        } finally {
            AppConfiguration.EMAIL_ENABLED = email;
        }
    }

    @Test
    public void qraSubtaskStartsAQuickReportWithItsText() throws Exception {
        MasterActivity master = startLoggedIn();
        settings(master, R.id.etEmailSJA, RECEIVERS);
        QRAActivity qra = (QRAActivity) newReport(master, 1, QRAActivity.class);
        type(qra, R.id.editTextProjectName, "Crane lift");
        click(qra, R.id.buttonAddSubTask);
        QRASubTaskActivity sub = follow(qra, QRASubTaskActivity.class);
        type(sub, R.id.etProcessSteps, "Hook load");
        type(sub, R.id.etDesc, "Load swings");
        // buttonQuickReports opens a list of forms; row 0 starts a ContentActivity whose
        // description joins QRATitle, project name, process step and description on separate
        // lines.
        click(sub, R.id.buttonQuickReports);
        ListView forms = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        forms.performItemClick(forms.getAdapter().getView(0, null, forms), 0, 0);
        idle();
        ContentActivity report = follow(sub, ContentActivity.class);
        String desc = ((EditText) report.findViewById(R.id.editTextDesc)).getText().toString();
        assertEquals(sub.getString(R.string.QRATitle) + "\nCrane lift\nHook load\nLoad swings", desc);

        // sent, its mail and PDF name the app
        ((Spinner) report.findViewById(R.id.spinner1)).setSelection(1);
        ((Spinner) report.findViewById(R.id.spinner2)).setSelection(1);
        // Both spinners are set to position 1 and an action is typed before sending.
        type(report, R.id.editTextDoIt, "Stopped the lift");
        click(report, R.id.buttonSent);
        // The started intent wraps the mail in EXTRA_INTENT, which carries the attached PDF in
        // EXTRA_STREAM.
        Intent mail = nextStarted(report).getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // bottomMail and bottomPDF hold the «APP NAME» placeholder; the mail text and PDF must
        // contain them with AppConfiguration.APP_NAME put in.
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(
                report.getString(R.string.bottomMail).replace("«APP NAME»", AppConfiguration.APP_NAME)));
        assertTrue(pdfText(files.get(0).getPath()).contains(
                report.getString(R.string.bottomPDF).replace("«APP NAME»", AppConfiguration.APP_NAME)));
    }

    @Test
    public void sjaKeptOfflineIsUploadedByTheListLater() throws Exception {
        MasterActivity master = startLoggedIn();
        // SYNC is saved and restored like EMAIL_ENABLED, and finally also turns the network back
        // on.
        boolean sync = AppConfiguration.SYNC;
        AppConfiguration.SYNC = true;
        try {
            settings(master, R.id.etEmailSJA, RECEIVERS);
            SJAActivity sja = (SJAActivity) newReport(master, 0, SJAActivity.class);
            type(sja, R.id.editTextProjectName, "Tunnel");
            type(sja, R.id.editTextLocation, "North end");
            type(sja, R.id.editTextMainTask, "Blasting");
            largeText(sja, R.id.editTextConclusion, "Go");
            addSubtasks(sja, SJASubTaskActivity.class, SJA_SUB);
            // One signature only, so one upload is expected later.
            sign(sja, R.id.buttonAdd1);

            // with no network and no sync the send is refused; with sync it is offered offline
            server.stop();
            // With the network off and SYNC false, the send shows the noInternet dialog; with SYNC
            // on, a dialog offers to keep the SJA, and its positive button stores it with upload 0
            // and closes the screen.
            network(false);
            AppConfiguration.SYNC = false;
            click(sja, R.id.buttonSend);
            assertEquals(sja.getString(R.string.noInternet),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            AppConfiguration.SYNC = true;
            click(sja, R.id.buttonSend);
            AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
            offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> sja.isFinishing());
            List<SJA> kept = Entity.query(SJA.class).where(Query.eql("upload", 0)).executeMulti();
            assertEquals(1, kept.size());
            // The completed tab's first row shows the un_sync mark for an SJA that is stored but
            // not sent.
            assertEquals(R.drawable.un_sync, syncIcon(shownFragment(master)));

            // the network is back but the server is down: the upload fails and the SJA waits for the next sync
            network(true);
            // Going to settings and opening the SJA module again rebuilds the list, which is where
            // the waiting upload is tried; the failToDatabase toast shows the try failed, and
            // upload stays 0.
            click(master, R.id.buttonSettings);
            openModule(master, "SJA");
            waitFor(() -> master.getString(R.string.failToDatabase).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(1, Entity.query(SJA.class).where(Query.eql("upload", 0)).executeMulti().size());

            server.start();
            click(master, R.id.buttonSettings);
            SJAMainFragment list = (SJAMainFragment) openModule(master, "SJA");
            // After the server returns, the same round trip sends the SJA and uploads its
            // signature, named after the new server _id, and marks the row upload 1.
            waitFor(() -> server.getSjas().size() == 1
                    && Entity.query(SJA.class).where(Query.eql("upload", 1)).executeMulti().size() == 1);
            assertEquals("Tunnel", server.getSjas().get(0).get("project_name").getAsString());
            assertEquals("sja_" + server.getSjas().get(0).get("_id").getAsInt() + "_sign1.jpg",
                    server.getUploads().get(0).get("filename").getAsString());
            // The success toast may come after the upload, so it is awaited before its text and
            // the sync mark are checked.
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(list.getString(R.string.successToDatabase), ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.sync, syncIcon(list));
        } finally {
            AppConfiguration.SYNC = sync;
            network(true);
        }
    }

    @Test
    public void listShowsSavedReportsByStateNewestFirstAndDeletesWithTheirRisks() throws Exception {
        MasterActivity master = startLoggedIn();
        SJAMainFragment list = (SJAMainFragment) openModule(master, "SJA");
        // without name settings a new SJA is refused with the settings dialog
        click(list, 0);
        // The refusal is an alert dialog whose title is PleaseSettingFirst.
        assertEquals(list.getString(R.string.PleaseSettingFirst),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        settings(master, R.id.etEmailSJA, RECEIVERS);
        SJAActivity first = (SJAActivity) newReport(master, 0, SJAActivity.class);
        type(first, R.id.editTextProjectName, "Older");
        addSubtasks(first, SJASubTaskActivity.class, SJA_SUB);
        // Back leaves each report unsent, so both show on the in-progress tab.
        click(first, R.id.buttonBack);
        QRAActivity second = (QRAActivity) newReport(master, 1, QRAActivity.class);
        type(second, R.id.editTextProjectName, "Newer");
        click(second, R.id.buttonBack);

        list = (SJAMainFragment) openModule(master, "SJA");
        assertEquals(0, rows(list, R.id.buttonIndex3).size());
        // Newer is listed first though created second, so rows come newest first.
        assertEquals("Newer|Older", String.join("|", rows(list, R.id.buttonIndex2)));

        // reopening one shows what was saved
        click(list, 1);
        // Row 1 is Older; the SJAActivity it opens is started by master and shows its two stored
        // subtasks.
        SJAActivity reopened = follow(master, SJAActivity.class);
        assertEquals("Older", ((EditText) reopened.findViewById(R.id.editTextProjectName)).getText().toString());
        ListView subtasks = (ListView) reopened.findViewById(android.R.id.list);
        assertEquals(2, subtasks.getAdapter().getCount());

        // an edited subtask left with Back is saved over the old row when asked to
        subtasks.getAdapter().getView(0, null, subtasks).performClick();
        SJASubTaskActivity sub = follow(reopened, SJASubTaskActivity.class);
        assertEquals("Remove old railing", ((EditText) sub.findViewById(R.id.editTextSubtask)).getText().toString());
        type(sub, R.id.editTextSubtask, "Cut old railing");
        click(sub, R.id.buttonBack);
        // The negative answer saves the edit over the existing Risk row, so there are still two
        // subtasks, with the first title replaced.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(sub.isFinishing());

        // Looked up by project name, since the newest stored report is the QRA "Newer".
        int olderId = Entity.query(SJA.class).where(Query.eql("projectName", "Older")).execute().getId();
        assertEquals("Cut old railing|Mount new railing", subtaskNames(olderId));
        // Edit mode shows a click_remove on each row; row 1 is Older, and confirming with the
        // negative button deletes it.
        list.getView().findViewById(R.id.buttonEdit).performClick();
        ListView rows = (ListView) list.getView().findViewById(android.R.id.list);
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.click_remove).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, rows(list, R.id.buttonIndex3).size());
        assertEquals("Newer", String.join("|", rows(list, R.id.buttonIndex2)));
        // No Risk rows are left for olderId, so the report's subtasks were deleted with it.
        assertEquals(0, Entity.query(Risk.class).executeOrderBySort(olderId).size());
    }

    @Test
    public void subtaskChangedByChoiceAndLeftWithTheBackKeyIsOfferedForSaving() throws Exception {
        MasterActivity master = startLoggedIn();
        settings(master, R.id.etEmailSJA, RECEIVERS);
        SJAActivity sja = (SJAActivity) newReport(master, 0, SJAActivity.class);
        addSubtasks(sja, SJASubTaskActivity.class, SJA_SUB);
        SJASubTaskActivity sub = (SJASubTaskActivity) openSubtask(sja, SJASubTaskActivity.class);
        click(sub, R.id.YesRadioButton);
        saveOnBackKey(sub);
        // The Yes choice is stored as actionPerformed 1 on row 1, the subtask opened by
        // openSubtask.
        assertEquals(1, Entity.query(Risk.class).executeOrderBySort(savedId()).get(1).getActionPerformed());

        QRAActivity qra = (QRAActivity) newReport(master, 1, QRAActivity.class);
        addSubtasks(qra, QRASubTaskActivity.class, QRA_SUB);
        QRASubTaskActivity qraSub = (QRASubTaskActivity) openSubtask(qra, QRASubTaskActivity.class);
        click(qraSub, R.id.buttonHelp1);
        SJARiskSelectorActivity selector = follow(qraSub, SJARiskSelectorActivity.class);
        // buttonStop2 is stored as riskValue 3 on the opened subtask, as the assert below checks.
        click(selector, R.id.buttonStop2);
        giveBack(qraSub, selector);
        saveOnBackKey(qraSub);
        assertEquals(3, Entity.query(Risk.class).executeOrderBySort(savedId()).get(1).getRiskValue());
    }

    // ---------------------------------------------------------------- the user's steps

    /** Row 0 of the SJA module's first tab creates an SJA, row 1 a QRA. */
    private static Activity newReport(MasterActivity master, int row, Class<? extends Activity> expected) throws Exception {
        // The module is opened anew each time, so its first tab is shown when the row is clicked.
        SJAMainFragment list = (SJAMainFragment) openModule(master, "SJA");
        click(list, row);
        return follow(master, expected);
    }

    private static void click(Fragment list, int row) {
        // A row view is built from the adapter and clicked directly, so the row does not need to
        // be on screen.
        ListView rows = (ListView) list.getView().findViewById(android.R.id.list);
        rows.getAdapter().getView(row, null, rows).performClick();
        idle();
    }

    /** The titles on the list's tab (in-progress or completed), as the fragment queried them. */
    private static List<String> rows(Fragment list, int tab) {
        // Clicking the tab first makes the fragment fill the list for that state; titles are then
        // read from row views built by the adapter.
        list.getView().findViewById(tab).performClick();
        idle();
        ListView rows = (ListView) list.getView().findViewById(android.R.id.list);
        ListAdapter adapter = rows.getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((TextView) adapter.getView(i, null, rows).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** The sync mark of the first row on the completed tab. */
    private static int syncIcon(Fragment list) {
        rows(list, R.id.buttonIndex3);
        ListView rows = (ListView) list.getView().findViewById(android.R.id.list);
        ImageView sync = (ImageView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.sync);
        // getCreatedFromResId gives the drawable's resource id, so it can be compared with
        // R.drawable.sync or R.drawable.un_sync.
        return shadowOf(sync.getDrawable()).getCreatedFromResId();
    }

    private static void largeText(Activity caller, int field, String text) throws Exception {
        // The field opens LargeTextActivity; the text typed there reaches the caller through
        // giveBack.
        click(caller, field);
        LargeTextActivity large = follow(caller, LargeTextActivity.class);
        type(large, R.id.editTextLarge, text);
        click(large, R.id.buttonDone);
        giveBack(caller, large);
    }

    /** A red subtask with actions and a green one, added one after the other. */
    private static void addSubtasks(Activity report, Class<? extends Activity> subClass, int[] ids) throws Exception {
        // The first subtask is red (buttonStop2) with actions, Per as responsible, Yes and a green
        // new risk; its positive answer keeps the same screen open, where the second subtask is
        // typed, saved with the negative answer and left with Back.
        click(report, R.id.buttonAddSubTask);
        Activity sub = follow(report, subClass);
        type(sub, ids[0], "Remove old railing");
        type(sub, ids[1], "Falling parts");
        click(sub, R.id.buttonHelp1);
        SJARiskSelectorActivity selector = follow(sub, SJARiskSelectorActivity.class);
        click(selector, R.id.buttonStop2);
        giveBack(sub, selector);
        type(sub, ids[2], "Close area below");
        type(sub, R.id.editTextResponsible, "Per");
        click(sub, R.id.YesRadioButton);
        click(sub, R.id.buttonGreen2);
        click(sub, R.id.buttonSave);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        type(sub, ids[0], "Mount new railing");
        type(sub, ids[1], "Pinch points");
        click(sub, R.id.buttonSave);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        click(sub, R.id.buttonBack);
        giveBack(report, sub);
    }

    /** Opens the report's second subtask (the green one). */
    private static Activity openSubtask(Activity report, Class<? extends Activity> subClass) throws Exception {
        ListView subtasks = (ListView) report.findViewById(android.R.id.list);
        // Position 1 is the second subtask saved by addSubtasks.
        subtasks.getAdapter().getView(1, null, subtasks).performClick();
        return follow(report, subClass);
    }

    /** Presses the device's back key, checks that the screen asks about its changes, and saves them. */
    private static void saveOnBackKey(Activity sub) {
        // A down and an up event make one full back press; the screen must stay open on the
        // subTaskChangedMessage dialog, and the negative button saves and closes it.
        sub.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        sub.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(sub.isFinishing());
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(sub.getString(R.string.subTaskChangedMessage), shadowOf(asked).getTitle().toString());
        asked.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(sub.isFinishing());
    }

    private static int savedId() {
        // The newest stored report by id, which is the one just created.
        return Entity.query(SJA.class).execute200OrderByIdDesc().get(0).getId();
    }

    private static String subtaskNames(int sjaId) {
        List<String> names = new ArrayList<String>();
        // A report's Risk rows in their sort order, the order the list shows and drag changes.
        for (Risk risk : Entity.query(Risk.class).executeOrderBySort(sjaId)) {
            names.add(risk.getSubtask());
        }
        return String.join("|", names);
    }

    /** Drags a row by its handle (shown in edit mode) onto another row. */
    private static void drag(Activity report, int from, int to) {
        // Edit mode is turned on to show the drag handles and turned off again after the drop.
        click(report, R.id.buttonEdit);
        ListView list = (ListView) report.findViewById(android.R.id.list);
        View row = list.getChildAt(from);
        View handle = row.findViewById(R.id.drag_handle);
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // The handle's centre in list coordinates: with the handle at window x 500, the list at x
        // 20 and a width of 40, x = 500 - 20 + 20 = 500.
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        View target = list.getChildAt(to);
        // The target row's vertical centre, already relative to the list through getTop.
        float toY = target.getTop() + target.getHeight() / 2f;
        // Down on the handle, a move to the target row at 50 ms and up at 100 ms make one drag,
        // with x kept on the handle column.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, toY, 0));
        click(report, R.id.buttonEdit);
    }

    /**
     * Waits for the mail chooser, checks its receivers, and returns the attached PDF's text after
     * checking its page numbers and that it shows both signatures.
     */
    private static String mailedPdf(Activity report, File signature) throws Exception {
        Intent chooser = nextStarted(report);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Index 1 is the second address of RECEIVERS, so the setting reached the mail as separate
        // receivers.
        assertEquals("boss@acme.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[1]);
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        String path = files.get(0).getPath();
        List<String> pages = pdfPages(path);
        // Each page must begin with its own number; the second page's text starts with "2\n".
        for (int page = 1; page <= pages.size(); page++) {
            assertTrue(pages.get(page - 1).startsWith(page + "\n"));
        }
        assertEquals(2, signatureImages(path, signature));
        return pdfText(path);
    }

    private void assertSignaturesUploaded(String prefix) {
        // Exactly two uploads, sign1 before sign2, each named with the report type and server _id.
        assertEquals(2, server.getUploads().size());
        assertEquals(prefix + "_sign1.jpg", server.getUploads().get(0).get("filename").getAsString());
        assertEquals(prefix + "_sign2.jpg", server.getUploads().get(1).get("filename").getAsString());
    }
}
