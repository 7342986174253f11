/*
 * Drives one launch of the app on the Robolectric device and prints what a user would see, so a
 * run can be followed on the console. The single test launches MainActivity and waits in settle()
 * until no iptv-update- thread is alive and the main looper is idle. It then prints the dialog and
 * clicks the button that the answer property picks. settle() calls look() after each main-looper
 * task; look() prints each new toast, drains the started activities and reads any content URI the
 * way an installer would.
 */
package app.dortera.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.Toast;

import java.io.InputStream;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (see README): Robolectric is the device. Launches MainActivity as the launcher does,
 * prints what the screen shows, answers the dialog per -Danswer=yes|no and, with -Dgrant=yes,
 * grants the install permission and returns to the activity as a user back from settings does.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The toast printed last. getLatestToast keeps returning the same object until another toast
     * is shown, so comparing references prints each toast once.
     */
    private Toast lastToast;

    @Test
    public void start() throws Exception {
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, MainActivity.class.getName());
        final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class, launch).setup();
        System.out.println("Launched " + app.getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME
            + ", update server " + BuildConfig.UPDATE_URL);
        // The update check runs on background threads, so the dialog can only be looked up after
        // settle() has waited for them.
        settle();
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            System.out.println("No dialog.");
            return;
        }
        final ShadowAlertDialog shown = shadowOf(dialog);
        System.out.println("Dialog: " + shown.getTitle() + " | " + shown.getMessage() + " | ["
            + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
            + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        // Only the exact value yes picks the positive button; an unset property or any other value
        // answers no.
        final Button answer = dialog.getButton("yes".equals(System.getProperty("answer", "no"))
            ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
        System.out.println("Answer: " + answer.getText());
        answer.performClick();
        settle();
        if ("yes".equals(System.getProperty("grant"))) {
            System.out.println("Granting the install permission and returning to the app.");
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            // Pausing and resuming runs MainActivity.onResume, which passes control to
            // UpdateChecker.onResume the way a return from settings would.
            controller.pause().resume();
            settle();
        }
        System.out.println("Done.");
    }

    /** Runs the main looper while the app's update threads work, printing toasts and activity starts. */
    private void settle() throws Exception {
        final ShadowLooper main = shadowOf(Looper.getMainLooper());
        do {
            look();
            // Tasks run one at a time so that look() sees every toast; otherwise a later toast
            // could replace an earlier one before it is printed.
            while (!main.isIdle()) {
                main.runOneTask();
                look();
            }
            // The sleep gives the worker threads time to post to the main looper; the loop ends
            // only once no update thread is alive and the looper is idle.
            Thread.sleep(50);
        } while (working() || !main.isIdle());
    }

    private void look() throws Exception {
        final Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent started;
        // getNextStartedActivity removes each intent it returns, so this loop prints each started
        // activity once and stops at null.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("Started: " + started.getAction() + " " + started.getData()
                + (started.getType() != null ? " " + started.getType() : "")
                + ((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0 ? " (read grant)" : ""));
            if (started.getData() != null && "content".equals(started.getData().getScheme())) read(started.getData());
        }
    }

    private static boolean working() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Update threads are recognised only by this name prefix; a thread with any other name
            // is not waited for.
            if (t.getName().startsWith("iptv-update-")) return true;
        }
        return false;
    }

    private void read(final Uri uri) throws Exception {
        final MessageDigest sha = MessageDigest.getInstance("SHA-256");
        long size = 0;
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            final byte[] buf = new byte[8192];
            // The stream is hashed in 8 KiB chunks while its length is summed, so the printed size
            // and SHA-256 can be compared with the APK the server sent.
            for (int n; (n = in.read(buf)) != -1; size += n) sha.update(buf, 0, n);
        }
        System.out.println("Installer reads " + uri + ": " + size + " bytes, sha256 " + UpdateLogic.toHex(sha.digest()));
    }
}
