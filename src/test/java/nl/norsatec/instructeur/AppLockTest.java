/*
 * Tests the AppLock plugin end to end through WebLayer: it checks availability with and without an
 * enrolled sensor, the prompt's text, and how success and each error come back. An authenticate
 * call gets no reply when posted. The reply only arrives after a ShadowBiometricPrompt session
 * ends and web.reply() is called. Each test gets a fresh WebLayer, which starts with no sensor.
 */
package nl.norsatec.instructeur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
  private final WebLayer web = new WebLayer();

  /**
   * Unwraps the bridge envelope and fails with the raw reply as the message if success is false,
   * so a failing test shows what the page received.
   */
  private JSONObject data(String reply) throws Exception {
    JSONObject result = new JSONObject(reply);
    assertTrue(reply, result.getBoolean("success"));
    return result.getJSONObject("data");
  }

  /** Shows the prompt and checks what it asks; the reply waits for the finger. */
  private void prompt(String options, String title, String subtitle) throws Exception {
    web.sensor(true);
    // A null reply is expected here, because authenticate resolves only once the prompt ends.
    assertNull(web.post("AppLock", "authenticate", options));
    BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
    assertEquals(title, prompt.getTitle());
    assertEquals(subtitle, prompt.getSubtitle());
    assertEquals("Pincode", prompt.getNegativeButtonText());
  }

  /**
   * Ends the current prompt with the given error code and an empty message. Errors still come back
   * as a successful call whose data has ok false, not as a rejected call.
   */
  private JSONObject fail(int code) throws Exception {
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(code, "");
    JSONObject denied = data(web.reply());
    assertFalse(denied.getBoolean("ok"));
    return denied;
  }

  @Test
  public void reportsAnEnrolledFingerprintSensor() throws Exception {
    web.sensor(true);
    JSONObject availability = data(web.post("AppLock", "availability", null));
    assertTrue(availability.getBoolean("available"));
    assertTrue(availability.getBoolean("fingerprint"));
    assertEquals(0, availability.getInt("status"));
  }

  @Test
  public void reportsTheStatusOfADeviceWithoutSensor() throws Exception {
    // No sensor(true) here: the WebLayer constructor called sensor(false), so the status is
    // BIOMETRIC_ERROR_NO_HARDWARE.
    JSONObject availability = data(web.post("AppLock", "availability", null));
    assertFalse(availability.getBoolean("available"));
    assertFalse(availability.getBoolean("fingerprint"));
    assertEquals(BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE, availability.getInt("status"));
  }

  @Test
  public void unlocksWithARecognisedFinger() throws Exception {
    prompt(null, "Norsatec ontgrendelen", "Bevestig met je vingerafdruk");
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    assertTrue(data(web.reply()).getBoolean("ok"));
  }

  @Test
  public void pincodeButtonCancelsAndLockoutDoesNot() throws Exception {
    prompt("{\"title\":\"Rijles\",\"subtitle\":\"Leg je vinger\"}", "Rijles", "Leg je vinger");
    // The pincode button is reported as cancelled, while a lockout below is not, and each has its
    // own message.
    JSONObject pincode = fail(androidx.biometric.BiometricPrompt.ERROR_NEGATIVE_BUTTON);
    assertTrue(pincode.getBoolean("cancelled"));
    assertEquals("Vingerafdruk is niet gelukt. Gebruik je pincode.", pincode.getString("message"));

    // A second prompt with null options shows the default texts again, so the custom title from
    // the first prompt must not carry over.
    prompt(null, "Norsatec ontgrendelen", "Bevestig met je vingerafdruk");
    JSONObject lockout = fail(androidx.biometric.BiometricPrompt.ERROR_LOCKOUT);
    assertFalse(lockout.getBoolean("cancelled"));
    assertEquals("Te vaak geprobeerd. Gebruik je pincode of wacht even.", lockout.getString("message"));
  }
}
