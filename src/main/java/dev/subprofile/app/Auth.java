/*
 * Signs and checks intents with HMAC-SHA256 over a secret kept in private preferences. sign stamps
 * the current time and a hex signature onto an intent. verify recomputes the signature from the
 * same fields and the stamped time, then compares it with the sent one in constant time. Both
 * return false when no secret is stored, so setSecret must have run on each side before any
 * exchange succeeds.
 */
package dev.subprofile.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Auth {
    public static final Auth INSTANCE = new Auth();

    /**
     * This is the allowed difference, in either direction, between the stamped time and the
     * verifier's clock.
     */
    private static final long WINDOW_MS = 60_000L;

    private Auth() {}

    /**
     * Builds the text op|ts|pkg|base|splits|system, with absent strings as empty. For example, op
     * launch at time 1000 with pkg a.b and nothing else gives launch|1000|a.b|||false. sign and
     * verify both build it here, so only these six fields are bound to the signature.
     */
    private static String payload(Intent intent, long timestamp) {
        String op = intent.getStringExtra(Actions.X_OP);
        if (op == null) {
            op = "";
        }
        String ts = String.valueOf(timestamp);
        String pkg = intent.getStringExtra(Actions.X_PKG);
        if (pkg == null) {
            pkg = "";
        }
        String base = intent.getStringExtra(Actions.X_BASE);
        if (base == null) {
            base = "";
        }
        String[] splits = intent.getStringArrayExtra(Actions.X_SPLITS);
        String joinedSplits = splits != null ? String.join(",", splits) : "";
        // An absent system flag counts as false.
        return String.join("|", op, ts, pkg, base, joinedSplits, String.valueOf(intent.getBooleanExtra(Actions.X_SYSTEM, false)));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("auth", Context.MODE_PRIVATE);
    }

    public static String newSecret() {
        // The 32 random bytes become 64 lowercase hex characters; the hex text itself, not the
        // decoded bytes, is later used as the HMAC key.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    public static String secret(Context context) {
        return prefs(context).getString(Actions.X_SECRET, null);
    }

    public static void setSecret(Context context, String secret) {
        prefs(context).edit().putString(Actions.X_SECRET, secret).apply();
    }

    public static boolean sign(Context context, Intent intent) {
        String secret = secret(context);
        if (secret != null) {
            long now = System.currentTimeMillis();
            // The timestamp is stored on the intent so the verifier hashes the same value the
            // signer used.
            intent.putExtra(Actions.X_TS, now);
            intent.putExtra(Actions.X_SIG, hmac(secret, payload(intent, now)));
            return true;
        }
        return false;
    }

    public final boolean verify(Context context, Intent intent) {
        String secret = secret(context);
        if (secret == null) {
            return false;
        }
        // A missing timestamp reads as 0, which lies far outside the window and so fails.
        long timestamp = intent.getLongExtra(Actions.X_TS, 0L);
        // With the 60,000 ms window, a stamp 30 s in the future passes and one 61 s old fails.
        boolean expired = Math.abs(System.currentTimeMillis() - timestamp) > WINDOW_MS;
        if (expired) {
            return false;
        }
        String signature = intent.getStringExtra(Actions.X_SIG);
        if (signature == null) {
            return false;
        }
        String hmac = hmac(secret, payload(intent, timestamp));
        return MessageDigest.isEqual(
            signature.getBytes(StandardCharsets.UTF_8),
            hmac.getBytes(StandardCharsets.UTF_8)
        );
    }

    private static String hmac(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (Throwable thrown) {
            // rethrow never returns, so this throw only tells the compiler the method ends here;
            // the original exception propagates unwrapped.
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
