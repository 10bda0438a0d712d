/*
 * Feeds the home-screen "Livre de bord" widget list. onDataSetChanged fetches up to 30 logbook
 * entries as JSON through WidgetHelper.apiGet. buildRow turns each entry into a Row holding a time
 * label, summary text, media counts and an optional downloaded thumbnail, and getViewAt binds one
 * Row to one list item layout. The rows list is the only state shared between refresh and binding:
 * it is rebuilt wholesale on each refresh and emptied on destroy.
 */
package fr.telrerex.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import fr.telrerex.marina.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service de la liste du widget « Livre de bord ».
 */
public class LogbookRemoteViewsService extends RemoteViewsService {
    /**
     * Longest side of a thumbnail in pixels; loadThumb scales any larger photo down so that its
     * longer side equals this value.
     */
    private static final int    THUMB_PX  = 160; // côté max de la vignette (px)

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new LogbookFactory(getApplicationContext());
    }

    static class LogbookFactory implements RemoteViewsFactory {
        private static final String TAG = "LogbookFactory";

        /**
         * One display-ready list item whose defaults (a dash for time, empty text and media) stand
         * in for fields the API does not provide.
         */
        static class Row {
            String time = "—", text = "", media = ""; // media = compteurs média ("📷 2  🎤 1") ou ""
            Bitmap thumbnail; // 1re miniature photo de l'entrée (null sinon)
            /**
             * Entry id from the API, 0 when absent; getViewAt uses it to build the link opened on
             * tap.
             */
            int entryId;
        }

        private final Context ctx;
        /**
         * Written only by onDataSetChanged and read by getCount and getViewAt, so positions index
         * into the result of the last refresh.
         */
        private final List<Row> rows = new ArrayList<>();

        LogbookFactory(Context ctx) { this.ctx = ctx; }

        @Override public void onCreate() { }
        @Override public void onDestroy() { rows.clear(); }

        @Override public int getCount() { return rows.size(); }
        /**
         * Ids are positions; they stay stable only until the list is rebuilt, so they are not
         * declared stable.
         */
        @Override public long getItemId(int position) { return position; }
        @Override public boolean hasStableIds() { return false; }
        @Override public int getViewTypeCount() { return 1; }
        @Override public RemoteViews getLoadingView() { return null; }

        @Override
        public void onDataSetChanged() {
            // Cleared before fetching, so a null or not-ok response leaves the widget with an
            // empty list rather than the previous rows.
            rows.clear();
            try {
                JSONObject data = WidgetHelper.apiGet(ctx, "/api/widget_data.php?type=logbook&limit=30");
                if (data == null || !data.optBoolean("ok")) return;
                JSONArray entries = data.optJSONArray("entries");
                if (entries == null) return;
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject e = entries.getJSONObject(i);
                    rows.add(buildRow(e));
                }
            } catch (Exception ex) {
                // An exception part-way through keeps the rows built so far, and the remaining
                // entries are left out until the next refresh.
                Log.e(TAG, "onDataSetChanged: " + ex.getMessage());
            }
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // A position outside the current list yields null instead of throwing, for example
            // when a position is requested after the list shrank.
            if (position < 0 || position >= rows.size()) return null;
            Row r = rows.get(position);

            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_logbook_item);
            v.setTextViewText(R.id.widget_lb_item_time, r.time);
            v.setTextViewText(R.id.widget_lb_item_text, r.text);
            v.setTextViewText(R.id.widget_lb_item_media, r.media);
            // Without a thumbnail the image view is set GONE, so the text takes its space instead
            // of leaving an empty slot.
            if (r.thumbnail != null) {
                v.setImageViewBitmap(R.id.widget_lb_item_thumb, r.thumbnail);
                v.setViewVisibility(R.id.widget_lb_item_thumb, View.VISIBLE);
            } else {
                v.setViewVisibility(R.id.widget_lb_item_thumb, View.GONE);
            }

            Intent fill = new Intent();
            // The fill-in intent carries only a data URI pointing at this entry's page. It is
            // attached to all four views so that a tap anywhere on the row opens the entry.
            fill.setData(Uri.parse(WidgetHelper.baseUrl() + "/pages/livre_de_bord.php?entry_id=" + r.entryId));
            v.setOnClickFillInIntent(R.id.widget_lb_item_time, fill);
            v.setOnClickFillInIntent(R.id.widget_lb_item_text, fill);
            v.setOnClickFillInIntent(R.id.widget_lb_item_thumb, fill);
            v.setOnClickFillInIntent(R.id.widget_lb_item_media, fill);
            return v;
        }

        private Row buildRow(JSONObject e) {
            Row r = new Row();
            // A missing id becomes 0, which still produces a link with entry_id=0.
            r.entryId = e.optInt("id", 0);
            r.time = formatTime(e.optString("entry_date", ""));

            String text = "";
            // Text priority is the auto_summary title first, then the content of the first
            // non-empty text item, then a placeholder only when the entry has neither text nor
            // media.
            JSONObject auto = e.optJSONObject("auto_summary");
            if (auto != null) text = auto.optString("title", "");

            int photos = 0, audios = 0, videos = 0;
            String photoUrl = null; // 1re photo de l'entrée (ordre API) = vignette de l'item
            JSONArray items = e.optJSONArray("items");
            if (items != null) {
                // A single pass counts media by type and picks both the text and the thumbnail
                // source; item types other than text, photo, audio and video are ignored.
                for (int k = 0; k < items.length(); k++) {
                    JSONObject it = items.optJSONObject(k);
                    if (it == null) continue;
                    String t = it.optString("item_type", "");
                    if (text.isEmpty() && "text".equals(t)) {
                        String c = it.optString("content", "");
                        if (!c.isEmpty()) text = c;
                    }
                    if ("photo".equals(t)) {
                        photos++;
                        // Only the first photo with a non-empty media_path is kept, so a photo
                        // without a path is counted but never used as the thumbnail.
                        if (photoUrl == null) {
                            String mp = it.optString("media_path", "");
                            if (!mp.isEmpty()) photoUrl = mp;
                        }
                    }
                    else if ("audio".equals(t)) audios++;
                    else if ("video".equals(t)) videos++;
                }
            }
            if (text.isEmpty() && (photos + audios + videos) == 0) text = "(entrée vide)";
            // Text longer than 140 characters is cut to its first 137 characters plus an ellipsis,
            // 138 in all: a 200-character text shows characters 0 to 136 followed by "…".
            if (text.length() > 140) text = text.substring(0, 137) + "…";
            r.text = text;

            StringBuilder media = new StringBuilder();
            if (photos > 0) media.append("📷 ").append(photos);
            // The two-space separator is added only when an earlier group exists, so 0 photos and
            // 1 audio gives "🎤 1" with no leading gap.
            if (audios > 0) { if (media.length() > 0) media.append("  "); media.append("🎤 ").append(audios); }
            if (videos > 0) { if (media.length() > 0) media.append("  "); media.append("🎬 ").append(videos); }
            r.media = media.toString();
            // The download runs synchronously inside the refresh, once per entry that has a photo,
            // so up to 30 downloads can lengthen a single refresh.
            if (photoUrl != null) r.thumbnail = loadThumb(photoUrl);
            return r;
        }

        /** Télécharge la photo (cookies de WidgetHelper vers le serveur de l'app seul) et la réduit ; null si échec → texte seul. */
        private Bitmap loadThumb(String urlOrPath) {
            try {
                // An absolute http(s) URL is kept; a relative path is appended to WidgetHelper.baseUrl() with a
                // slash added if missing: "img/a.jpg" becomes WidgetHelper.baseUrl() + "/img/a.jpg".
                String url = urlOrPath.startsWith("http")
                        ? urlOrPath : WidgetHelper.baseUrl() + (urlOrPath.startsWith("/") ? "" : "/") + urlOrPath;
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // These timeouts (5 s to connect, 8 s to read) bound how long one thumbnail can
                // stall the refresh.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(8000);
                // La session ne part que vers le serveur de l'app (même schéma, hôte et port).
                if (url.startsWith(WidgetHelper.baseUrl() + "/"))
                    conn.setRequestProperty("Cookie", WidgetHelper.getCookies(ctx));
                conn.connect();
                InputStream is = conn.getInputStream();
                Bitmap full = BitmapFactory.decodeStream(is);
                is.close();
                conn.disconnect();
                // decodeStream returns null for data it cannot decode, such as a non-image
                // response, and that case means no thumbnail.
                if (full == null) return null;
                // Réduction à ~THUMB_PX (la RemoteView n'a pas besoin de plus).
                int w = full.getWidth(), h = full.getHeight();
                // ratio is how many times the larger side exceeds THUMB_PX. A 1600×1200 photo
                // gives max(10, 7.5) = 10 and becomes 160×120, while an image already within
                // 160×160 is returned unscaled.
                float ratio = Math.max(w / (float) THUMB_PX, h / (float) THUMB_PX);
                if (ratio <= 1f) return full;
                Bitmap scaled = Bitmap.createScaledBitmap(full,
                        Math.max(1, Math.round(w / ratio)), Math.max(1, Math.round(h / ratio)), true);
                // createScaledBitmap can return its source unchanged, so the full-size bitmap is
                // recycled only when a new one was created.
                if (scaled != full) full.recycle();
                return scaled;
            } catch (Exception ex) {
                Log.w(TAG, "loadThumb failed: " + ex.getMessage());
                return null;
            }
        }

        private String formatTime(String iso) {
            // Null input or input shorter than 10 characters shows a dash.
            if (iso == null || iso.length() < 10) return "—";
            // With 16 or more characters, characters 11 to 15 are returned, which is the HH:MM
            // part of a "YYYY-MM-DD HH:MM…" timestamp.
            if (iso.length() >= 16) return iso.substring(11, 16);
            // With 10 to 15 characters, the date part is split on '-' and shown as day/month, so
            // "YYYY-MM-DD" becomes "DD/MM". With fewer than three pieces, the raw first 10
            // characters are shown instead.
            try {
                String[] p = iso.substring(0, 10).split("-");
                return p[2] + "/" + p[1];
            } catch (Exception e) { return iso.substring(0, 10); }
        }
    }
}
