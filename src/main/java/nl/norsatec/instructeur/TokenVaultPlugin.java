/*
 * Keeps two encrypted strings, a session token and offline data, in one private preferences file,
 * each encrypted with a single AES-GCM key held in the Android keystore. Each save encrypts with a
 * fresh IV from the cipher and stores the Base64 ciphertext and IV under a pair of keys; each read
 * decrypts that pair with the same key. key() is called before every cipher use and creates the
 * key on first need. clearSession drops only the token pair, while clear empties the whole file,
 * offline data included.
 */
package nl.norsatec.instructeur;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "TokenVault")
public class TokenVaultPlugin extends Plugin {
  private static final String ALIAS = "norsatec.instructor.session.v1";

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences("norsatec_session", Context.MODE_PRIVATE);
  }

  /**
   * Reuses the key under ALIAS if present, otherwise generates it; if the key is ever replaced,
   * ciphertexts already stored can no longer be decrypted.
   */
  private SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(ALIAS)) {
      return (SecretKey) store.getKey(ALIAS, null);
    }
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    // Randomized encryption forbids supplying an IV on encrypt, so set and setOffline read the
    // generated IV back with getIV.
    KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
      ALIAS,
      KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setRandomizedEncryptionRequired(true)
      .build();
    generator.init(spec);
    return generator.generateKey();
  }

  @PluginMethod
  public void set(PluginCall call) {
    String token = call.getString("value");
    // Null and empty tokens are refused; setOffline, by contrast, accepts an empty string.
    if (token == null || token.isEmpty()) {
      call.reject("Geen sessie ontvangen.");
      return;
    }
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key());
      // The ciphertext carries the 128-bit tag: a 10-byte token becomes 26 bytes.
      byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
      String encoded = Base64.encodeToString(encrypted, Base64.NO_WRAP);
      String iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
      // commit writes synchronously and returns false on failure, which is turned into the same
      // rejection as a crypto error.
      if (!prefs().edit().putString("token", encoded).putString("iv", iv).commit()) {
        throw new Exception();
      }
      call.resolve();
    } catch (Exception e) {
      call.reject("Je sessie kon niet veilig worden bewaard. Probeer opnieuw.");
    }
  }

  @PluginMethod
  public void get(PluginCall call) {
    JSObject result = new JSObject();
    try {
      String encoded = prefs().getString("token", null);
      String iv = prefs().getString("iv", null);
      // If either half is missing, the call resolves with an object that has no value field.
      if (encoded != null && iv != null) {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // doFinal throws if the ciphertext, IV or key don't match, which lands in the catch below.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
        byte[] plain = cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP));
        result.put("value", new String(plain, StandardCharsets.UTF_8));
      }
    } catch (Exception e) {
      // An unreadable session is dropped and reported as absent.
      if (!prefs().edit().remove("token").remove("iv").commit()) {
        // Only a failed removal rejects; otherwise control falls through and resolves with the
        // empty result.
        call.reject("De oude sessie kon niet worden verwijderd. Probeer opnieuw.");
        return;
      }
    }
    call.resolve(result);
  }

  @PluginMethod
  public void setOffline(PluginCall call) {
    String value = call.getString("value");
    if (value == null) {
      call.reject("Geen offline gegevens.");
      return;
    }
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key());
      byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
      String encoded = Base64.encodeToString(encrypted, Base64.NO_WRAP);
      String iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
      if (!prefs().edit().putString("offline", encoded).putString("offline_iv", iv).commit()) {
        throw new Exception();
      }
      call.resolve();
    } catch (Exception e) {
      call.reject("Offline opslaan is niet gelukt. Houd dit scherm open.");
    }
  }

  @PluginMethod
  public void getOffline(PluginCall call) {
    JSObject result = new JSObject();
    try {
      String encoded = prefs().getString("offline", null);
      String iv = prefs().getString("offline_iv", null);
      if (encoded != null && iv != null) {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
        byte[] plain = cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP));
        result.put("value", new String(plain, StandardCharsets.UTF_8));
      }
      call.resolve(result);
    } catch (Exception e) {
      // Unlike get, a decrypt failure here rejects and leaves the stored offline pair in place.
      call.reject("Offline gegevens konden niet worden geopend.");
    }
  }

  @PluginMethod
  public void clearSession(PluginCall call) {
    // Leaves the offline pair untouched, so offline data outlives sign-out.
    if (prefs().edit().remove("token").remove("iv").commit()) {
      call.resolve();
    } else {
      call.reject("Afmelden is niet gelukt.");
    }
  }

  @PluginMethod
  public void clear(PluginCall call) {
    // Removes every key in the file, token and offline pairs alike.
    if (prefs().edit().clear().commit()) {
      call.resolve();
    } else {
      call.reject("Je sessie kon niet worden verwijderd. Probeer opnieuw.");
    }
  }
}
