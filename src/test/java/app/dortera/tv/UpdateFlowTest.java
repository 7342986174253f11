/*
 * Runs MainActivity's update jobs end to end under Robolectric against an in-process HTTP server,
 * whose answers each test sets in ROUTES. A test publishes a manifest and APK with release(),
 * starts the activity with launch(), which waits for the check, and clicks a dialog button with
 * answer(). It then inspects the dialog, toasts, started intents, the updates preferences and the
 * staged file. The route table and the manifest-fetch counter are static and shared by all tests,
 * so release() clears the routes and each test counts fetches from its own requestsBefore.
 */
package app.dortera.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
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
 * The update jobs as MainActivity starts them, against a local HTTP server on 127.0.0.1 that
 * stands in for the update server. APKs: the build's own resource package (app.dortera.tv) and
 * one renamed to another package by aapt.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {

    /** path -> {status, body, Location}; requests counts the manifest fetches. */
    private static final Map<String, Object[]> ROUTES = new ConcurrentHashMap<>();
    /**
     * Incremented only for requests to the manifest path, never for the APK or other paths.
     */
    private static final AtomicInteger REQUESTS = new AtomicInteger();
    private static final int PORT;
    private static final String MANIFEST = "/descargas/latest.json";

    static {
        try {
            // Port 0 lets the system pick a free port; the chosen one is read back into PORT after
            // start.
            final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                if (MANIFEST.equals(exchange.getRequestURI().getPath())) REQUESTS.incrementAndGet();
                // A path with no route gets a 404 with an empty body.
                final Object[] route = ROUTES.getOrDefault(exchange.getRequestURI().getPath(), new Object[]{404, new byte[0], null});
                if (route[2] != null) exchange.getResponseHeaders().set("Location", (String) route[2]);
                // The declared length is the body's exact byte count, so the client reads the
                // whole body and sees it end.
                exchange.sendResponseHeaders((Integer) route[0], ((byte[]) route[1]).length);
                exchange.getResponseBody().write((byte[]) route[1]);
                exchange.close();
            });
            server.start();
            PORT = server.getAddress().getPort();
            // Set in the static initializer, so the base address is in place before any test
            // launches the activity.
            System.setProperty("app.url", "http://127.0.0.1:" + PORT + "/");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Uri updateUri = Uri.parse("content://app.dortera.tv.updates/update.apk");
    /**
     * JUnit makes a new instance for each test, so this snapshot lets REQUESTS.get() -
     * requestsBefore count only the current test's manifest fetches.
     */
    private final int requestsBefore = REQUESTS.get();

    /** Robolectric keeps the install permission from one test to the next. */
    @Before
    public void noInstallPermission() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    private static byte[] ownApk() throws Exception {
        // The build's own resource package, whose package name is app.dortera.tv; the installer
        // and provider checks compare bytes against it.
        return Files.readAllBytes(Paths.get("target/resources.ap_"));
    }

    /** Serves apk under /descargas/iptv-play.apk and a manifest for it with the given version code and hash. */
    private static void release(final int code, final byte[] apk, final String sha256) {
        ROUTES.clear();
        ROUTES.put("/descargas/iptv-play.apk", new Object[]{200, apk, null});
        // The apk field is a name relative to the manifest URL, so it resolves to
        // /descargas/iptv-play.apk on this server.
        final String json = "{\"versionCode\": " + code + ", \"versionName\": \"1.2.0\", \"apk\": \"iptv-play.apk\", \"sha256\": \"" + sha256 + "\"}";
        ROUTES.put(MANIFEST, new Object[]{200, json.getBytes(StandardCharsets.UTF_8), null});
    }

    private static void release(final byte[] apk) throws Exception {
        // Version code 3 with the APK's real SHA-256 in hex, so the release is offered and its
        // download verifies.
        release(3, apk, UpdateLogic.toHex(MessageDigest.getInstance("SHA-256").digest(apk)));
    }

    private ActivityController<MainActivity> launch() throws Exception {
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, MainActivity.class.getName());
        // setup() takes the activity through create, start and resume, so the update check has
        // begun before settle() waits for it.
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller;
    }

    /** Runs the main looper until the app's update threads are done and nothing is left to run. */
    private static void settle() throws Exception {
        final ShadowLooper main = shadowOf(Looper.getMainLooper());
        boolean working;
        do {
            // idle() runs every queued main-looper task; the short sleep lets update threads post
            // more before the looper is checked again.
            main.idle();
            Thread.sleep(20);
            working = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) working |= t.getName().startsWith("iptv-update-");
        } while (working || !main.isIdle());
    }

    private static AlertDialog dialog() {
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Returns null both when no dialog was ever shown and when the latest one was dismissed,
        // so assertNull(dialog()) means nothing is on screen.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void answer(final int button) throws Exception {
        // Throws NullPointerException when no dialog is showing, which fails the calling test.
        dialog().getButton(button).performClick();
        settle();
    }

    private void assertInstallerStarted() throws Exception {
        final Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(updateUri, installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The read grant lets the installer open the provider's URI.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reads through the content resolver, so the bytes come from UpdateFileProvider and must
        // equal the served APK exactly.
        try (InputStream in = app.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(ownApk(), in.readAllBytes());
        }
    }

    /** UpdateChecker's preferences: lastCheck and pendingInstall. */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("updates", 0);
    }

    @Test
    public void newerReleaseIsOfferedInSpanishAndEnglish() throws Exception {
        release(ownApk());
        launch();
        assertEquals(app.getString(R.string.app_name), shadowOf(dialog()).getTitle().toString());
        assertEquals("A new version of IPTV Play (1.2.0) is available. Install it now?", shadowOf(dialog()).getMessage().toString());
        assertEquals("Yes", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Not now", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog().dismiss();

        // The second launch uses the es-MX locale; clearing the preferences removes lastCheck so
        // the 24-hour throttle does not skip the check.
        Locale.setDefault(new Locale("es", "MX"));
        prefs().edit().clear().commit();
        launch();
        assertEquals("Hay una versión nueva de IPTV Play (1.2.0). ¿Quieres instalarla ahora?", shadowOf(dialog()).getMessage().toString());
        assertEquals("Sí", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Ahora no", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void notNowStartsNothing() throws Exception {
        release(ownApk());
        launch();
        answer(AlertDialog.BUTTON_NEGATIVE);
        // Declining must start no activity, show no toast and leave no staged file.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(UpdateFileProvider.file(app).exists());
    }

    @Test
    public void yesWithInstallPermissionStartsTheInstaller() throws Exception {
        // With the permission already granted, Yes must download, show the progress toast and
        // start the installer without visiting settings.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        release(ownApk());
        launch();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Downloading the update…", ShadowToast.getTextOfLatestToast());
        assertInstallerStarted();
    }

    @Test
    public void yesWithoutPermissionOpensSettingsAndInstallsOnceOnReturn() throws Exception {
        release(ownApk());
        final ActivityController<MainActivity> controller = launch();
        answer(AlertDialog.BUTTON_POSITIVE);
        final Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings screen is opened for this package only, and pendingInstall records that an
        // install should follow the return.
        assertEquals(Uri.parse("package:app.dortera.tv"), settings.getData());
        assertTrue(prefs().getBoolean("pendingInstall", false));

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        assertInstallerStarted();
        // The second resume starts nothing, so the pending install runs once and is then cleared.
        controller.pause().resume();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void failedDownloadShowsTheFailureAndTheNextLaunchChecksAgain() throws Exception {
        // The manifest's hash is not the APK's, so verification fails after Yes.
        release(3, ownApk(), "0".repeat(64));
        launch();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(UpdateLogic.downloadFailedMessage(false), ShadowToast.getTextOfLatestToast());
        // After a failure lastCheck is 0, which makes the next launch check again; the second
        // launch brings the count to 2 manifest fetches.
        assertEquals(0L, prefs().getLong("lastCheck", -1));
        assertFalse(UpdateFileProvider.file(app).exists());
        assertNull(shadowOf(app).getNextStartedActivity());
        launch();
        assertEquals(2, REQUESTS.get() - requestsBefore);
    }

    @Test
    public void aMissingInstallerShowsTheFailureAndClearsTheThrottle() throws Exception {
        // With activity checking on, starting an intent that nothing resolves throws, so the
        // installer intent cannot start and the failure path runs.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        release(ownApk());
        launch();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(UpdateLogic.downloadFailedMessage(false), ShadowToast.getTextOfLatestToast());
        assertEquals(0L, prefs().getLong("lastCheck", -1));
    }

    @Test
    public void anApkOfAnotherPackageIsRefused() throws Exception {
        final Path other = Paths.get("target/other-package.apk");
        // aapt rebuilds the resources under the package name app.other; the test needs aapt and
        // the framework resources at this path on the host.
        final Process aapt = new ProcessBuilder("aapt", "package", "-f", "--rename-manifest-package", "app.other",
            "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-F", other.toString()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        release(Files.readAllBytes(other));
        launch();
        // The download verifies by hash, but the APK's package differs, so no installer starts and
        // the failure toast is shown.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(UpdateLogic.downloadFailedMessage(false), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aSecondLaunchWithin24HoursFetchesNothing() throws Exception {
        release(ownApk());
        launch();
        // The first launch records lastCheck; the second, inside the interval, must not fetch the
        // manifest, so the count stays at 1.
        dialog().dismiss();
        launch();
        assertEquals(1, REQUESTS.get() - requestsBefore);
        assertNull(dialog());
    }

    @Test
    public void nothingIsShownForAnOldReleaseAnHttpErrorOrAnOffOriginRedirect() throws Exception {
        // Version code 2 is not offered, so no dialog appears.
        release(2, ownApk(), "0".repeat(64));
        launch();
        assertNull(dialog());

        ROUTES.put(MANIFEST, new Object[]{500, new byte[0], null});
        prefs().edit().clear().commit();
        launch();
        assertNull(dialog());

        release(ownApk());
        ROUTES.put("/moved.json", ROUTES.get(MANIFEST));
        ROUTES.put(MANIFEST, new Object[]{302, new byte[0], "http://localhost:" + PORT + "/moved.json"});
        prefs().edit().clear().commit();
        launch();
        assertNull(dialog());
        // One manifest fetch per launch; /moved.json is not counted, because REQUESTS counts only
        // the manifest path.
        assertEquals(3, REQUESTS.get() - requestsBefore);
    }

    @Test
    public void settingsFallBackToTheGlobalListThenToTheDownloadsPage() throws Exception {
        // Only the action-only settings intent resolves here, so the per-package intent cannot
        // start and the app falls back to the global list, which carries no data.
        shadowOf(app).checkActivities(true);
        final ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "android";
        handler.activityInfo.name = "Handler";
        final Intent global = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(global, handler);
        release(ownApk());
        launch();
        answer(AlertDialog.BUTTON_POSITIVE);
        final Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
        assertNull(started.getData());

        // Once neither settings intent resolves, the downloads page is the last fallback, and it
        // leaves pendingInstall unset.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(global, "android");
        final Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.DOWNLOADS_URL));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(page, handler);
        prefs().edit().clear().commit();
        launch();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(page.getData(), shadowOf(app).getNextStartedActivity().getData());
        assertFalse(prefs().getBoolean("pendingInstall", false));
    }

    @Test
    public void providerServesTheStagedFileReadOnlyAndRefusesTheRest() throws Exception {
        final byte[] apk = ownApk();
        // The file is written directly, so the provider is tested without running a download.
        Files.createDirectories(UpdateFileProvider.file(app).toPath().getParent());
        Files.write(UpdateFileProvider.file(app).toPath(), apk);
        try (InputStream in = app.getContentResolver().openInputStream(updateUri)) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        assertEquals(UpdateFileProvider.MIME, app.getContentResolver().getType(updateUri));
        try (Cursor c = app.getContentResolver().query(updateUri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("update.apk", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }

        final ContentProvider provider;
        // The local provider instance is taken so that its methods can be called directly, outside
        // the resolver.
        try (ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(updateUri.getAuthority())) {
            provider = client.getLocalContentProvider();
        }
        assertNotNull(provider);
        final Uri other = Uri.parse("content://app.dortera.tv.updates/other.apk");
        assertNull(provider.getType(other));
        assertNull(provider.query(other, null, null, null, null));
        // Another path, or the update file opened for writing in either w or rw mode, must throw
        // FileNotFoundException.
        for (Object[] request : new Object[][]{{other, "r"}, {updateUri, "w"}, {updateUri, "rw"}}) {
            try {
                provider.openFile((Uri) request[0], (String) request[1]);
                fail("opened " + request[0] + " in mode " + request[1]);
            } catch (FileNotFoundException expected) {
            }
        }
        // Every write method must throw UnsupportedOperationException.
        for (Runnable write : new Runnable[]{
            () -> provider.insert(updateUri, null),
            () -> provider.update(updateUri, null, null, null),
            () -> provider.delete(updateUri, null, null)}) {
            try {
                write.run();
                fail("the provider accepted a write");
            } catch (UnsupportedOperationException expected) {
            }
        }
    }
}
