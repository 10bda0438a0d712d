/*
 * Shows a full-screen incoming-call screen that can appear over the lock screen and turn the
 * display on, with the caller's name, an optional photo and two buttons. An intent whose "action"
 * extra is "refuse" never shows the screen: it refuses through CallRingerService and closes at
 * once. Otherwise the activity stores itself in a static slot so that the static dismiss() can
 * close it from elsewhere, and onDestroy clears that slot. Refuse and accept both go through
 * CallRingerService first; accept then opens MainActivity on a chat URL built from the caller id.
 */
package fr.telrerex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;

public class IncomingCallActivity extends Activity {

    /**
     * Holds the screen currently shown, or null; it is set only after the refuse shortcut is
     * passed, so a refuse-only launch is never registered.
     */
    private static IncomingCallActivity sInstance;

    /**
     * Closes the registered screen if there is one and clears the slot; calling it when nothing is
     * shown does nothing.
     */
    public static void dismiss() {
        if (sInstance != null) {
            try { sInstance.finish(); } catch (Exception ignored) {}
            sInstance = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String action = getIntent().getStringExtra("action");
        if ("refuse".equals(action)) {
            CallRingerService.refuse(this);
            finish();
            return;
        }

        // Registered before the window setup so that dismiss() can reach this screen while it is
        // being built.
        sInstance = this;

        // The two method calls exist only from API 27; the window flags below are added on every
        // version.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        String callerName = getIntent().getStringExtra("caller_name");
        String callerPhoto = getIntent().getStringExtra("caller_photo");
        String callerId = getIntent().getStringExtra("caller_id");

        // Fills the name when the caller_name extra is missing or empty, so the name line is never
        // blank.
        if (callerName == null || callerName.isEmpty()) callerName = "Appel entrant";

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(0xFF0C2D48);
        root.setPadding(dp(32), dp(80), dp(32), dp(60));

        // Label
        TextView labelView = new TextView(this);
        labelView.setText("Appel entrant");
        labelView.setTextColor(0x99FFFFFF);
        labelView.setTextSize(16);
        labelView.setGravity(Gravity.CENTER);
        root.addView(labelView);

        // Avatar
        ImageView avatarView = new ImageView(this);
        int avatarSize = dp(120);
        LinearLayout.LayoutParams avP = new LinearLayout.LayoutParams(avatarSize, avatarSize);
        avP.setMargins(0, dp(32), 0, dp(24));
        avP.gravity = Gravity.CENTER;
        avatarView.setLayoutParams(avP);
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarView.setClipToOutline(true);
        avatarView.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override public void getOutline(View v, android.graphics.Outline o) {
                o.setOval(0, 0, v.getWidth(), v.getHeight());
            }
        });
        // The flat colour stays visible when no photo URL is given, while the photo loads, or when
        // the download fails.
        avatarView.setBackgroundColor(0xFF1E4060); // fallback
        if (callerPhoto != null && !callerPhoto.isEmpty()) {
            // The download runs on a plain background thread, and the bitmap is handed to the view
            // through runOnUiThread because views may only be changed on the UI thread.
            new Thread(() -> {
                final Bitmap bmp = fetchBitmap(callerPhoto);
                if (bmp != null) runOnUiThread(() -> avatarView.setImageBitmap(bmp));
            }).start();
        }
        root.addView(avatarView);

        // Name
        TextView nameView = new TextView(this);
        nameView.setText(callerName);
        nameView.setTextColor(0xFFFFFFFF);
        nameView.setTextSize(28);
        nameView.setTypeface(null, android.graphics.Typeface.BOLD);
        nameView.setGravity(Gravity.CENTER);
        root.addView(nameView);

        View spacer = new View(this);
        // Zero height with weight 1 makes this view take all leftover height, which pushes the
        // button row to the bottom of the screen.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 1f));
        root.addView(spacer);

        // Buttons
        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);

        View refuseBtn = makeCircleButton(0xFFEF4444, "✕", "Refuser");
        // Refusing hands off to CallRingerService before the screen closes.
        refuseBtn.setOnClickListener(v -> { CallRingerService.refuse(this); finish(); });

        View acceptBtn = makeCircleButton(0xFF22C55E, "📞", "Décrocher");
        acceptBtn.setOnClickListener(v -> {
            CallRingerService.accept(this);

            // Déverrouiller l'écran avant de lancer l'app
            android.app.KeyguardManager km = (android.app.KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            // requestDismissKeyguard exists only from API 26 and is asked for only while the
            // keyguard is locked.
            if (km != null && km.isKeyguardLocked() && Build.VERSION.SDK_INT >= 26) {
                km.requestDismissKeyguard(this, null);
            }

            Intent launch = new Intent(this, MainActivity.class);
            // A missing or empty caller id falls back to "1" in open_chat. The URL reaches
            // MainActivity as the launch_url extra.
            String url = WidgetHelper.baseUrl() + "/index.php?open_chat="
                + (callerId != null && !callerId.isEmpty() ? callerId : "1") + "&call_accept=1";
            launch.putExtra("launch_url", url);
            // NEW_TASK lets the launch start from this screen's task, and CLEAR_TOP brings an
            // existing MainActivity forward with the activities above it cleared.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(launch);
            finish();
        });

        buttons.addView(refuseBtn);
        // spacer entre les deux boutons
        View gap = new View(this);
        // A 60dp wide, 1px high empty view keeps the two buttons apart.
        gap.setLayoutParams(new LinearLayout.LayoutParams(dp(60), 1));
        buttons.addView(gap);
        buttons.addView(acceptBtn);
        root.addView(buttons);

        setContentView(root);
    }

    @Override
    protected void onDestroy() {
        // Only the registered screen clears the slot, so an older instance being destroyed late
        // cannot wipe a newer one.
        if (sInstance == this) sInstance = null;
        super.onDestroy();
    }

    /**
     * Builds a clickable vertical wrapper holding a 72dp coloured circle with the icon text and a
     * small label below it; the caller sets the listener on the returned wrapper, so a tap on
     * either part counts.
     */
    private View makeCircleButton(int color, String icon, String label) {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setGravity(Gravity.CENTER);
        wrap.setClickable(true);
        wrap.setFocusable(true);

        TextView iconView = new TextView(this);
        iconView.setText(icon);
        iconView.setTextSize(28);
        iconView.setGravity(Gravity.CENTER);
        iconView.setTextColor(0xFFFFFFFF);
        int sz = dp(72);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(sz, sz);
        ip.gravity = Gravity.CENTER;
        iconView.setLayoutParams(ip);
        android.graphics.drawable.GradientDrawable circle = new android.graphics.drawable.GradientDrawable();
        circle.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        circle.setColor(color);
        iconView.setBackground(circle);

        TextView labelView = new TextView(this);
        labelView.setText(label);
        labelView.setTextColor(0x99FFFFFF);
        labelView.setTextSize(13);
        labelView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(8), 0, 0);
        labelView.setLayoutParams(lp);

        wrap.addView(iconView);
        wrap.addView(labelView);
        return wrap;
    }

    /**
     * Runs on a background thread with 3-second connect and read timeouts; any exception returns
     * null, and decodeStream also returns null for data it cannot decode. The connection is closed
     * in the finally block whether or not decoding succeeds.
     */
    private Bitmap fetchBitmap(String imageUrl) {
        try {
            java.net.URL url = new java.net.URL(imageUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setDoInput(true);
            conn.connect();
            try (java.io.InputStream input = conn.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally { conn.disconnect(); }
        } catch (Exception e) { return null; }
    }

    /**
     * Turns dp into pixels by multiplying with the screen density and cutting off the fraction; at
     * density 2.75, dp(120) gives 330 and dp(8) gives 22.
     */
    private int dp(int v) {
        return (int)(v * getResources().getDisplayMetrics().density);
    }
}
