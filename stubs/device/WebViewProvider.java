/*
 * Stand-in for the device's WebView provider, which Robolectric has none of: Robolectric shadows
 * that give WebView a current provider package and ServiceWorkerController an instance.
 */
package device;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewProvider extends ShadowWebView {
  @Implementation
  protected static PackageInfo getCurrentWebViewPackage() {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.google.android.webview";
    info.versionName = "130.0.6723.0";
    return info;
  }

  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
          // No service worker runs without a real WebView: there is nothing to hand the client to.
        }
      };
    }
  }
}
