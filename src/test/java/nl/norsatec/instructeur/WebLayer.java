package nl.norsatec.instructeur;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import device.AndroidKeyStore;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the part of the app's web layer, which is not part of these files: starts MainActivity as
 * Android does, posts each call to the bridge's androidBridge as Capacitor's JavaScript posts it,
 * and reads each reply where the page gets it, in window.Capacitor.fromNative(…).
 */
final class WebLayer {
  private static final String REPLY = "window.Capacitor.fromNative(";

  final MainActivity activity;
  private final ShadowWebView page;
  private String lastScript;
  private int callbackId;

  WebLayer() {
    AndroidKeyStore.install();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    page = Shadow.extract(activity.getBridge().getWebView());
    sensor(false);
  }

  /** Posts Plugin.method with its options (a JSON object, or null); gives the reply, or null while none came. */
  String post(String plugin, String method, String options) throws Exception {
    JSONObject call = new JSONObject()
      .put("callbackId", String.valueOf(++callbackId))
      .put("pluginId", plugin)
      .put("methodName", method)
      .put("options", new JSONObject(options == null ? "{}" : options));
    ((MessageHandler) page.getJavascriptInterface("androidBridge")).postMessage(call.toString());
    return reply();
  }

  /** Lets the plugins' thread, then the main thread, finish their work; gives the reply it brought, if any. */
  String reply() throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    activity.getBridge().execute(done::countDown);
    done.await(10, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
    String script = page.getLastEvaluatedJavascript();
    if (script == null || script == lastScript || !script.startsWith(REPLY)) {
      return null;
    }
    lastScript = script;
    return script.substring(REPLY.length(), script.length() - 1);
  }

  /** From now on the device has a strong fingerprint sensor with a finger enrolled, or no sensor. */
  void sensor(boolean enrolled) {
    ShadowBiometricManager sensor = Shadow.extract(activity.getSystemService(BiometricManager.class));
    sensor.setCanAuthenticate(enrolled);
    sensor.setAuthenticatorType(enrolled ? BiometricManager.Authenticators.BIOMETRIC_STRONG : 0);
    shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, enrolled);
  }
}
