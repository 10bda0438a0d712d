/*
 * Launches MainActivity the way the home-screen launcher would, against a stub server, then prints
 * the URL its WebView last loaded and the class registered as its JavaScript interface under
 * MainActivity.PONT.
 */
package fr.telrerex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import fr.telrerex.stub.serveur.MarinaServerStub;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Exemple du README : l'hôte Robolectric lance MainActivity comme le lanceur,
 * contre le serveur de remplacement de stubs/server, et affiche ce qu'elle a chargé.
 */
@RunWith(RobolectricTestRunner.class)
public class Demarrage {
    @Test public void lancer() {
        // Port 0 lets the stub pick any free port, so the base URL exists only after start and is
        // published through the system property before the activity is built.
        MarinaServerStub serveur = MarinaServerStub.start(0, Paths.get("stubs/server/data/port.json"),
            Paths.get("stubs/server/data/land.txt"));
        System.setProperty("marina.server", serveur.baseUrl());
        Intent lanceur = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, lanceur).setup().get();
        System.out.println("MainActivity a chargé : " + shadowOf(a.webView).getLastLoadedUrl());
        System.out.println("Pont JavaScript : " + MainActivity.PONT + " -> "
            + shadowOf(a.webView).getJavascriptInterface(MainActivity.PONT).getClass().getName());
        // This stub is started per run here, not shared like Banc's, so it is stopped at the end.
        serveur.stop();
    }
}
