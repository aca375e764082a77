/*
 * Tests the TokenVault plugin through the bridge: saving and reading the session and offline data,
 * clearSession versus clear, refusing missing values, and stored values that no longer decrypt.
 * Several checks read or overwrite the "norsatec_session" preferences, keys "token" and "offline",
 * directly, bypassing the plugin.
 */
package nl.norsatec.instructeur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenVaultTest {
  private final WebLayer web = new WebLayer();

  /**
   * Returns the whole envelope without asserting success, so tests can inspect error messages.
   */
  private JSONObject call(String method, String options) throws Exception {
    return new JSONObject(web.post("TokenVault", method, options));
  }

  private JSONObject data(String method) throws Exception {
    JSONObject reply = call(method, null);
    assertTrue(reply.toString(), reply.getBoolean("success"));
    // Uses an empty object when the reply has no data, so has("value") checks work after calls
    // that return nothing.
    return reply.optJSONObject("data") == null ? new JSONObject() : reply.getJSONObject("data");
  }

  private SharedPreferences stored() {
    return web.activity.getSharedPreferences("norsatec_session", Context.MODE_PRIVATE);
  }

  @Test
  public void keepsTheSession() throws Exception {
    assertTrue(call("set", "{\"value\":\"sessie-123\"}").getBoolean("success"));
    // The stored token must not contain the plain session text.
    assertFalse(stored().getString("token", "").contains("sessie"));
    assertEquals("sessie-123", data("get").getString("value"));
  }

  @Test
  public void keepsOfflineData() throws Exception {
    // The value is itself an escaped JSON string; it must come back character for character.
    assertTrue(call("setOffline", "{\"value\":\"{\\\"lessen\\\":[1,2]}\"}").getBoolean("success"));
    assertEquals("{\"lessen\":[1,2]}", data("getOffline").getString("value"));
  }

  @Test
  public void signingOutKeepsOfflineData() throws Exception {
    call("set", "{\"value\":\"sessie\"}");
    call("setOffline", "{\"value\":\"rooster\"}");
    data("clearSession");
    assertFalse(data("get").has("value"));
    assertEquals("rooster", data("getOffline").getString("value"));
  }

  @Test
  public void wipeRemovesSessionAndOfflineData() throws Exception {
    call("set", "{\"value\":\"sessie\"}");
    call("setOffline", "{\"value\":\"rooster\"}");
    data("clear");
    assertFalse(data("get").has("value"));
    assertFalse(data("getOffline").has("value"));
  }

  @Test
  public void refusesAMissingOrEmptySessionButKeepsEmptyOfflineData() throws Exception {
    // WebLayer turns null options into {}, so both cases lack a usable value. set refuses both,
    // while setOffline below refuses only a missing value and keeps an empty string.
    for (String options : new String[] {null, "{\"value\":\"\"}"}) {
      JSONObject reply = call("set", options);
      assertFalse(reply.getBoolean("success"));
      assertEquals("Geen sessie ontvangen.", reply.getJSONObject("error").getString("message"));
    }
    assertEquals("Geen offline gegevens.", call("setOffline", null).getJSONObject("error").getString("message"));
    assertTrue(call("setOffline", "{\"value\":\"\"}").getBoolean("success"));
    assertEquals("", data("getOffline").getString("value"));
  }

  @Test
  public void dropsASessionThatNoLongerDecrypts() throws Exception {
    call("set", "{\"value\":\"sessie\"}");
    // Overwrites the token with a value that does not decrypt under the key; get then returns no
    // value and deletes the entry.
    stored().edit().putString("token", "AAAAAAAAAAAAAAAAAAAAAAAA").commit();
    assertFalse(data("get").has("value"));
    assertFalse(stored().contains("token"));
  }

  @Test
  public void keepsAndRefusesOfflineDataThatNoLongerDecrypts() throws Exception {
    call("setOffline", "{\"value\":\"rooster\"}");
    // Unlike the session, offline data that fails to decrypt is reported as an error and left in
    // storage.
    stored().edit().putString("offline", "AAAAAAAAAAAAAAAAAAAAAAAA").commit();
    JSONObject reply = call("getOffline", null);
    assertFalse(reply.getBoolean("success"));
    assertEquals("Offline gegevens konden niet worden geopend.", reply.getJSONObject("error").getString("message"));
    assertTrue(stored().contains("offline"));
  }
}
