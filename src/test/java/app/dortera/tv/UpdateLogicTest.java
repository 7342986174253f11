/*
 * Checks the pure rules in UpdateLogic without a device: strict manifest parsing, resolving the
 * APK address against the manifest's origin, comparing SHA-256 digests, the once-a-day check
 * throttle and the version comparison.
 */
package app.dortera.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;

import org.junit.Test;

/** The rules the update jobs rest on: manifest parsing, APK address, hash, throttle and version. */
public class UpdateLogicTest {

    /**
     * Uppercase hex of 64 characters; the parser must return it lowercased.
     */
    private static final String SHA = "AB".repeat(32);
    private static final String MANIFEST = "http://127.0.0.1:8000/descargas/latest.json";

    private static String manifest(String code, String name, String apk, String sha) {
        return "{\"versionCode\": " + code + ", \"versionName\": " + name + ", \"apk\": " + apk + ", \"sha256\": " + sha + "}";
    }

    @Test
    public void parseRefusesEachBadField() {
        final UpdateLogic.Info info = UpdateLogic.parse(manifest("3", "\"1.2.0\"", "\" a.apk \"", "\"" + SHA + "\""));
        assertEquals(3, info.versionCode);
        // The apk name is returned trimmed of surrounding spaces.
        assertEquals("a.apk", info.apk);
        assertEquals("ab".repeat(32), info.sha256);
        // In order: quoted versionCode, fractional, zero, one above int max, a name containing a
        // space, a non-string name, a blank apk, 63 hex characters, a non-hex character, and
        // sha256 missing.
        for (String bad : new String[]{
            manifest("\"3\"", "\"1.2.0\"", "\"a.apk\"", "\"" + SHA + "\""),
            manifest("3.0", "\"1.2.0\"", "\"a.apk\"", "\"" + SHA + "\""),
            manifest("0", "\"1.2.0\"", "\"a.apk\"", "\"" + SHA + "\""),
            manifest("2147483648", "\"1.2.0\"", "\"a.apk\"", "\"" + SHA + "\""),
            manifest("3", "\"1.2.0 beta\"", "\"a.apk\"", "\"" + SHA + "\""),
            manifest("3", "120", "\"a.apk\"", "\"" + SHA + "\""),
            manifest("3", "\"1.2.0\"", "\"  \"", "\"" + SHA + "\""),
            manifest("3", "\"1.2.0\"", "\"a.apk\"", "\"" + SHA.substring(1) + "\""),
            manifest("3", "\"1.2.0\"", "\"a.apk\"", "\"" + SHA.replace('B', 'g') + "\""),
            "{\"versionCode\": 3, \"versionName\": \"1.2.0\", \"apk\": \"a.apk\"}"}) {
            assertNull(bad, UpdateLogic.parse(bad));
        }
    }

    @Test
    public void parseRefusesBadJson() {
        final String good = manifest("3", "\"1.2.0\"", "\"a.apk\"", "\"" + SHA + "\"");
        // In order: null, empty, a top-level array, a missing closing brace, trailing text, a raw
        // newline inside a string, an unknown escape, and nesting 17 levels deep.
        for (String bad : new String[]{null, "", "[]", good.substring(0, good.length() - 1), good + " x",
            good.replace("\"a.apk\"", "\"a\n.apk\""), good.replace("\"a.apk\"", "\"a\\q.apk\""),
            good.replace("}", ", \"x\": " + "[".repeat(17) + "]".repeat(17) + "}")}) {
            assertNull(bad, UpdateLogic.parse(bad));
        }
        // A leading byte-order mark is skipped and a unicode escape inside a string is decoded.
        assertEquals(3, UpdateLogic.parse("\ufeff" + good.replace("a.apk", "\\u0061.apk")).versionCode);
    }

    @Test
    public void resolveApkUrlKeepsToTheManifestsOriginAndApks() {
        // Dot segments are removed and the fragment is dropped, so ../x/../app.apk#top resolves to
        // /app.apk at the same origin.
        assertEquals("http://127.0.0.1:8000/app.apk", UpdateLogic.resolveApkUrl(MANIFEST, "../x/../app.apk#top"));
        for (String bad : new String[]{"http://127.0.0.2:8000/a.apk", "https://127.0.0.1:8000/a.apk",
            "http://127.0.0.1:8001/a.apk", "http://user@127.0.0.1:8000/a.apk", "a.apk.txt", "a.apk/", " "}) {
            assertNull(bad, UpdateLogic.resolveApkUrl(MANIFEST, bad));
        }
    }

    @Test
    public void sha256MatchesOnlyTheWholeDigest() throws Exception {
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(new byte[]{1, 2, 3});
        final String hex = UpdateLogic.toHex(digest);
        assertTrue(UpdateLogic.sha256Matches(digest, hex.toUpperCase()));
        // Changing only the last hex character must fail, so the whole digest is compared, not a
        // prefix.
        assertFalse(UpdateLogic.sha256Matches(digest, hex.substring(0, 63) + (hex.endsWith("0") ? "1" : "0")));
        // A 31-byte digest does not match a 64-character hex string.
        assertFalse(UpdateLogic.sha256Matches(new byte[31], hex));
        assertFalse(UpdateLogic.sha256Matches(digest, null));
    }

    @Test
    public void checkIsDueAfterADayOrWithNoOrAFutureLastCheck() {
        final long day = UpdateLogic.CHECK_INTERVAL_MS;
        // isCheckDue(lastCheck, now): 0 is due; a lastCheck of 1000 with a now of 500 lies in the
        // future and is due; exactly one interval later is due; one millisecond less is not.
        assertTrue(UpdateLogic.isCheckDue(0, 5));
        assertTrue(UpdateLogic.isCheckDue(1_000, 500));
        assertTrue(UpdateLogic.isCheckDue(1_000, 1_000 + day));
        assertFalse(UpdateLogic.isCheckDue(1_000, 999 + day));
        assertTrue(UpdateLogic.isNewer(3, 2));
        assertFalse(UpdateLogic.isNewer(2, 2));
    }
}
