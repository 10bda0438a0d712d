/*
 * Fills each home-screen widget with four shortcut buttons that open MainActivity on the logbook
 * page with a shortcut mode of text, photo, audio or video. Every update builds the same buttons
 * into three layouts, a row, a grid and a column, and gives them to the launcher as a size-keyed
 * map so it can pick the layout that fits the widget's size; resizing triggers the same rebuild.
 */
package fr.telrerex.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SizeF;
import android.widget.RemoteViews;

import fr.telrerex.marina.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 4 boutons "+" rapides vers le Logbook (texte, photo, audio, vidéo).
 * Chaque action ouvre livre_de_bord.php avec le mode correspondant via deep link.
 */
public class LogbookActionsWidgetProvider extends AppWidgetProvider {

    /**
     * Matched by index with ACTIONS: button i opens shortcut ACTIONS[i], so both arrays must stay
     * in the same order and length.
     */
    private static final int[] BTN_IDS = {
        R.id.widget_lba_btn_text,
        R.id.widget_lba_btn_photo,
        R.id.widget_lba_btn_audio,
        R.id.widget_lba_btn_video
    };
    private static final String[] ACTIONS = {"text", "photo", "audio", "video"};

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) updateWidget(ctx, mgr, id);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int widgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(ctx, mgr, widgetId, newOptions);
        updateWidget(ctx, mgr, widgetId);
    }

    private void updateWidget(Context ctx, AppWidgetManager mgr, int widgetId) {
        RemoteViews row = buildLayout(ctx, widgetId, R.layout.widget_logbook_actions);
        RemoteViews grid = buildLayout(ctx, widgetId, R.layout.widget_logbook_actions_grid);
        RemoteViews col = buildLayout(ctx, widgetId, R.layout.widget_logbook_actions_column);
        Map<SizeF, RemoteViews> map = new HashMap<>();
        // Each key is a size in dp that its layout is meant for; the launcher picks the best entry
        // for the widget's current size.
        map.put(new SizeF(180f,  60f),  row);
        map.put(new SizeF(110f, 110f),  grid);
        map.put(new SizeF( 60f, 240f),  col);
        mgr.updateAppWidget(widgetId, new RemoteViews(map));
    }

    private RemoteViews buildLayout(Context ctx, int widgetId, int layoutRes) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), layoutRes);
        for (int i = 0; i < ACTIONS.length; i++) {
            Intent ai = new Intent(Intent.ACTION_VIEW, Uri.parse(WidgetHelper.baseUrl() + "/pages/livre_de_bord.php?shortcut=" + ACTIONS[i]));
            ai.setClass(ctx, MainActivity.class);
            ai.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The request code widgetId * 10 + i gives every widget and button its own
            // PendingIntent; widget 7 uses codes 70 to 73.
            PendingIntent pi = PendingIntent.getActivity(ctx, widgetId * 10 + i, ai,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            v.setOnClickPendingIntent(BTN_IDS[i], pi);
        }
        return v;
    }
}
