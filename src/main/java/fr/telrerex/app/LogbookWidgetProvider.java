package fr.telrerex.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import fr.telrerex.marina.R;

/**
 * Widget « Livre de bord » : liste des dernières entrées, remplie par
 * LogbookRemoteViewsService. Tap sur une ligne → l'entrée dans l'app.
 */
public class LogbookWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) {
            // Une URI data propre à chaque widget, sinon le système réutilise la même fabrique.
            Intent svc = new Intent(ctx, LogbookRemoteViewsService.class);
            svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_logbook);
            v.setRemoteAdapter(R.id.widget_lb_list, svc);
            v.setEmptyView(R.id.widget_lb_list, R.id.widget_lb_empty);

            // Modèle sans data : l'URI de l'entrée vient du fill-in de chaque ligne (donc MUTABLE).
            Intent ouvrir = new Intent(Intent.ACTION_VIEW);
            ouvrir.setClass(ctx, MainActivity.class);
            ouvrir.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent modele = PendingIntent.getActivity(ctx, 50_000 + id, ouvrir,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            v.setPendingIntentTemplate(R.id.widget_lb_list, modele);

            mgr.updateAppWidget(id, v);
        }
    }

    /** Demande à toutes les instances de recharger leur liste. */
    static void notifyDataChanged(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        if (mgr == null) return;
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, LogbookWidgetProvider.class));
        if (ids != null && ids.length > 0) mgr.notifyAppWidgetViewDataChanged(ids, R.id.widget_lb_list);
    }
}
