package fr.telrerex.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Profil d'usage du plaisancier, réglé depuis la page.
 * proposerDepart : proposer (notif + alarme) une trace au départ en mer ; vrai par défaut.
 */
final class UsageProfile {
    private UsageProfile() {}

    static boolean proposerDepart(Context ctx) {
        return prefs(ctx).getBoolean("proposer_depart", true);
    }

    static void setProposerDepart(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("proposer_depart", on).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("mooring_prefs", Context.MODE_PRIVATE);
    }
}
