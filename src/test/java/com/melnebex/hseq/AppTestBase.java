package com.melnebex.hseq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.melnebex.hseq.models.SidebarModule;

import no.melnebex.SignActivity;
import no.melnebex.hseq.ilc.R;
import no.melnebex.stubserver.HseqServer;
import no.melnebex.utils.AppConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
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

    /** The text that the activity's TextView (or EditText) with the id shows. */
    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The text that the TextView (or EditText) with the id inside the screen shows. */
    protected static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Hands a finished child's result back to the caller, as the system does. */
    protected static void giveBack(Activity caller, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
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

    /** Taps a field of the settings screen shown, types the value in its dialog and presses OK. */
    protected static void setting(MasterActivity master, int field, String value) {
        shownFragment(master).getView().findViewById(field).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.EditTextInput)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens settings and types name (Kari Nordmann), company (Acme Ltd) and the mail receivers' field. */
    protected static void settings(MasterActivity master, int receiversField, String receivers) {
        click(master, R.id.buttonSettings);
        setting(master, R.id.etFirstName, "Kari");
        setting(master, R.id.etLastName, "Nordmann");
        setting(master, R.id.etCompany, "Acme Ltd");
        setting(master, receiversField, receivers);
    }

    /** Draws one stroke with the finger, through (80, 60). */
    protected static void draw(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 30, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 80, 60, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 150, 40, 0));
    }

    /**
     * Taps the caller's button, draws a stroke in the SignActivity it starts, saves and hands the result
     * back; returns the file written, checked to show the stroke.
     */
    protected static File sign(Activity caller, int button) throws Exception {
        click(caller, button);
        SignActivity pad = follow(caller, SignActivity.class);
        View view = pad.findViewById(R.id.signatureView);
        assertTrue(view.getWidth() > 100);
        draw(view);
        click(pad, R.id.buttonSave);
        giveBack(caller, pad);
        File file = new File(AppConfiguration.FILE_PATH + pad.getIntent().getStringExtra("signatureName"));
        assertTrue(Color.red(BitmapFactory.decodeFile(file.getPath()).getPixel(80, 60)) < 100);
        return file;
    }

    /** The text of each page of the PDF file, read with itext. */
    protected static List<String> pdfPages(String path) throws Exception {
        PdfReader reader = new PdfReader(path);
        List<String> pages = new ArrayList<String>();
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            pages.add(new PdfTextExtractor(reader).getTextFromPage(page));
        }
        return pages;
    }

    /** The PDF file's text, a line break after each page. */
    protected static String pdfText(String path) throws Exception {
        StringBuilder text = new StringBuilder();
        for (String page : pdfPages(path)) {
            text.append(page).append('\n');
        }
        return text.toString();
    }

    /** How many colour images (grey ones are masks) of the signature file's size the PDF holds. */
    protected static int signatureImages(String path, File signature) throws Exception {
        PdfReader reader = new PdfReader(path);
        Bitmap sign = BitmapFactory.decodeFile(signature.getPath());
        int found = 0;
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            PdfDictionary xobjects = reader.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
            for (Object key : xobjects == null ? new ArrayList<Object>() : xobjects.getKeys()) {
                PdfDictionary image = (PdfDictionary) PdfReader.getPdfObject(xobjects.get((PdfName) key));
                if (image.getAsNumber(PdfName.WIDTH) != null && image.getAsNumber(PdfName.WIDTH).intValue() == sign.getWidth()
                        && image.getAsNumber(PdfName.HEIGHT).intValue() == sign.getHeight()
                        && !PdfName.DEVICEGRAY.equals(image.get(PdfName.COLORSPACE))) {
                    found++;
                }
            }
        }
        return found;
    }

    /** Turns the device's mobile and wifi networks on or off, as the app's connection checks see them. */
    protected static void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detail = connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED;
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(detail, type, 0, true, state));
        }
    }

    /** Checks that the text holds the parts, in this order. */
    protected static void assertInOrder(String text, String... parts) {
        int at = 0;
        for (String part : parts) {
            int found = text.indexOf(part, at);
            assertTrue(part + " missing or out of order in:\n" + text, found >= 0);
            at = found + part.length();
        }
    }
}
