package fr.telrerex.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import fr.telrerex.marina.R;

import java.util.Locale;

/**
 * Widget « Trace » : état de la trace en cours et vitesse, lus dans les
 * préférences locales (WidgetHelper.getTracePrefs). Tap → carte dans l'app.
 */
public class TraceWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) dessiner(ctx, mgr, id);
    }

    /** Redessine toutes les instances du widget (préférences locales, donc synchrone). */
    static void notifyTraceChanged(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        if (mgr == null) return;
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, TraceWidgetProvider.class));
        if (ids == null) return;
        for (int id : ids) dessiner(ctx, mgr, id);
    }

    private static void dessiner(Context ctx, AppWidgetManager mgr, int widgetId) {
        SharedPreferences tp = WidgetHelper.getTracePrefs(ctx);
        String etat, vitesse;
        if (!tp.getBoolean("active", false)) {
            etat = "Pas de trace en cours";
            vitesse = "";
        } else {
            // Arrêt automatique demandé par le moniteur de proximité (au mouillage).
            etat = tp.getBoolean("auto_stop_requested", false) ? "⚓ Arrêt demandé" : "⛵ Trace en cours";
            vitesse = String.format(Locale.FRANCE, "%.1f nds", tp.getFloat("speed_kn", 0f));
        }

        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_trace);
        v.setTextViewText(R.id.widget_trace_state, etat);
        v.setTextViewText(R.id.widget_trace_speed, vitesse);

        // Tap → carte de la trace dans MainActivity (intent explicite, URL en data).
        Intent ouvrir = new Intent(Intent.ACTION_VIEW,
                Uri.parse(WidgetHelper.baseUrl() + "/public/marina/map.php"));
        ouvrir.setClass(ctx, MainActivity.class);
        ouvrir.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(ctx, 40_000 + widgetId, ouvrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        v.setOnClickPendingIntent(R.id.widget_trace_root, pi);

        mgr.updateAppWidget(widgetId, v);
    }
}
