/*
 * Reads and clears pairing data kept in private SharedPreferences. A saved pairing is a
 * clientToken of 64 lowercase hex characters in the "bridge" file. Forgetting wipes that file
 * together with the browser and audio option files.
 */
package lt.dortevia.android;

import android.content.Context;
import android.content.SharedPreferences;

final class PairingStore {
    public static boolean saved(Context context) {
        return context.getSharedPreferences("bridge", Context.MODE_PRIVATE)
                .getString("clientToken", "").matches("[a-f0-9]{64}");
    }

    public static boolean persistApproval(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("bridge", Context.MODE_PRIVATE);
        String token = preferences.getString("clientToken", "");
        if (!token.matches("[a-f0-9]{64}")) return false;
        // Returns false when there is no valid token. Otherwise it commits synchronously and
        // requires the token to still match afterwards.
        return preferences.edit().commit() && token.equals(preferences.getString("clientToken", ""));
    }

    public static boolean forget(Context context) {
        // Every store is cleared, even if an earlier one fails.
        boolean bridge = context.getSharedPreferences("bridge", Context.MODE_PRIVATE).edit().clear().commit();
        boolean browser = context.getSharedPreferences("browser_options", Context.MODE_PRIVATE).edit().clear().commit();
        boolean audio = context.getSharedPreferences("audio_options", Context.MODE_PRIVATE).edit().clear().commit();
        return bridge && browser && audio;
    }

}
