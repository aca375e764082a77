/*
 * Exposes biometric unlock to the web layer: availability reports whether a strong biometric can
 * be used now and whether fingerprint hardware exists, and authenticate shows the system prompt
 * and resolves with the outcome. authenticate rejects only when no activity is attached; prompt
 * errors resolve with ok false, a cancelled flag and a message, so the caller can choose a PIN
 * fallback.
 */
package nl.norsatec.instructeur;

import android.content.pm.PackageManager;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.Executor;

@CapacitorPlugin(name = "AppLock")
public class AppLockPlugin extends Plugin {
  /**
   * Only strong biometrics count, for both the availability check and the prompt, so the two
   * agree.
   */
  private static final int AUTH = BiometricManager.Authenticators.BIOMETRIC_STRONG;

  @PluginMethod
  public void availability(PluginCall call) {
    PackageManager packageManager = getContext().getPackageManager();
    // Yields BIOMETRIC_SUCCESS only when usable hardware exists and a biometric is enrolled; any
    // other code is passed back raw in status.
    int status = BiometricManager.from(getContext()).canAuthenticate(AUTH);
    JSObject result = new JSObject();
    result.put("available", status == BiometricManager.BIOMETRIC_SUCCESS);
    result.put("fingerprint", packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT));
    result.put("status", status);
    call.resolve(result);
  }

  @PluginMethod
  public void authenticate(PluginCall call) {
    if (getActivity() == null) {
      call.reject("De vingerafdruk kan nu niet worden geopend.");
      return;
    }
    String title = call.getString("title", "Norsatec ontgrendelen");
    String subtitle = call.getString("subtitle", "Bevestig met je vingerafdruk");
    // The prompt is built and shown on the UI thread, and its callbacks arrive on the main
    // executor.
    getActivity().runOnUiThread(() -> {
      Executor executor = ContextCompat.getMainExecutor(getContext());
      BiometricPrompt prompt = new BiometricPrompt(getActivity(), executor,
        new BiometricPrompt.AuthenticationCallback() {
          @Override
          public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            JSObject ok = new JSObject();
            ok.put("ok", true);
            call.resolve(ok);
          }

          @Override
          public void onAuthenticationError(int errorCode, CharSequence errString) {
            JSObject denied = new JSObject();
            denied.put("ok", false);
            // A press on the negative button counts as cancelled, so the caller can treat the
            // Pincode button as a deliberate switch to PIN entry.
            denied.put("cancelled", errorCode == BiometricPrompt.ERROR_USER_CANCELED
              || errorCode == BiometricPrompt.ERROR_CANCELED
              || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON);
            denied.put("message", message(errorCode));
            call.resolve(denied);
          }
        });
      // The library requires negative button text when device credentials are not among the
      // allowed authenticators; here it doubles as the PIN fallback.
      BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
        .setTitle(title)
        .setSubtitle(subtitle)
        .setNegativeButtonText("Pincode")
        .setAllowedAuthenticators(AUTH)
        .build();
      prompt.authenticate(info);
    });
  }

  private String message(int code) {
    if (code == BiometricPrompt.ERROR_LOCKOUT || code == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
      return "Te vaak geprobeerd. Gebruik je pincode of wacht even.";
    }
    if (code == BiometricPrompt.ERROR_NO_BIOMETRICS) {
      return "Stel eerst een vingerafdruk in bij de Android-instellingen.";
    }
    if (code == BiometricPrompt.ERROR_HW_NOT_PRESENT || code == BiometricPrompt.ERROR_HW_UNAVAILABLE) {
      return "Vingerafdruk is op dit apparaat niet beschikbaar.";
    }
    return "Vingerafdruk is niet gelukt. Gebruik je pincode.";
  }
}
