/*
 * Checks that starting MainActivity through WebLayer registers both TokenVault and AppLock on the
 * Capacitor bridge, and that the TokenVault handle wraps a TokenVaultPlugin.
 */
package nl.norsatec.instructeur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startRegistersBothPluginsOnTheBridge() {
    WebLayer web = new WebLayer();
    assertNotNull(web.activity.getBridge().getPlugin("TokenVault"));
    assertNotNull(web.activity.getBridge().getPlugin("AppLock"));
    assertEquals(TokenVaultPlugin.class, web.activity.getBridge().getPlugin("TokenVault").getInstance().getClass());
  }
}
