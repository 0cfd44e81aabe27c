package no.melnebex.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import no.melnebex.stubserver.HseqServer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on Robolectric, which is its host here: does the device's part and no more. It starts
 * the manifest's launcher activity, lets its timers run, follows each activity that is started next, and
 * for each screen prints the activity's class and the texts it shows and writes a PNG of it to
 * target/screens. The server stand-in is started first, so the app's host names reach it.
 * Run with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    private static final int MAX_SCREENS = 10;
    private static final long WAIT_MS = 5000;

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HseqServer server = new HseqServer();
        server.start();
        try {
            run();
        } finally {
            server.stop();
        }
    }

    private void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int screen = 1; intent != null && screen <= MAX_SCREENS; screen++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            intent = waitForNext(activity);
            if (intent == null) {
                // as a user would: a tap on a screen that waits (the splash screen skips its wait)
                activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                intent = waitForNext(activity);
            }
            System.out.println("== Screen " + screen + ": " + cls.getName());
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
            }
            File png = new File(dir, screen + "-" + cls.getSimpleName() + ".png");
            writePng(root, png);
            System.out.println("   picture: " + png.getPath());
        }
    }

    /** Lets the activity's timers and background work run until it starts another activity or the wait ends. */
    private static Intent waitForNext(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("   " + view.getClass().getSimpleName() + ": " + text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void writePng(View root, File file) throws Exception {
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
