/*
 * Decides whether and what to update. parse validates a JSON release manifest into an Info.
 * resolveApkUrl turns its apk value into an absolute URL on the manifest's own origin.
 * sha256Matches checks a downloaded digest against the manifest hash, and isCheckDue and isNewer
 * decide when to check and whether to install. The public methods are static and keep no state;
 * parse uses a private reader whose cursor lives in one instance per parse.
 */
package app.dortera.tv;

import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Pure, dependency-free update policy.
 */
public final class UpdateLogic {
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    public static final long CHECK_INTERVAL_MS = 24L * 60L * 60L * 1000L;
    private static final Pattern VERSION_NAME = Pattern.compile("\\d{1,4}(\\.\\d{1,4}){0,3}");
    /**
     * Exactly 64 hex digits, the length of a 32-byte digest in hex; either letter case passes
     * here.
     */
    private static final Pattern SHA256_HEX = Pattern.compile("[0-9a-fA-F]{64}");

    private UpdateLogic() {
    }

    /**
     * Release fields as produced by parse: sha256 is lowercase and apk is trimmed but still
     * unresolved against the manifest URL.
     */
    public static final class Info {
        public final int versionCode;
        public final String versionName;
        public final String apk;
        public final String sha256;

        Info(int versionCode, String versionName, String apk, String sha256) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.apk = apk;
            this.sha256 = sha256;
        }
    }

    /** Parses only when every release field required by the updater is present,
     *  correctly typed, within range, and SHA-256 is exactly 64 hex chars. */
    public static Info parse(String raw) {
        if (raw == null) return null;
        final Map<String, Object> o;
        try {
            // Malformed JSON, excessive nesting or a non-object top level all surface as
            // IllegalArgumentException and become a null result.
            o = new Json(raw).parseTopObject();
        } catch (IllegalArgumentException ignored) {
            return null;
        }
        Object codeValue = o.get("versionCode");
        Object nameValue = o.get("versionName");
        Object apkValue = o.get("apk");
        Object sha256Value = o.get("sha256");
        // Integral JSON numbers arrive as Long, so a code written as 5.0 or "5" is refused; a
        // missing key yields null, which also fails instanceof.
        if (!(codeValue instanceof Long)
                || !(nameValue instanceof String)
                || !(apkValue instanceof String)
                || !(sha256Value instanceof String)) return null;

        long code = (Long) codeValue;
        // Range is checked before the narrowing cast so 2147483648 cannot wrap to a negative int;
        // zero and negatives are refused.
        if (code < 1L || code > Integer.MAX_VALUE) return null;
        String versionName = (String) nameValue;
        // Only apk is trimmed; versionName and sha256 must match their patterns with no
        // surrounding whitespace.
        String apk = ((String) apkValue).trim();
        String sha256 = (String) sha256Value;
        if (!VERSION_NAME.matcher(versionName).matches()) return null;
        if (!SHA256_HEX.matcher(sha256).matches()) return null;
        if (apk.isEmpty()) return null;
        // Lowercasing lets the hash be compared with toHex output, which Character.forDigit
        // produces in lowercase.
        return new Info((int) code, versionName, apk, sha256.toLowerCase(Locale.ROOT));
    }

    /** UI message for a failed update download, in Spanish or English. */
    public static String downloadFailedMessage(boolean spanish) {
        return spanish
                ? "No se pudo descargar la actualizaci\u00f3n. Lo intentaremos la pr\u00f3xima vez que abras la app."
                : "The update could not be downloaded. We will try again next time you open the app.";
    }

    /**
     * Resolves the manifest's relative APK URL against the configured endpoint
     * and canonicalizes it, which strips fragments and RFC 3986 path dot
     * segments. Only HTTP(S) same-origin .apk URLs without user info are accepted.
     */
    public static String resolveApkUrl(String manifestUrl, String apkValue) {
        if (manifestUrl == null || apkValue == null || apkValue.trim().isEmpty()) return null;
        try {
            URI endpoint = new URI(manifestUrl);
            URI candidate = endpoint.resolve(apkValue.trim()).normalize();
            if (!sameOrigin(endpoint, candidate)) return null;
            String path = candidate.getPath();
            // Tested on the decoded path, ignoring case, so "/x/APP.APK" passes but
            // "/x/app.apk.txt" does not.
            if (path == null || !path.toLowerCase(Locale.ROOT).endsWith(".apk")) return null;
            if (candidate.getRawUserInfo() != null) return null;
            // The URL is rebuilt from the endpoint's scheme, host and port plus the candidate's
            // path and query, dropping any fragment; toASCIIString percent-encodes non-ASCII
            // characters.
            return new URI(
                    endpoint.getScheme(),
                    null,
                    endpoint.getHost(),
                    endpoint.getPort(),
                    path,
                    candidate.getQuery(),
                    null).toASCIIString();
        } catch (Exception ignored) {
            // Unparsable URIs and other failures give null instead of propagating.
            return null;
        }
    }

    /**
     * String form of the origin check; null or unparsable input counts as a different origin.
     */
    public static boolean isSameOrigin(String a, String b) {
        try {
            return a != null && b != null && sameOrigin(new URI(a), new URI(b));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean sameOrigin(URI a, URI b) {
        String as = a.getScheme();
        String bs = b.getScheme();
        // Relative URIs, or ones whose authority does not parse as a host, have a null scheme or
        // host and never match.
        if (as == null || bs == null || a.getHost() == null || b.getHost() == null) return false;
        // Only the first scheme is tested, but the equality check that follows restricts the
        // second one as well.
        if (!as.equalsIgnoreCase("https") && !as.equalsIgnoreCase("http")) return false;
        return as.equalsIgnoreCase(bs)
                && a.getHost().equalsIgnoreCase(b.getHost())
                && port(a) == port(b);
    }

    private static int port(URI uri) {
        if (uri.getPort() != -1) return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    public static String toHex(byte[] digest) {
        // Each byte becomes two hex digits; masking after the shift removes sign extension, so
        // byte -1 gives "ff".
        StringBuilder sb = new StringBuilder(digest.length << 1);
        for (byte b : digest) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    public static boolean sha256Matches(byte[] digest, String expectedHex) {
        // Needs a 32-byte digest and a 64-hex-character expected string; anything else fails
        // without comparing.
        if (digest == null || expectedHex == null
                || digest.length != 32
                || !SHA256_HEX.matcher(expectedHex).matches()) return false;
        String actual = toHex(digest);
        String expected = expectedHex.toLowerCase(Locale.ROOT);
        int diff = 0;
        // All 64 characters are XORed into diff rather than returning at the first mismatch, so
        // the loop always runs in full.
        for (int i = 0; i < 64; i++) diff |= actual.charAt(i) ^ expected.charAt(i);
        return diff == 0;
    }

    public static boolean isCheckDue(long lastCheckMs, long nowMs) {
        // A zero or negative stored time, meaning no recorded check, forces a check.
        if (lastCheckMs <= 0) return true;
        // A clock set back before the last check also forces one; last 1,000 and now 500 gives
        // true.
        if (nowMs < lastCheckMs) return true;
        // With last 1,000 and now 86,401,000, the gap is exactly 86,400,000, so a check is due.
        return nowMs - lastCheckMs >= CHECK_INTERVAL_MS;
    }

    public static boolean isNewer(int remote, int current) {
        // Equal codes are not newer, so the same version is never reinstalled.
        return remote > current;
    }

    /** Minimal bounded JSON reader for the update manifest. It accepts normal
     *  JSON with a UTF-8 BOM/Unicode escapes and rejects excessive nesting. */
    private static final class Json {
        private final String s;
        /**
         * Read position; each helper advances it past what it consumed.
         */
        private int p;

        Json(String s) {
            this.s = s;
        }

        Map<String, Object> parseTopObject() {
            // Skips a single leading byte-order mark.
            if (p < s.length() && s.charAt(p) == '\ufeff') p++;
            Object value = value(0);
            ws();
            // Any non-whitespace text after the top value is refused.
            if (p != s.length() || !(value instanceof Map)) {
                throw new IllegalArgumentException();
            }
            return (Map<String, Object>) value;
        }

        private Object value(int depth) {
            // Each nested object or array adds one level, and a value beyond depth 16 is refused,
            // which bounds recursion depth.
            if (depth > 16) throw new IllegalArgumentException();
            ws();
            if (p >= s.length()) throw new IllegalArgumentException();
            char c = s.charAt(p);
            if (c == '{') return object(depth);
            if (c == '[') return array(depth);
            if (c == '"') return string();
            if (c == '-' || (c >= '0' && c <= '9')) return number();
            // Literals are matched by prefix, so "trueX" reads true and then fails at the next
            // separator or end check.
            if (s.startsWith("true", p)) { p += 4; return Boolean.TRUE; }
            if (s.startsWith("false", p)) { p += 5; return Boolean.FALSE; }
            if (s.startsWith("null", p)) { p += 4; return null; }
            throw new IllegalArgumentException();
        }

        private Map<String, Object> object(int depth) {
            // A repeated key keeps its last value because put overwrites.
            Map<String, Object> map = new HashMap<>();
            p++;
            ws();
            if (peek() == '}') { p++; return map; }
            while (true) {
                ws();
                if (peek() != '"') throw new IllegalArgumentException();
                String key = string();
                ws();
                if (peek() != ':') throw new IllegalArgumentException();
                p++;
                map.put(key, value(depth + 1));
                ws();
                char c = peek();
                // The character after a member is consumed before it is checked; peek throws at
                // end of input, so an unclosed object fails.
                p++;
                if (c == '}') return map;
                if (c != ',') throw new IllegalArgumentException();
            }
        }

        /** Arrays are validated but only represented by a "[]" placeholder. */
        private Object array(int depth) {
            p++;
            ws();
            if (peek() == ']') { p++; return "[]"; }
            while (true) {
                // Element values are parsed for syntax and depth but then discarded.
                value(depth + 1);
                ws();
                char c = peek();
                p++;
                if (c == ']') return "[]";
                if (c != ',') throw new IllegalArgumentException();
            }
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            p++;
            while (true) {
                char c = peek();
                p++;
                if (c == '"') return out.toString();
                // Raw control characters below 0x20 must be escaped inside strings.
                if (c < 0x20) throw new IllegalArgumentException();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                c = peek();
                p++;
                switch (c) {
                    case '"': out.append('"'); break;
                    case '\\': out.append('\\'); break;
                    case '/': out.append('/'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        if (p + 4 > s.length()) throw new IllegalArgumentException();
                        try {
                            // Four hex digits give one UTF-16 unit; a surrogate pair arrives as
                            // two separate escapes.
                            out.append((char) Integer.parseInt(s.substring(p, p + 4), 16));
                        } catch (NumberFormatException e) {
                            throw new IllegalArgumentException();
                        }
                        p += 4;
                        break;
                    default: throw new IllegalArgumentException();
                }
            }
        }

        private Object number() {
            int start = p;
            if (peek() == '-') p++;
            while (p < s.length() && Character.isDigit(s.charAt(p))) p++;
            // A '.', 'e' or 'E' after the digits switches to Double: "1.5e3" gives 1500.0, while
            // "42" gives Long 42.
            boolean floating = p < s.length() && ".eE".indexOf(s.charAt(p)) >= 0;
            if (floating) {
                while (p < s.length() && "0123456789.eE+-".indexOf(s.charAt(p)) >= 0) p++;
            }
            String literal = s.substring(start, p);
            try {
                if (floating) return Double.parseDouble(literal);
                return Long.parseLong(literal);
            } catch (NumberFormatException e) {
                // Out-of-range integers and malformed literals such as "-" or "1e" end up here.
                throw new IllegalArgumentException();
            }
        }

        private char peek() {
            // Throwing at end of input is how truncated documents are rejected.
            if (p >= s.length()) throw new IllegalArgumentException();
            return s.charAt(p);
        }

        /**
         * Only the four JSON whitespace characters are skipped.
         */
        private void ws() {
            while (p < s.length() && " \t\r\n".indexOf(s.charAt(p)) >= 0) p++;
        }
    }
}
