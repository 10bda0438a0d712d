package fr.telrerex.app;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * MediaStage — mise à l'abri des médias du carnet de pont.
 *
 * Le média (URI content:// ou chaîne base64) est COPIÉ dans un stockage privé
 * de l'app ({@code files/logbook_pending/}) et son chemin absolu est renvoyé.
 *
 * Toute erreur est tolérée : on renvoie alors "" au lieu d'un chemin.
 * Jamais de crash.
 */
final class MediaStage {
    private static final String TAG = "MediaStage";
    private static final String DOSSIER = "logbook_pending";
    /** Longueur maximale acceptée pour une chaîne base64. */
    private static final int MAX_BASE64_OCTETS = 12 * 1024 * 1024;

    private MediaStage() {}

    private static File dossier(Context ctx) {
        File d = new File(ctx.getFilesDir(), DOSSIER);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private static String nom(String extension) {
        // The extension is appended as given, so it must include its dot: ".jpg" gives
        // "lb_<millis>_<0..99999>.jpg", and a null or empty extension gives ".bin".
        return "lb_" + System.currentTimeMillis() + "_" + (int)(Math.random() * 100000)
                + (extension != null && !extension.isEmpty() ? extension : ".bin");
    }

    /**
     * Copie un média dont on tient l'URI content:// (sélecteur de fichier).
     * @return le chemin absolu du fichier privé, ou "" si la copie échoue.
     */
    static String depuisUri(Context ctx, String uriStr, String extension) {
        if (uriStr == null || uriStr.isEmpty()) return "";
        File cible = new File(dossier(ctx), nom(extension));
        try (InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(uriStr));
             FileOutputStream out = new FileOutputStream(cible)) {
            if (in == null) return "";
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            Log.d(TAG, "média mis à l'abri : " + cible.getName() + " (" + cible.length() + " o)");
            return cible.getAbsolutePath();
        } catch (Throwable t) {
            Log.e(TAG, "depuisUri : " + t.getMessage());
            cible.delete();
            return "";
        }
    }

    /**
     * Écrit un média déjà encodé en base64 (préfixe « data:…, » accepté).
     * @return le chemin absolu du fichier privé, ou "" si échec.
     */
    static String depuisBase64(Context ctx, String base64, String extension) {
        if (base64 == null || base64.isEmpty()) return "";
        // The cap counts characters, prefix included, so 12,582,912 characters decode to at most
        // about 9 MiB.
        if (base64.length() > MAX_BASE64_OCTETS) {
            Log.w(TAG, "base64 refusé : " + base64.length() + " o > plafond");
            return "";
        }
        File cible = new File(dossier(ctx), nom(extension));
        try (FileOutputStream out = new FileOutputStream(cible)) {
            String utile = base64;
            int virgule = base64.indexOf(',');
            // For "data:image/png;base64,..." only the text after the first comma is kept, and a
            // string without the "data:" prefix is decoded whole.
            if (virgule > 0 && base64.startsWith("data:")) utile = base64.substring(virgule + 1);
            // Malformed base64 throws IllegalArgumentException, which the catch below handles by
            // removing the target.
            out.write(Base64.decode(utile, Base64.DEFAULT));
            Log.d(TAG, "média (base64) mis à l'abri : " + cible.getName()
                    + " (" + cible.length() + " o)");
            return cible.getAbsolutePath();
        } catch (Throwable t) {
            Log.e(TAG, "depuisBase64 : " + t.getMessage());
            cible.delete();
            return "";
        }
    }

    /** Supprime un média privé, seulement s'il se trouve dans le dossier de mise à l'abri. */
    static void oublier(String chemin) {
        try {
            if (chemin == null || chemin.isEmpty()) return;
            // The canonical form resolves ".." and symbolic links, so the check applies to the
            // real location, and only the name of the immediate parent is compared.
            File f = new File(chemin).getCanonicalFile();
            File parent = f.getParentFile();
            if (f.exists() && parent != null && DOSSIER.equals(parent.getName())) f.delete();
        } catch (Throwable ignored) {}
    }
}
