package fr.telrerex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import fr.telrerex.marina.R;

import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Veille d'approche du port — service de premier plan qui suit la distance au
 * mouillage par GPS et détecte automatiquement arrivées et départs.
 *
 * <ul>
 *   <li>Ne tourne que si un mouillage est défini.</li>
 *   <li>Cadence variable selon la distance : 10 min loin et immobile, 5 min au large,
 *       1 min, 25 s en approche, 12 s près du mouillage, 3 s près de la porte.</li>
 *   <li>Arrivée : à portée du mouillage et en approche (ou sans tendance connue).</li>
 *   <li>Départ : série de fixes loin du mouillage avec éloignement confirmé, ou
 *       franchissement de la porte vers le large.</li>
 *   <li>Notification permanente silencieuse, désactivable par l'utilisateur.</li>
 * </ul>
 * Les transitions appellent MooringTransitions.onEnter / MooringTransitions.onExit.
 */
public class ApproachWatchService extends Service {
  private static final String TAG = "ApproachWatch";
  private static final String CHANNEL = "marina_approach_watch";
  private static final int FG_NOTIF_ID = 9007;

  static final String KEY_ENABLED = "approach_watch_enabled";
  static final String KEY_GATE_OUT = "gate_dehors";
  static final String KEY_GATE_OUT_TS = "gate_dehors_ts";

  // Seuils d'entrée / sortie autour du mouillage.
  private static final float ENTER_M = 100f;
  private static final float EXIT_M  = 180f;

  // Tendance : on ne parle d'approche / d'éloignement que si la distance a varié
  // d'au moins TREND_EPS_M depuis le fix précédent.
  private static final float TREND_EPS_M = 15f;

  // Visite prouvée : distance minimale atteinte pendant la présence au port ≤ ce seuil.
  private static final float BERTH_PROOF_M = 40f;
  // Anti-rebond : juste après une arrivée, une sortie sans visite prouvée est ignorée.
  private static final long DEPART_DWELL_MS = 60_000L;

  // Série de fixes loin du mouillage nécessaire pour confirmer un départ.
  private static final int     EXIT_STREAK_MIN  = 2;
  private static final long    EXIT_SUSTAIN_MS  = 25_000L;

  // Au-delà de cette distance on est « clairement à la mer ».
  private static final float  WATER_STATE_M    = 500f;
  // Fenêtre de distance cumulée pour confirmer que la sortie a avancé (et non juste dérivé).
  private static final long   EXIT_WINDOW_MS   = 75_000L;    // 75 s
  private static final float  EXIT_WINDOW_EPS_M = 25f;       // delta cumulé ≥ 25 m

  // Proximité de la porte au-delà de laquelle la cadence passe à IV_GATE.
  private static final float GATE_HOT_M = 350f;

  // Tampon court (~2 min) des distances au mouillage, servi par la fenêtre
  // d'éloignement.
  private static final long DIST_HIST_MS = 130_000L;
  private static final class DistSample {
    final long ts; final float dist;
    DistSample(long t, float d) { ts = t; dist = d; }
  }
  private final ArrayDeque<DistSample> distHist = new ArrayDeque<>();

  private void pushDist(long ts, float d) {
    distHist.addLast(new DistSample(ts, d));
    // The history is kept 130 s, longer than the 75 s exit window, so a sample at least 75 s old
    // can still be found. At now = 200 000 ms the cutoff is 70 000 and the window looks for
    // samples at or before 125 000.
    long cutoff = ts - DIST_HIST_MS;
    while (!distHist.isEmpty() && distHist.peekFirst().ts < cutoff) distHist.removeFirst();
  }
  // Distance du sample le plus récent ≤ (now - windowMs), ou -1 si aucun.
  private float distFromWindow(long now, long windowMs) {
    // This relies on distHist being in ascending timestamp order, which pushDist keeps by
    // appending. It returns -1 whenever no sample is at least windowMs old, for example during the
    // first 75 s after the service is created.
    long target = now - windowMs;
    float candidate = -1f;
    for (DistSample s : distHist) {
      if (s.ts > target) break;
      candidate = s.dist;
    }
    return candidate;
  }

  // Cadence de polling par tranche de distance.
  private static final long IV_STILL_FAR = 600_000L; // 10 min immobile au-delà de 2 km
  private static final long IV_FAR = 300_000L;       // 5 min au-delà de 8 km
  private static final long IV_MID = 60_000L;        // 1 min entre 2 et 8 km
  private static final long IV_NEAR = 25_000L;       // 25 s entre 500 m et 2 km
  private static final long IV_BERTH = 12_000L;      // 12 s à moins de 500 m du mouillage
  private static final long IV_GATE = 3_000L;        // 3 s près de la porte

  private FusedLocationProviderClient fused;
  private LocationCallback callback;

  private double mooringLat, mooringLng;
  private boolean inside = false;
  private float prevDist = -1f;             // pour calcul de tendance
  // Distance MINIMUM atteinte pendant la présence courante dans la zone de port.
  private float visitMinDist = Float.MAX_VALUE;
  private long lastEnterTs = 0L;              // pour anti-rebond sortie
  private long currentInterval = -1;
  private int exitStreak = 0;
  private long exitStreakTs = 0L;

  // Porte imaginaire du port
  private double gCenterLat, gCenterLng, gOrient, gOutb;
  // Géométrie de la porte (polyligne de sommets WGS84). Si non fournie, droite de
  // longueur gLen centrée sur la porte selon son orientation.
  private double[] gPtLat, gPtLng;
  private int gLen;
  private boolean gateLoaded = false;
  private double lastFixLat, lastFixLng;
  // Repère « côté large » (sea_lat/sea_lng) ; à défaut, point projeté dans la direction de sortie.
  private double gSeaLat, gSeaLng;
  private boolean gSideKnown = false;
  private int gSideMer = 0, gSidePrev = 0;      // côté large de la porte, côté du fix précédent
  private boolean gDehors = false;
  private boolean haveLastFix = false;
  private long lastExitFireTs = 0L;           // anti-double-comptage entre sources

  // ════════════════════════════════════════════════════════════════════
  @Override public void onCreate() {
    super.onCreate();
    fused = LocationServices.getFusedLocationProviderClient(this);
    createChannel();
    SharedPreferences mp = getSharedPreferences("mooring_prefs", MODE_PRIVATE);
    // État in/out persisté : restauré à chaque création du service.
    inside = mp.getBoolean("in_geofence_zone", false);
    // Restaurer visit_min_dist persisté pour qu'il survive aux kills du service.
    visitMinDist = mp.getFloat("visit_min_dist", Float.MAX_VALUE);
    loadGate();

    // Only the last location of a batched result is evaluated.
    callback = new LocationCallback() {
      @Override public void onLocationResult(LocationResult result) {
        if (result == null) return;
        Location loc = result.getLastLocation();
        if (loc == null) return;
        onFix(loc);
      }
    };
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Garde : le service ne peut pas tourner sans mouillage.
    SharedPreferences mp = getSharedPreferences("mooring_prefs", MODE_PRIVATE);
    // Relu à chaque démarrage : un nouveau mouillage posé pendant la veille est pris en compte.
    // A missing key gives bits 0L, which is 0.0. A mooring at 0,0 is treated as "no mooring" in
    // onStartCommand and onFix.
    mooringLat = Double.longBitsToDouble(mp.getLong("mooring_lat_bits", 0L));
    mooringLng = Double.longBitsToDouble(mp.getLong("mooring_lng_bits", 0L));
    boolean mooringSet = mp.getBoolean("mooring_set", false);
    if (!mooringSet || (mooringLat == 0 && mooringLng == 0)) {
      stopSelf();
      return START_NOT_STICKY;
    }
    startForegroundCompat();
    WifiPresence.refreshCache(this);
    // The service starts at the 1 min cadence. The first fix then picks the real cadence from its
    // distance.
    requestUpdates(IV_MID);
    return START_STICKY;
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  // ════════════════════════════════════════════════════════════════════
  // Réception d'un nouveau fix GPS — cœur du moteur
  // ════════════════════════════════════════════════════════════════════
  private void onFix(Location loc) {
    if (mooringLat == 0 && mooringLng == 0) return;
    if (!gateLoaded) loadGate();   // recharge si la porte a été déposée après le 1er fix
    float[] res = new float[1];
    Location.distanceBetween(mooringLat, mooringLng, loc.getLatitude(), loc.getLongitude(), res);
    float dist = res[0];
    long now = System.currentTimeMillis();
    pushDist(now, dist);                  // historique distance pour la fenêtre d'éloignement

    // Tendance vs fix précédent, avec tolérance TREND_EPS_M pour absorber le bruit GPS
    // à l'arrêt : en dessous, ni approche ni éloignement.
    boolean haveTrend = prevDist >= 0;
    // For example, with prevDist 130 m, a fix at 116 m is neither approaching nor departing. It
    // must be below 115 m to count as approaching.
    boolean approaching = haveTrend && dist < prevDist - TREND_EPS_M;
    boolean departing   = haveTrend && dist > prevDist + TREND_EPS_M;

    // ────────────────────────────────────────────────────────────
    // A) TRANSITION IN/OUT au franchissement du seuil
    //    Sur désaccord entre `inside` et la distance : auto-heal silencieux.
    // ────────────────────────────────────────────────────────────
    if (!inside) {
      // Transition →IN : à portée ET en approche, ou à portée sans fix préalable.
      if (dist <= ENTER_M && (approaching || !haveTrend)) {
        setInside(true);
        Log.d(TAG, "ARRIVÉE (dist=" + Math.round(dist) + "m, approche)");
        // The dwell timer and far_max_since_in are reset only when onEnter returns true. Otherwise
        // lastEnterTs keeps its earlier value.
        if (MooringTransitions.onEnter(this)) {
          armDwell();
          resetFarSinceIn();
        }
        logTransition("enter", dist);
      } else if (dist <= ENTER_M && !departing) {
        // Auto-heal : à portée sans éloignement → déjà au port, inside=true silencieux.
        setInside(true);
        Log.d(TAG, "auto-heal: déjà au port (dist=" + Math.round(dist) + "m) → inside=true silencieux");
        logTransition("enter_heal", dist);
      }
    } else {
      // Between 100 m and 180 m nothing changes state. This hysteresis keeps one noisy fix from
      // flipping inside.
      if (dist >= EXIT_M && approaching) {
        // Auto-heal : loin mais en approche → inside=false silencieux, pas un départ.
        exitStreak = 0;
        setInside(false);
        Log.d(TAG, "auto-heal: loin mais en approche (dist=" + Math.round(dist)
            + "m) → inside=false silencieux");
        logTransition("exit_heal", dist);
      } else if (dist >= EXIT_M) {
        // Départ par la distance seule :
        //   série ≥ EXIT_STREAK_MIN fixes ≥ EXIT_M tenue ≥ EXIT_SUSTAIN_MS
        //   + éloignement cumulé sur la fenêtre OU dist ≥ WATER_STATE_M.
        long sinceEnter = lastEnterTs > 0 ? now - lastEnterTs : Long.MAX_VALUE;
        boolean visiteProuvee = visitMinDist <= BERTH_PROOF_M;
        // Within 60 s of an arrival, a far fix is ignored unless the visit came within 40 m. The
        // exit series restarts from zero.
        if (sinceEnter < DEPART_DWELL_MS && !visiteProuvee) {
          logTransition("visite_min", visitMinDist == Float.MAX_VALUE ? -1f : visitMinDist);
          Log.d(TAG, "EXIT ignoré (anti-rebond " + (sinceEnter / 1000) + "s après arrivée, dist="
              + Math.round(dist) + "m, mini visite=" + Math.round(visitMinDist) + "m)");
          exitStreak = 0;
          logTransition("exit_skip", dist);
        } else {
          // The series clock starts at its first far fix. With fixes 12 s apart, held reaches 25 s
          // only at the fourth fix (36 s), so at least that many fixes are needed.
          if (exitStreak == 0) exitStreakTs = now;
          exitStreak++;
          long held = now - exitStreakTs;
          // Preuve d'avancée : dist actuelle vs dist d'il y a ~75 s dans l'historique.
          float distAgo = distFromWindow(now, EXIT_WINDOW_MS);
          // For example, 230 m now against 200 m at least 75 s ago gives +30 m, which meets the 25
          // m threshold.
          boolean movedOut = distAgo >= 0
              && (dist - distAgo) >= EXIT_WINDOW_EPS_M;
          boolean farSustained = exitStreak >= EXIT_STREAK_MIN
              && held >= EXIT_SUSTAIN_MS;
          boolean clearlyAtSea =
              dist >= WATER_STATE_M;

          if (farSustained && (movedOut || clearlyAtSea)) {
            String cause = movedOut
                ? "éloignement cumulé +" + Math.round(dist - distAgo) + "m/" + (EXIT_WINDOW_MS / 1000) + "s"
                : "état au large ≥" + Math.round(WATER_STATE_M) + "m";
            Log.d(TAG, "DÉPART (dist=" + Math.round(dist) + "m, " + cause
                + ", série " + exitStreak + " fixes / " + (held / 1000) + "s)");
            // If fireExit drops this as a duplicate within its 120 s cooldown, inside stays true
            // and the next far fix starts a new series.
            exitStreak = 0;
            logTransition("visite_min", visitMinDist == Float.MAX_VALUE ? -1f : visitMinDist);
            fireExit("exit", dist);
          } else {
            Log.d(TAG, "éloignement en cours (série " + exitStreak + " fixes, "
                + (held / 1000) + "s, dist=" + Math.round(dist) + "m"
                + ", fenêtre " + (distAgo >= 0 ? "+" + Math.round(dist - distAgo) + "m" : "insuffisante")
                + ") → pas encore un départ");
            logTransition("exit_pending", dist);
          }
        }
      } else {
        // Retour sous EXIT_M → reset de la série de validation.
        exitStreak = 0;
      }
    }

    // ────────────────────────────────────────────────────────────
    // B) ACCUMULATEURS de distance
    // ────────────────────────────────────────────────────────────
    if (!inside) {
      // This runs after the transition, so a fix that just fired an exit is compared with the
      // away_max_dist that fireExit seeded with the same distance.
      trackAwayMax(dist);
    } else {
      trackVisitMin(dist);
    }
    // This must come before prevDist is overwritten, because it needs the previous fix.
    trackFarSinceIn(dist, prevDist);
    prevDist = dist;

    // ────────────────────────────────────────────────────────────
    // C) Croisement de la porte
    // ────────────────────────────────────────────────────────────
    checkGateCrossing(loc, dist);

    // ────────────────────────────────────────────────────────────
    // D) Cadence polling — tranche de distance + immobilité
    // ────────────────────────────────────────────────────────────
    long want = intervalForDistance(dist);
    boolean still = ActivityRecognitionReceiver.isStill(this);
    // Stillness lengthens the interval only beyond 2 km. The gate check below can still shorten
    // it.
    if (still && dist > 2_000) want = IV_STILL_FAR;
    // Près de la porte → polling rapide pour détecter le franchissement.
    if (gateLoaded) {
      float[] gd = new float[1];
      Location.distanceBetween(gCenterLat, gCenterLng, loc.getLatitude(), loc.getLongitude(), gd);
      if (gd[0] < GATE_HOT_M) want = Math.min(want, IV_GATE);
    }
    // Updates are re-registered only when the interval changes.
    if (want != currentInterval) requestUpdates(want);
  }

  // ════════════════════════════════════════════════════════════════════
  // Helpers state machine
  // ════════════════════════════════════════════════════════════════════
  private void setInside(boolean v) {
    // Entering starts a new visit, so the minimum is cleared in memory and in prefs. Leaving keeps
    // it for the visite_min log.
    inside = v;
    SharedPreferences prefs = getSharedPreferences("mooring_prefs", MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit()
        .putBoolean("in_geofence_zone", v);
    // Reset visit_min_dist à l'entrée (= nouvelle visite).
    if (v) {
      visitMinDist = Float.MAX_VALUE;
      editor.remove("visit_min_dist");
    }
    editor.apply();
  }
  private void armDwell() {
    lastEnterTs = System.currentTimeMillis();
  }

  // Distance max atteinte depuis la dernière arrivée (effacée par resetFarSinceIn).
  private static final String KEY_FAR_MAX_SINCE_IN = "far_max_since_in";
  static final float REAL_ABSENCE_M = 1000f;
  private void trackFarSinceIn(float dist, float prev) {
    // Ne mémorise que si le fix courant et le précédent sont tous deux à ≥ 1 km.
    if (dist < REAL_ABSENCE_M || prev < REAL_ABSENCE_M) return;

    SharedPreferences prefs = getSharedPreferences("mooring_prefs", MODE_PRIVATE);
    float cur = prefs.getFloat(KEY_FAR_MAX_SINCE_IN, 0f);
    // Writes only when the distance beats the stored maximum by more than 50 m, which limits prefs
    // writes.
    if (dist > cur + 50f) prefs.edit().putFloat(KEY_FAR_MAX_SINCE_IN, dist).apply();
  }
  private void resetFarSinceIn() {
    getSharedPreferences("mooring_prefs", MODE_PRIVATE).edit()
        .remove(KEY_FAR_MAX_SINCE_IN).apply();
  }

  private void trackVisitMin(float dist) {
    // Distance MINIMUM atteinte pendant la présence au port. Quand ≤ BERTH_PROOF_M,
    // la visite est prouvée et lève l'anti-rebond de sortie.
    if (dist >= visitMinDist - 5f) return;  // pas une nouvelle min notable
    visitMinDist = dist;
    // Persisté pour survivre aux kills du Service.
    getSharedPreferences("mooring_prefs", MODE_PRIVATE).edit()
        .putFloat("visit_min_dist", visitMinDist).apply();
  }

  /** Enregistre une transition du moteur (type + distance arrondie) via {@link Diag}. */
  private void logTransition(String dir, float dist) {
    Diag.log(this, dir, Math.round(dist));
  }

  /**
   * Déclenche un départ. Cooldown global de 120 s entre deux déclenchements, toutes
   * sources confondues, pour éviter le double comptage.
   *
   * Effets :
   *   1. setInside(false)
   *   2. persist away_max_dist initial, last_exit_ts
   *   3. MooringTransitions.onExit
   */
  private void fireExit(String source, float dist) {
    long now = System.currentTimeMillis();
    // lastExitFireTs lives only in memory: 0 after creation, so the first exit always passes.
    if (now - lastExitFireTs < 120_000L) {
      logTransition(source + "_dup", dist);
      return;
    }
    lastExitFireTs = now;
    setInside(false);
    // away_max_dist restarts from the exit distance, and trackAwayMax raises it from there.
    getSharedPreferences("mooring_prefs", MODE_PRIVATE).edit()
        .putLong("last_exit_ts", now)
        .putFloat("away_max_dist", dist)
        .apply();
    MooringTransitions.onExit(this);
    logTransition(source, dist);
  }

  private void trackAwayMax(float dist) {
    SharedPreferences prefs = getSharedPreferences("mooring_prefs", MODE_PRIVATE);
    float max = prefs.getFloat("away_max_dist", 0f);
    // The 25 m margin limits writes from GPS jitter.
    if (dist > max + 25f) {
      prefs.edit().putFloat("away_max_dist", dist).apply();
    }
  }

  // ════════════════════════════════════════════════════════════════════
  // Croisement de la porte
  // ════════════════════════════════════════════════════════════════════
  private void checkGateCrossing(Location loc, float dist) {
    if (gateLoaded && gSideKnown) {
      int cote = cotePolyligne(loc.getLatitude(), loc.getLongitude());
      // A point exactly on the line (side 0) leaves both the state and gSidePrev unchanged.
      if (cote != 0) {
        // État dedans/dehors absolu : dehors ssi du côté large de la porte.
        boolean auLarge = (cote == gSideMer);
        if (auLarge != gDehors) {
          gDehors = auLarge;
          getSharedPreferences("mooring_prefs", MODE_PRIVATE).edit()
              .putBoolean(KEY_GATE_OUT, auLarge)
              .putLong(KEY_GATE_OUT_TS, System.currentTimeMillis()).apply();
        }
        // Changement de côté vers le large → départ immédiat, sauf si, hors du cercle,
        // le départ de la dernière sortie a déjà été suggéré (il est déjà compté).
        if (gSidePrev != 0 && cote != gSidePrev && auLarge && (inside || !departSuggere())) {
          Log.d(TAG, "GATE OUT — passage du côté large (départ en mer certain)");
          exitStreak = 0;
          fireExit("gate_out", dist);
        }
        gSidePrev = cote;
      }
    }
    lastFixLat = loc.getLatitude(); lastFixLng = loc.getLongitude(); haveLastFix = true;
  }

  // « ⛵ Départ en mer ? » montré depuis la dernière sortie.
  private boolean departSuggere() {
    SharedPreferences prefs = getSharedPreferences("mooring_prefs", MODE_PRIVATE);
    long sortie = prefs.getLong("last_exit_ts", 0);
    return sortie > 0 && prefs.getLong("suggest_trace_start_ts", 0) >= sortie;
  }

  // --- helpers (repère local + géométrie 2D) ----------------------------------

  private double[] toLocal(double lat, double lng) {
    // Local metres around the gate centre: longitude is scaled by the cosine of the centre
    // latitude, with Earth radius 6 371 km.
    double x = Math.toRadians(lng - gCenterLng) * Math.cos(Math.toRadians(gCenterLat)) * 6371000.0;
    double y = Math.toRadians(lat - gCenterLat) * 6371000.0;
    return new double[]{x, y};
  }

  private static boolean segIntersect(double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy) {
    double d1 = cross(cx, cy, dx, dy, ax, ay), d2 = cross(cx, cy, dx, dy, bx, by);
    double d3 = cross(ax, ay, bx, by, cx, cy), d4 = cross(ax, ay, bx, by, dx, dy);
    // The inequalities are strict, so touching or collinear segments do not count as intersecting.
    return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0));
  }
  private static double cross(double ox, double oy, double px, double py, double qx, double qy) {
    // Positive when q lies counter-clockwise of o→p, with x east and y north.
    return (px - ox) * (qy - oy) - (py - oy) * (qx - ox);
  }

  private void loadGate() {
    try {
      String s = getSharedPreferences("offline_cache", MODE_PRIVATE).getString("port_gate", "");
      // With no cached gate, gateLoaded stays false and onFix retries loadGate on every fix.
      if (s == null || s.isEmpty()) return;
      JSONObject j = new JSONObject(s);
      JSONObject g = j.optJSONObject("gate");
      if (g == null) return;
      // A missing required field throws and is caught below. Fields already read keep their new
      // values, and gateLoaded keeps its previous one.
      gCenterLat = g.getDouble("center_lat");
      gCenterLng = g.getDouble("center_lng");
      gOrient = g.getDouble("orientation_deg");
      gOutb   = g.getDouble("out_bearing_deg"); // direction de sortie
      gLen    = g.getInt("length_m");
      // A centre at 0,0 or a length ≤ 0 leaves the gate unloaded. Supplied points are still
      // parsed.
      gateLoaded = (gCenterLat != 0 || gCenterLng != 0) && gLen > 0;
      // Géométrie : sommets réels si fournis, sinon une droite.
      JSONArray pts = g.optJSONArray("points");
      // Each point is a [lat, lng] pair. Fewer than two falls back to the straight line.
      if (pts != null && pts.length() >= 2) {
        gPtLat = new double[pts.length()]; gPtLng = new double[pts.length()];
        for (int i = 0; i < pts.length(); i++) { JSONArray pt = pts.getJSONArray(i); gPtLat[i] = pt.getDouble(0); gPtLng[i] = pt.getDouble(1); }
      } else if (gateLoaded) {
        double[] a = destination(gCenterLat, gCenterLng, gOrient,         gLen / 2.0);
        // The two ends lie half the length on each side of the centre. A length of 80 m gives ends
        // 40 m away at orientation and at orientation + 180°.
        double[] b = destination(gCenterLat, gCenterLng, (gOrient + 180) % 360, gLen / 2.0);
        gPtLat = new double[]{ a[0], b[0] }; gPtLng = new double[]{ a[1], b[1] };
      }
      // Repère « large » : fourni, sinon projeté dans la direction de sortie.
      if (g.has("sea_lat") && g.has("sea_lng")) { gSeaLat = g.getDouble("sea_lat"); gSeaLng = g.getDouble("sea_lng"); }
      else if (gateLoaded) { double[] sea = destination(gCenterLat, gCenterLng, gOutb, Math.max(120.0, gLen)); gSeaLat = sea[0]; gSeaLng = sea[1]; }
      // If the sea marker falls exactly on the polyline, the side is 0 and crossing detection
      // stays off.
      gSideMer = gPtLat != null ? cotePolyligne(gSeaLat, gSeaLng) : 0;
      gSideKnown = gPtLat != null && gSideMer != 0;
      // Clearing the previous side keeps a reload from firing on its first fix.
      gSidePrev = 0;
      if (gateLoaded) Log.d(TAG,"Porte chargée : "+(gPtLat!=null?gPtLat.length:0)+" sommets, côté large="+gSideMer+(gSideKnown?"":" (COTE INDECIDABLE)"));
    } catch (Exception e) { Log.e(TAG,"loadGate: "+e.getMessage()); }
  }

  /** Point de destination sur la sphère depuis lat/lng + cap + distance → lat/lng. */
  private static double[] destination(double lat, double lng, double brgDeg, double distM) {
    // Great-circle destination on a sphere of radius 6 371 km. The returned longitude is not
    // wrapped into ±180°.
    double R = 6371000, brg = Math.toRadians(brgDeg);
    double d = distM / R, lat1 = Math.toRadians(lat), lng1 = Math.toRadians(lng);
    double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d)
        + Math.cos(lat1) * Math.sin(d) * Math.cos(brg));
    double lng2 = lng1 + Math.atan2(Math.sin(brg) * Math.sin(d) * Math.cos(lat1),
        Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
    return new double[]{ Math.toDegrees(lat2), Math.toDegrees(lng2) };
  }

  /** Côté (+1/-1/0) d'un point par rapport à la POLYLIGNE des sommets de la porte : on prend
   *  le signe (produit vectoriel) contre le segment LE PLUS PROCHE. 0 si la porte est absente. */
  private int cotePolyligne(double lat, double lng) {
    if (gPtLat == null || gPtLat.length < 2) return 0;
    // A flat metric approximation anchored at the first vertex. It is only meaningful over
    // gate-sized distances.
    double cosLat = Math.cos(Math.toRadians(gPtLat[0]));
    double px = (lng - gPtLng[0]) * (111320.0 * cosLat), py = (lat - gPtLat[0]) * 110540.0;
    double best = Double.MAX_VALUE; int side = 0;
    for (int i = 1; i < gPtLat.length; i++) {
      double ax = (gPtLng[i-1] - gPtLng[0]) * (111320.0 * cosLat), ay = (gPtLat[i-1] - gPtLat[0]) * 110540.0;
      double bx = (gPtLng[i] - gPtLng[0]) * (111320.0 * cosLat),   by = (gPtLat[i] - gPtLat[0]) * 110540.0;
      double vx = bx - ax, vy = by - ay, len2 = vx*vx + vy*vy;
      // Segments under about 1 mm are skipped because they have no direction.
      if (len2 < 1e-6) continue;
      // t is clamped to [0, 1], so distances past a segment's end are measured to its endpoint.
      double t = Math.max(0, Math.min(1, ((px - ax) * vx + (py - ay) * vy) / len2));
      double dx = px - (ax + t * vx), dy = py - (ay + t * vy), d2 = dx*dx + dy*dy;
      // Positive means left of the segment direction. On equal distances the earlier segment wins
      // (strict <).
      if (d2 < best) { best = d2; double cross = (py - ay) * vx - (px - ax) * vy; side = cross > 0 ? +1 : (cross < 0 ? -1 : 0); }
    }
    return side;
  }

  // ════════════════════════════════════════════════════════════════════
  // Cadence + service plumbing
  // ════════════════════════════════════════════════════════════════════
  private long intervalForDistance(float d) {
    if (d < 500)  return IV_BERTH;    // < 500 m : 12 s
    if (d < 2000) return IV_NEAR;     // 0.5–2 km : 25 s
    if (d < 8000) return IV_MID;      // 2–8 km : 1 min
    return              IV_FAR;       // 8+ km : 5 min
  }

  private void requestUpdates(long intervalMs) {
    currentInterval = intervalMs;
    // High accuracy is used for the 25 s, 12 s and 3 s cadences, balanced power for the slower
    // ones.
    int prio = intervalMs <= IV_NEAR ? Priority.PRIORITY_HIGH_ACCURACY
                                     : Priority.PRIORITY_BALANCED_POWER_ACCURACY;
    LocationRequest req = new LocationRequest.Builder(prio, intervalMs)
        .setMinUpdateIntervalMillis(Math.max(5_000L, intervalMs / 2))
        .setWaitForAccurateLocation(false).build();
    try {
      // The earlier request for this callback is removed before the new one is registered. The
      // main looper keeps onFix on the main thread, so the state fields see one thread.
      fused.removeLocationUpdates(callback);
      fused.requestLocationUpdates(req, callback, Looper.getMainLooper());
      Log.d(TAG, "cadence = " + (intervalMs / 1000) + "s (prio=" + prio + ")");
    } catch (SecurityException e) {
      Log.e(TAG, "Permission localisation manquante", e);
      // Without location permission the service cannot work, so it stops.
      stopSelf();
    }
  }

  private void startForegroundCompat() {
    // Deep link : tap sur la notif → MainActivity ouvre directement à
    // l'ancre #PM-approachwatch de la page Paramètres. NEW_TASK +
    // CLEAR_TOP pour réutiliser l'activité si l'app est déjà ouverte.
    Intent open = new Intent(Intent.ACTION_VIEW,
        Uri.parse(WidgetHelper.baseUrl() + "/pages/parametres.php#PM-approachwatch"));
    open.setClass(this, MainActivity.class);
    // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP reuses an open
    // MainActivity.
    open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent openPi = PendingIntent.getActivity(this, 0, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification n = new NotificationCompat.Builder(this, CHANNEL)
        .setContentTitle("⚓ Veille d'approche du port")
        .setContentText("Détecte automatiquement vos arrivées et départs.")
        .setSmallIcon(R.drawable.ic_notification)
        .setContentIntent(openPi)
        .setOngoing(true).setPriority(NotificationCompat.PRIORITY_MIN)
        .build();
    try {
      // From API 29 a location foreground service must declare its type here.
      if (Build.VERSION.SDK_INT >= 29) {
        startForeground(FG_NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      } else startForeground(FG_NOTIF_ID, n);
    } catch (Exception e) { Log.e(TAG, "startForeground: " + e.getMessage()); }
  }

  private void createChannel() {
    // Notification channels exist only from API 26.
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationChannel ch = new NotificationChannel(CHANNEL,
        "Veille d'approche du port", NotificationManager.IMPORTANCE_MIN);
    ch.setDescription("Détection automatique arrivée / départ du port");
    ch.setShowBadge(false);
    NotificationManager nm = getSystemService(NotificationManager.class);
    if (nm != null) nm.createNotificationChannel(ch);
  }

  // ════════════════════════════════════════════════════════════════════
  // Helpers de lifecycle (appelés de l'extérieur)
  // ════════════════════════════════════════════════════════════════════
  /** Démarre le service si mouillage défini + opt-in activé. Safe à
   *  appeler partout : ne fait rien si ces conditions ne sont pas remplies. */
  static void startIfMooringSet(Context ctx) {
    SharedPreferences mp = ctx.getSharedPreferences("mooring_prefs", MODE_PRIVATE);
    if (!mp.getBoolean("mooring_set", false)) return;
    // When the key is absent, the watch counts as enabled.
    if (!mp.getBoolean(KEY_ENABLED, true)) return;   // activé par défaut
    Intent svc = new Intent(ctx, ApproachWatchService.class);
    try {
      // From API 26 a background start must go through startForegroundService. onStartCommand then
      // calls startForeground unless the mooring guard stops it first.
      if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(svc);
      else ctx.startService(svc);
    } catch (Exception e) {
      Log.e(TAG, "startIfMooringSet: " + e.getMessage());
    }
  }

  /** Arrêt explicite du service. */
  static void stop(Context ctx) {
    try { ctx.stopService(new Intent(ctx, ApproachWatchService.class)); } catch (Exception ignored) {}
  }

  static boolean isEnabled(Context ctx) {
    return ctx.getSharedPreferences("mooring_prefs", MODE_PRIVATE).getBoolean(KEY_ENABLED, true);
  }

  static void setEnabled(Context ctx, boolean on) {
    ctx.getSharedPreferences("mooring_prefs", MODE_PRIVATE).edit()
        .putBoolean(KEY_ENABLED, on).apply();
    // The flag is saved first so that startIfMooringSet reads the new value.
    if (on) startIfMooringSet(ctx);
    else     stop(ctx);
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // fused and callback are set in onCreate, and the null check covers a destroy without them.
    if (fused != null && callback != null) fused.removeLocationUpdates(callback);
  }
}
