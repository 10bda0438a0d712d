/*
 * Checks which page MainActivity loads into its WebView for each way of opening it: the launcher,
 * a deep link to a site page, a launch_url extra, and a new intent delivered to an activity that
 * already exists.
 */
package fr.telrerex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private String base;

    @Before public void setUp() {
        Banc.preparer();
        base = Banc.serveur.baseUrl();
    }

    /**
     * The shadow WebView records the last URL passed to it, which is the page the activity chose
     * to open.
     */
    private String chargee(MainActivity a) {
        return shadowOf(a.webView).getLastLoadedUrl();
    }

    @Test public void ouvreAccueilLienProfondEtLaunchUrlPuisLIntentSuivant() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        assertEquals(base + "/index.php", chargee(c.get()));

        Intent lien = new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/public/marina/map.php"))
            .setClass(c.get(), MainActivity.class);
        assertEquals(base + "/public/marina/map.php",
            chargee(Robolectric.buildActivity(MainActivity.class, lien).setup().get()));

        Intent appel = new Intent().setClass(c.get(), MainActivity.class)
            .putExtra("launch_url", base + "/index.php?open_chat=7&call_accept=1");
        assertEquals(base + "/index.php?open_chat=7&call_accept=1",
            chargee(Robolectric.buildActivity(MainActivity.class, appel).setup().get()));

        // Activité réutilisée (singleTask) : onNewIntent charge la nouvelle page.
        c.newIntent(lien);
        assertEquals(base + "/public/marina/map.php", chargee(c.get()));
    }
}
