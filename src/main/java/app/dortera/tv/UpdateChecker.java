/*
 * Checks a JSON update manifest on a background thread, asks the user through one dialog whether
 * to install a newer build, then downloads, verifies and hands the APK to the system installer.
 * maybeCheck gates on the busy flag and a stored last-check time, fetches and parses the manifest,
 * and posts offer to the main thread; a yes runs download, whose worker calls fetchApk and then
 * install. The static busy flag and the "updates" preferences are shared state: lastCheck
 * throttles checks, and pendingInstall lets onResume continue an install after the user returns
 * from the unknown-sources settings screen. Network and file work run on daemon threads, while
 * dialogs, toasts and activity starts are posted through MAIN.
 */
package app.dortera.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Silent update check + installer for the sideload flavor.
 *
 * <p>The flow:
 *   1. {@link #maybeCheck} fetches {@code latest.json} in a background thread, at most
 *      once per throttle window.
 *   2. A newer version triggers ONE modal {@link AlertDialog} ("Install now?"). If the
 *      user declines, nothing happens. An update is never forced.
 *   3. On accept, the APK downloads into app cache, its SHA-256 and package name are
 *      verified, and only then is the system installer handed it. A bad or tampered
 *      download fails the check and is discarded.
 *
 * <p>Everything runs inside a throwable boundary, network calls stay off the main
 * thread, and no dialog opens while the player is in picture-in-picture.
 */
final class UpdateChecker {

    /**
     * One preferences file holds both the throttle timestamp and the pending-install flag, so
     * maybeCheck, downloadFailed and onResume all read the same store.
     */
    private static final String PREFS = "updates";
    private static final String KEY_LAST_CHECK = "lastCheck";
    private static final String KEY_PENDING_INSTALL = "pendingInstall";

    /**
     * Applied in open; a stalled server makes the connect or read throw, and the worker's catch
     * treats that like being offline.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 20_000;
    /**
     * fetchText checks this after each 4096-byte chunk, so a body can buffer up to one chunk past
     * the limit before it throws.
     */
    private static final int MAX_JSON_BYTES = 65_536;
    /**
     * 200 MiB is 209,715,200 bytes; fetchApk adds each chunk to the running total and throws
     * before hashing or writing a chunk that crosses it.
     */
    private static final long MAX_APK_BYTES = 200L * 1024L * 1024L;

    /**
     * Dialogs, toasts and startActivity must run on the main thread, so worker threads post that
     * work through this handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** At most one check/download at a time. */
    private static volatile boolean busy;

    private UpdateChecker() {}

    /**
     * No-ops when a check is running or ran within the throttle window. Safe to call
     * repeatedly; never throws.
     */
    static void maybeCheck(final Activity activity) {
        try {
            if (busy) return;
            final SharedPreferences prefs = prefs(activity);
            final long now = System.currentTimeMillis();
            // With no stored value getLong returns 0, so a first launch hands isCheckDue a
            // last-check time of 0.
            if (!UpdateLogic.isCheckDue(prefs.getLong(KEY_LAST_CHECK, 0L), now)) return;
            // Mark the check as done up front: a dismissed prompt counts as "No" until the next window.
            prefs.edit().putLong(KEY_LAST_CHECK, now).apply();
            // Set only once the throttle has passed and before the thread starts, so a repeated
            // call returns early while this check runs.
            busy = true;

            // The worker holds the activity weakly so it does not keep it alive during the fetch;
            // if the activity is gone, offer receives null and reports nothing shown.
            final WeakReference<Activity> weak = new WeakReference<>(activity);
            final Thread worker = new Thread(() -> {
                try {
                    final String json = fetchText(BuildConfig.UPDATE_URL);
                    final UpdateLogic.Info info = UpdateLogic.parse(json);
                    // A missing or unparsable manifest, or a version code not newer than the
                    // installed VERSION_CODE, ends silently with the throttle still spent.
                    if (info == null || !UpdateLogic.isNewer(info.versionCode, BuildConfig.VERSION_CODE)) return;
                    // The manifest's apk field is resolved against the manifest's own URL; a null
                    // result stops before any prompt is shown.
                    final String apkUrl = UpdateLogic.resolveApkUrl(BuildConfig.UPDATE_URL, info.apk);
                    if (apkUrl == null) return;
                    MAIN.post(() -> {
                        try {
                            // The prompt only counts as shown when it actually appeared:
                            // an activity already gone must not start the throttle.
                            final boolean shown = offer(weak.get(), info, apkUrl);
                            // Writing 0 restores the value getLong returns when nothing is stored,
                            // so the next call treats this as a first check.
                            if (!shown) prefs.edit().putLong(KEY_LAST_CHECK, 0L).apply();
                        } catch (Throwable ignored) {}
                    });
                } catch (Throwable ignored) {
                    // Offline / blocked / off-origin redirect: never interrupts playback.
                } finally {
                    // The finally runs on every exit, including the early returns, and usually
                    // before the posted prompt appears, so busy is already clear while the dialog
                    // is open; download sets it again on yes.
                    busy = false;
                }
            }, "iptv-update-check");
            // Daemon threads do not keep the JVM alive while a network call is pending.
            worker.setDaemon(true);
            worker.start();
        } catch (Throwable ignored) {
            // A failure before the thread started would otherwise leave busy set and block every
            // later check.
            busy = false;
        }
    }

    /**
     * If the user enabled "Allow from this source" after being sent to Settings,
     * continue the install where they left off.
     */
    static void onResume(final Activity activity) {
        try {
            final SharedPreferences prefs = prefs(activity);
            if (!prefs.getBoolean(KEY_PENDING_INSTALL, false)) return;
            // The flag is removed before acting, so an install that fails or is cancelled is not
            // retried on every later resume.
            prefs.edit().remove(KEY_PENDING_INSTALL).apply();
            // Below API 26 there is no per-app install permission; from 26 on, the install
            // continues only if the user granted it in settings.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls()) {
                // The cached APK may have been cleared while the user was away, so the installer
                // is launched only if the file still exists.
                if (apkFile(activity).isFile()) launchInstaller(activity);
            }
        } catch (Throwable ignored) {}
    }

    private static SharedPreferences prefs(final Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static boolean es() {
        // Only the language code is compared, so es-ES and es-MX both get Spanish text and every
        // other language gets English.
        return "es".equals(Locale.getDefault().getLanguage());
    }

    private static boolean usable(final Activity activity) {
        // Checked before any dialog or toast, because attaching UI to a finishing or destroyed
        // activity fails.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return false;
        // Never surface a modal while the player runs in picture-in-picture.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInPictureInPictureMode()) return false;
        return true;
    }

    // ---------- network (background thread only) ----------

    private static HttpURLConnection open(final String url) throws IOException {
        // Only configures the request; it is sent when connect first reads the response code.
        final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setUseCaches(false);
        // Redirects are followed automatically, and connect then compares the final URL against
        // APP_URL.
        conn.setInstanceFollowRedirects(true);
        // Caches are disabled and no-cache is requested so a stale manifest is not served from an
        // intermediate cache.
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("User-Agent", "DorteRaApp/" + BuildConfig.VERSION_NAME + " (Android; update)");
        return conn;
    }

    /** Asserts a 200 and that redirects stayed on the app origin. */
    private static InputStream connect(final HttpURLConnection conn) throws IOException {
        // Any status other than 200, including other 2xx codes, counts as a failure.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + conn.getResponseCode());
        // After redirects have been followed, getURL returns the final address, so this checks
        // where the body actually came from.
        if (!UpdateLogic.isSameOrigin(BuildConfig.APP_URL, conn.getURL().toString())) {
            throw new IOException("redirected off origin");
        }
        return conn.getInputStream();
    }

    private static String fetchText(final String url) throws IOException {
        final HttpURLConnection conn = open(url);
        try (InputStream in = connect(conn)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                if (out.size() > MAX_JSON_BYTES) throw new IOException("too large");
            }
            // The bytes are decoded as UTF-8 whatever charset the response declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // disconnect runs even when the size check throws, releasing the socket.
            conn.disconnect();
        }
    }

    // ---------- UI ----------

    /**
     * Shows the prompt and reports whether one actually appeared (false = activity gone,
     * so the caller must not treat the throttle as spent). Runs on the main thread only.
     */
    private static boolean offer(final Activity activity, final UpdateLogic.Info info,
                                 final String apkUrl) {
        // Returning false here is what makes maybeCheck reset the throttle.
        if (!usable(activity)) return false;
        final boolean es = es();
        final String message = es
            ? "Hay una versión nueva de IPTV Play (" + info.versionName + "). ¿Quieres instalarla ahora?"
            : "A new version of IPTV Play (" + info.versionName + ") is available. Install it now?";
        // The button handler holds only a weak reference, so the dialog never keeps the activity alive.
        final WeakReference<Activity> weak = new WeakReference<>(activity);
        // The builder needs the activity itself, not the application context, because a dialog
        // needs an activity window.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("IPTV Play")
            .setMessage(message)
            .setPositiveButton(es ? "Sí" : "Yes", (d, w) -> {
                // API 24 is also the minimum in launchInstaller, so older devices are sent to the
                // downloads page instead of downloading an APK they cannot install here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    download(weak, info, apkUrl);
                } else {
                    // Below Android 7 there is no installer handoff: send the user
                    // to the downloads page instead.
                    openDownloadsPage(weak);
                }
            })
            .setNegativeButton(es ? "Ahora no" : "Not now", null)
            .create();
        // When the dialog first opens, the positive button gets focus so D-pad users can accept
        // with one press; the button exists only after show, hence the listener and the null
        // check.
        dialog.setOnShowListener(d -> {
            final Button yes = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (yes != null) { yes.setFocusable(true); yes.requestFocus(); }
        });
        dialog.show();
        return true;
    }

    private static void download(final WeakReference<Activity> weak, final UpdateLogic.Info info,
                                 final String apkUrl) {
        final Activity activity = weak.get();
        // busy means a check or download is already running, and the tap is ignored without
        // feedback.
        if (activity == null || busy) return;
        // The worker uses the application context, which outlives the activity, for the file, the
        // package check and the preferences.
        final Context appContext = activity.getApplicationContext();
        busy = true;
        try {
            Toast.makeText(activity, es() ? "Descargando la actualización…" : "Downloading the update…",
                Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {}

        final Thread worker = new Thread(() -> {
            try {
                // The expected SHA-256 comes from the parsed manifest; a null result means a size,
                // hash, package or rename failure.
                final File apk = fetchApk(appContext, apkUrl, info.sha256);
                if (apk == null) {
                    downloadFailed(appContext, weak);
                } else {
                    MAIN.post(() -> {
                        try {
                            final Activity a = weak.get();
                            // Starting the installer or the settings screen needs a live activity;
                            // if it is gone, the download counts as failed and the throttle is
                            // reset.
                            if (a == null || a.isFinishing() || a.isDestroyed()) {
                                downloadFailed(appContext, weak);
                                return;
                            }
                            install(a);
                        } catch (Throwable ignored) {
                            downloadFailed(appContext, weak);
                        }
                    });
                }
            } catch (Throwable ignored) {
                downloadFailed(appContext, weak);
            } finally {
                // Cleared here even though install may still be pending on the main thread;
                // install does no network or file work that busy guards.
                busy = false;
            }
        }, "iptv-update-download");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * The user said yes and the download or handoff failed: tell them, and clear the
     * throttle so a later launch retries instead of leaving them a silent dead end.
     */
    private static void downloadFailed(final Context appContext, final WeakReference<Activity> weak) {
        try {
            // Resetting to 0 makes the next maybeCheck treat the check as due instead of waiting
            // out the window.
            prefs(appContext).edit().putLong(KEY_LAST_CHECK, 0L).apply();
        } catch (Throwable ignored) {}
        // Callers include the worker thread, so the toast is posted to the main thread and shown
        // only if the activity is still usable.
        MAIN.post(() -> {
            try {
                final Activity a = weak.get();
                if (usable(a)) {
                    Toast.makeText(a, UpdateLogic.downloadFailedMessage(es()), Toast.LENGTH_LONG).show();
                }
            } catch (Throwable ignored) {}
        });
    }

    private static void openDownloadsPage(final WeakReference<Activity> weak) {
        final Activity a = weak.get();
        if (a == null) return;
        try {
            // NEW_TASK lets the browser open in its own task; a missing browser is ignored.
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.DOWNLOADS_URL))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable ignored) {}
    }

    // ---------- APK download + verification (background thread only) ----------

    private static File apkFile(final Context context) {
        // This is the same path the provider serves, so the verified file is exactly what the
        // installer reads.
        return UpdateFileProvider.file(context);
    }

    /**
     * Streams the APK to cache under a size cap while hashing it, then checks the SHA-256
     * and that its package name is ours. Returns the verified file or null; a failed
     * check leaves no file behind.
     */
    private static File fetchApk(final Context context, final String apkUrl,
                                 final String expectedSha) throws Exception {
        final File target = apkFile(context);
        if (target == null) return null;
        final File dir = target.getParentFile();
        // The directory may not exist yet, since the system can clear the cache; mkdirs creates
        // it, or the download is abandoned.
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) return null;
        // Writing to a separate .part file means an existing update.apk is replaced only after the
        // new download passes both checks.
        final File partial = new File(dir, "update.apk.part");
        //noinspection ResultOfMethodCallIgnored
        partial.delete();
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        final HttpURLConnection conn = open(apkUrl);
        // Both streams are closed by the time the try ends, so the hash is complete and the part
        // file is fully written before isOurPackage parses it.
        try (InputStream in = connect(conn); FileOutputStream out = new FileOutputStream(partial)) {
            final byte[] buf = new byte[65_536];
            long total = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                total += n;
                if (total > MAX_APK_BYTES) throw new IOException("too large");
                digest.update(buf, 0, n);
                out.write(buf, 0, n);
            }
        } finally {
            conn.disconnect();
        }
        // The digest saw exactly the bytes written to disk; the package check also rejects an APK
        // for a different package even if its hash matches the manifest.
        if (!UpdateLogic.sha256Matches(digest.digest(), expectedSha) || !isOurPackage(context, partial)) {
            //noinspection ResultOfMethodCallIgnored
            partial.delete();
            return null;
        }
        //noinspection ResultOfMethodCallIgnored
        target.delete();
        if (!partial.renameTo(target)) {
            //noinspection ResultOfMethodCallIgnored
            partial.delete();
            return null;
        }
        return target;
    }

    private static boolean isOurPackage(final Context context, final File apk) {
        // getPackageArchiveInfo returns null when the file is not a parsable APK, which counts as
        // a mismatch.
        final PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        return info != null && context.getPackageName().equals(info.packageName);
    }

    // ---------- install handoff ----------

    private static void install(final Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls()) {
            launchInstaller(activity);
            return;
        }
        // Android 8+: the user must allow this app as an install source. Remember
        // the install, send them to the settings screen, and resume in onResume.
        setPendingInstall(activity, true);
        Toast.makeText(activity,
            es() ? "Activa «Permitir de esta fuente» para IPTV Play y vuelve a la app para instalar."
                 : "Turn on \"Allow from this source\" for IPTV Play, then come back to install.",
            Toast.LENGTH_LONG).show();
        // The package: URI opens this app's own entry in the unknown-sources settings.
        final Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivity(settings);
        } catch (ActivityNotFoundException e) {
            // No per-app screen on this device: fall back to the global list, and
            // failing that, to the downloads page.
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES));
            } catch (ActivityNotFoundException e2) {
                // No settings screen will be shown, so the flag is cleared and the downloads page
                // is the remaining route.
                setPendingInstall(activity, false);
                openDownloadsPage(new WeakReference<>(activity));
            }
        }
    }

    private static void launchInstaller(final Activity activity) {
        // The installer is handed a content URI with a read grant, and this method does not
        // attempt a handoff below API 24.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
        final Uri uri = UpdateFileProvider.uriFor(activity);
        final Intent intent = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, UpdateFileProvider.MIME)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            // No usable installer on this device: the handoff failed, so tell the user and reset
            // the throttle.
            downloadFailed(activity.getApplicationContext(), new WeakReference<>(activity));
        }
    }

    private static void setPendingInstall(final Context context, final boolean value) {
        final SharedPreferences.Editor ed = prefs(context).edit();
        // Clearing removes the key rather than storing false; onResume reads a missing key as
        // false either way.
        if (value) ed.putBoolean(KEY_PENDING_INSTALL, true);
        else ed.remove(KEY_PENDING_INSTALL);
        ed.apply();
    }
}
