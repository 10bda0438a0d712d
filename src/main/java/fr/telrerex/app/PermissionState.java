package fr.telrerex.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

import org.json.JSONObject;

/**
 * Collecte l'état réel des permissions et réglages Android de l'App.
 * Chaque vérification rend une valeur par défaut en cas d'erreur.
 */
final class PermissionState {

  static final String LOC_NONE = "none";
  static final String LOC_USE = "when_in_use";
  static final String LOC_ALWAYS = "always";

  private static final String TAG = "PermState";

  private PermissionState() {}

  /** Snapshot complet de l'état des permissions. */
  static JSONObject collect(Context ctx) {
    JSONObject o = new JSONObject();
    // All puts share one try. If one throws, the keys after it are missing, and readers fall back
    // to their opt defaults.
    try {
      o.put("location", location(ctx));                 // none | when_in_use | always
      o.put("location_services", locationServicesOn(ctx));
      o.put("notifications", notificationsEnabled(ctx));
      o.put("channels_blocked", blockedChannels(ctx));
      o.put("battery_exempt", batteryExempt(ctx));
      o.put("fullscreen", fullScreenIntent(ctx));
      o.put("overlay", overlay(ctx));
      o.put("activity_reco", activityRecognition(ctx));
      o.put("autorevoke_exempt", autoRevokeExempt(ctx));
      o.put("mic", granted(ctx, Manifest.permission.RECORD_AUDIO));
      o.put("camera", granted(ctx, Manifest.permission.CAMERA));
      o.put("install_unknown", canInstallUnknown(ctx));
    } catch (Throwable t) {
      Log.e(TAG, "collect: " + t.getMessage());
    }
    return o;
  }

  /** Signature à ordre fixe des valeurs, pour détecter un changement de permission. */
  static String signature(Context ctx) {
    JSONObject o = collect(ctx);
    // Missing keys read as "", false or 0, so a failed collect still gives a stable string, e.g.
    // "when_in_use|true|true|0|false|true|false|true|true|false|false|false". Reordering the
    // fields changes every signature and would look like a permission change.
    return o.optString("location") + "|" + o.optBoolean("location_services")
        + "|" + o.optBoolean("notifications") + "|" + o.optInt("channels_blocked")
        + "|" + o.optBoolean("battery_exempt")
        + "|" + o.optBoolean("fullscreen") + "|" + o.optBoolean("overlay")
        + "|" + o.optBoolean("activity_reco") + "|" + o.optBoolean("autorevoke_exempt")
        + "|" + o.optBoolean("mic") + "|" + o.optBoolean("camera")
        + "|" + o.optBoolean("install_unknown");
  }

  /** Paramètres perm_* form-encodés, chacun précédé de '&', à ajouter à un corps
   *  x-www-form. Booléens en 1/0. */
  static String toFormBody(Context ctx) {
    JSONObject o = collect(ctx);
    // The leading '&' means this is appended after at least one existing parameter. Only location
    // goes through Uri.encode; every other value is digits.
    return "&perm_location=" + Uri.encode(o.optString("location", LOC_NONE))
        + "&perm_location_services=" + b(o.optBoolean("location_services"))
        + "&perm_notifications=" + b(o.optBoolean("notifications"))
        + "&perm_channels_blocked=" + o.optInt("channels_blocked")
        + "&perm_battery_exempt=" + b(o.optBoolean("battery_exempt"))
        + "&perm_fullscreen=" + b(o.optBoolean("fullscreen"))
        + "&perm_overlay=" + b(o.optBoolean("overlay"))
        + "&perm_activity_reco=" + b(o.optBoolean("activity_reco"))
        + "&perm_autorevoke_exempt=" + b(o.optBoolean("autorevoke_exempt"))
        + "&perm_mic=" + b(o.optBoolean("mic"))
        + "&perm_camera=" + b(o.optBoolean("camera"))
        + "&perm_install_unknown=" + b(o.optBoolean("install_unknown"));
  }

  /** Rapport d'appareil : quand la signature des permissions ou le jeton push
   *  a changé depuis le dernier rapport accepté, POST au serveur avec la session. */
  static void envoyerSiChange(Context ctx) {
    final android.content.SharedPreferences p =
        ctx.getSharedPreferences("marina_prefs", Context.MODE_PRIVATE);
    final String sig = signature(ctx);
    final String token = p.getString("push_token", "");
    if (sig.equals(p.getString("perm_signature", null))
        && token.equals(p.getString("perm_push_token", ""))) return;
    final String body = "platform=android&push_token=" + Uri.encode(token) + toFormBody(ctx);
    if (WidgetHelper.getCookies(ctx).isEmpty()) return;
    new Thread(() -> {
      int code = WidgetHelper.apiPost(ctx, "/api/marina/device_report.php", body);
      // La signature n'est retenue qu'une fois acceptée par le serveur.
      if (code == 200) p.edit().putString("perm_signature", sig).putString("perm_push_token", token).apply();
      Log.d(TAG, "rapport d'appareil -> " + code);
    }).start();
  }

  private static String b(boolean v) {
    return v ? "1" : "0";
  }

  static boolean granted(Context ctx, String perm) {
    try {
      return ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED;
    } catch (Throwable t) {
      // Any failure counts as not granted.
      return false;
    }
  }

  /** Localisation autorisée. "always" = arrière-plan accordé (Android 10+), ou
   *  toute localisation accordée avant Android 10. */
  static String location(Context ctx) {
    boolean fine = granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION);
    boolean coarse = granted(ctx, Manifest.permission.ACCESS_COARSE_LOCATION);
    if (!fine && !coarse) return LOC_NONE;
    // Before Android 10 there is no separate background permission, so any foreground grant counts
    // as always.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return LOC_ALWAYS;
    // Fine or coarse alone is enough for when_in_use.
    return granted(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ? LOC_ALWAYS : LOC_USE;
  }

  /** Services de localisation activés au niveau appareil. Distinct de la
   *  permission : l'App peut avoir la permission alors que la localisation est coupée. */
  static boolean locationServicesOn(Context ctx) {
    try {
      LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
      if (lm == null) return false;
      // isLocationEnabled (API 28+). En dessous : un des fournisseurs.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return lm.isLocationEnabled();
      return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
          || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    } catch (Throwable t) {
      return false;
    }
  }

  /** Notifications globalement autorisées pour l'App. */
  static boolean notificationsEnabled(Context ctx) {
    try {
      return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
    } catch (Throwable t) {
      return false;
    }
  }

  /** Nombre de canaux de notification bloqués (IMPORTANCE_NONE, API 26+). */
  static int blockedChannels(Context ctx) {
    // Notification channels exist only from API 26; below it nothing can be blocked.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return 0;
    try {
      NotificationManager nm = ctx.getSystemService(NotificationManager.class);
      if (nm == null) return 0;
      List<NotificationChannel> chans = nm.getNotificationChannels();
      if (chans == null) return 0;
      int n = 0;
      for (NotificationChannel c : chans) {
        // Only this App's channels are counted, and null entries are skipped.
        if (c != null && c.getImportance() == NotificationManager.IMPORTANCE_NONE) n++;
      }
      return n;
    } catch (Throwable t) {
      return 0;
    }
  }

  /** App exemptée des optimisations de batterie (doze). */
  static boolean batteryExempt(Context ctx) {
    try {
      PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
      // A null PowerManager counts as not exempt.
      return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    } catch (Throwable t) {
      return false;
    }
  }

  /** Notifications plein écran autorisées (API 34+). Optimiste avant 34. */
  static boolean fullScreenIntent(Context ctx) {
    // 34 is Android 14. Below it canUseFullScreenIntent is not available, so true is assumed.
    if (Build.VERSION.SDK_INT < 34) return true;
    try {
      NotificationManager nm = ctx.getSystemService(NotificationManager.class);
      return nm != null && nm.canUseFullScreenIntent();
    } catch (Throwable t) {
      // An error is treated optimistically here, unlike most checks in this class.
      return true;
    }
  }

  /** Superposition (overlay) accordée. */
  static boolean overlay(Context ctx) {
    try {
      return Settings.canDrawOverlays(ctx);
    } catch (Throwable t) {
      return false;
    }
  }

  /** Reconnaissance d'activité physique. */
  static boolean activityRecognition(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true; // runtime dès 29
    return granted(ctx, Manifest.permission.ACTIVITY_RECOGNITION);
  }

  /** Vrai si le système ne retirera pas les permissions de l'App inutilisée. */
  static boolean autoRevokeExempt(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return true; // pas de reprise avant 30
    try {
      return ctx.getPackageManager().isAutoRevokeWhitelisted();
    } catch (Throwable t) {
      return true; // erreur ⇒ optimiste
    }
  }

  /** "Installer des applis inconnues" autorisé. Optimiste sous 26 (le réglage
   *  par application n'existe pas). */
  static boolean canInstallUnknown(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
    try {
      return ctx.getPackageManager().canRequestPackageInstalls();
    } catch (Throwable t) {
      // An error gives false, while below API 26 the result is true.
      return false;
    }
  }
}
