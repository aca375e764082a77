/*
 * Starts the Capacitor bridge with both native plugins registered.
 */
package nl.norsatec.instructeur;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registration must precede super.onCreate, which builds the bridge.
    registerPlugin(TokenVaultPlugin.class);
    registerPlugin(AppLockPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
