/*
 * Hosts the portal WebView by extending WebActivity. Each resume, unless skipLogin is set, calls
 * configureApplication, which fetches the configuration for this app version from APP_URL with
 * Volley. The raw response and its portal URL are then passed to WebApplicationActivity and this
 * activity finishes; on failure a dialog offers a retry. Once a page finishes loading on a secure
 * device, injected JavaScript sends the page's login and logout clicks to the inner
 * JavaScriptInterface. That interface stores the credentials through KeystoreService, logs in, and
 * then leads the user through biometrics, PIN and fingerprint setup dialogs.
 */
package com.melrevia.mobile.android.befrank;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.melrevia.mobile.android.befrank.fragment.BiometricsDialogFragment;
import com.melrevia.mobile.android.befrank.fragment.PincodeDialogFragment;
import com.melrevia.mobile.android.befrank.manager.FingerprintManager;
import com.melrevia.mobile.android.befrank.model.AppConfiguration;
import com.melrevia.mobile.android.befrank.model.PinCodeMode;
import com.melrevia.mobile.android.befrank.service.AuthenticationService;
import com.melrevia.mobile.android.befrank.service.KeystoreService;
import com.melrevia.mobile.android.befrank.service.TwoWayHandler;

import devliving.online.securedpreferencestore.SecuredPreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends WebActivity {

  /**
   * Fallback version for the configuration URL when the package version cannot be read.
   */
  private static final String initialVersion = BuildConfig.INITIAL_VERSION;
  private static final String appUrl         = BuildConfig.APP_URL;
  private              boolean loadedOnce    = false;

  private AppConfiguration appConfiguration;
  private RequestQueue requestQueue;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A VmPolicy built with no detections set replaces any earlier VM policy, so no VM checks or
    // penalties are left active.
    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
    StrictMode.setVmPolicy(builder.build());
  }

  private void initApplication() {
    // skipLogin comes from WebActivity; it is cleared after every resume, so a true value skips
    // the configuration reload for one resume only.
    if (!skipLogin) {
      setContentView(R.layout.activity_main);
      // prefStore is replaced only when the device is secure and the keystore starts; otherwise it
      // keeps whatever value it already had.
      if (KeystoreService.isDeviceSecure() && KeystoreService.init(getApplicationContext())) {
        prefStore = SecuredPreferenceStore.getSharedInstance();
      }

      loadedOnce = false;
      configureApplication();
    }

    skipLogin = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    initApplication();
  }

  private void configureApplication() {
    // With versionName "5.1.0" the request goes to APP_URL + "5.1.0", so each app version gets its
    // own configuration.
    final String url = appUrl + getAppVersion();

    StringRequest configurationRequest = new StringRequest(Request.Method.GET, url,
      new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {

          try {
            JSONObject jsonObject = new JSONObject(response);
            appConfiguration = new AppConfiguration(
              jsonObject.getString("loginUrl"),
              jsonObject.getString("portaalUrl"),
              jsonObject.getString("brokerUrl"),
              jsonObject.getString("exchangeTokenUrl"),
              jsonObject.getString("clientId"),
              jsonObject.getString("eidasClientId"),
              jsonObject.getString("issuer"),
              jsonObject.getString("redirectUri"),
              jsonObject.getString("brokerAppAcs"),
              jsonObject.getString("brokerDigidAppAcs"),
              jsonObject.getString("scopes"),
              jsonObject.getJSONArray("featureSettings"));
            // The raw JSON string is forwarded, not the parsed object, so the next activity parses
            // it again itself; the parse here checks that every key is present and supplies the
            // portal URL.
            Intent intent = new Intent(MainActivity.this, WebApplicationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("appConfiguration", response);
            intent.putExtra("portalUrl", appConfiguration.getPortaalUrl());
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
          } catch (JSONException e) {
            e.printStackTrace();
            showConfigurationError();
          }
        }
      }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        showConfigurationError();
      }
    });

    // One queue for this screen, whose answers stop with it.
    configurationRequest.setTag(this);
    // The queue is created on first use and reused for later resumes and retries until onDestroy
    // stops it.
    if (requestQueue == null) {
      requestQueue = Volley.newRequestQueue(this);
    }
    requestQueue.add(configurationRequest);
  }

  private void showConfigurationError() {
    new AlertDialog.Builder(MainActivity.this)
      .setTitle(R.string.configuration_failed_title)
      .setMessage(R.string.configuration_failed_message)
      .setPositiveButton(R.string.retry_button, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // A retry sends the same request again through the same queue; the dialog comes back if
          // it fails again.
          configureApplication();
        }
      })
      .show();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (requestQueue != null) {
      // cancelAll matches the tag set on each request, so no listener runs after the activity is
      // gone; stop then halts the queue.
      requestQueue.cancelAll(this);
      requestQueue.stop();
    }
  }


  /**
   * First asks for the PIN in ENTER mode; cancelling logs out, and a confirmed PIN runs a login
   * against loginUrl with the stored preferences.
   */
  private void loginAndReload() {
    new PincodeDialogFragment()
      .setHandler(new TwoWayHandler() {
        @Override
        public void positive() {
          AuthenticationService.login(appConfiguration.getLoginUrl(), prefStore, getApplicationContext(), new TwoWayHandler() {
            @Override
            public void positive() {
              // The success callback may arrive off the UI thread, so the page reload is posted to
              // it.
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  loadAuthorizedPage();
                }
              });
            }

            @Override
            public void negative() {
              // A failed login clears the stored session first, then shows a dialog whose close
              // button only dismisses it.
              AuthenticationService.logout(prefStore);
              AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

              builder.setMessage(R.string.login_failed_message)
                .setTitle(R.string.login_failed_title);
              builder.setPositiveButton(R.string.close_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
              });

              AlertDialog dialog = builder.create();
              dialog.show();
            }
          });
        }

        @Override
        public void negative() {
          AuthenticationService.logout(prefStore);
        }
      })
      .setMode(PinCodeMode.ENTER)
      .setPrefStore(prefStore)
      .show(getSupportFragmentManager(), "tag");
  }

  /**
   * Returns the installed versionName, or INITIAL_VERSION if the package manager cannot find this
   * package.
   */
  private String getAppVersion() {
    try {
      PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

      return pInfo.versionName;

    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return initialVersion;
  }

  @Override
  public void configureWebview() {
    mWebView = findViewById(R.id.activity_main_webview);
    // The interface is registered before the superclass configures and loads the WebView, and page
    // scripts reach it as window.ButtonHandler.
    mWebView.addJavascriptInterface(new JavaScriptInterface(this), "ButtonHandler");

    super.configureWebview();
  }

  @Override
  public void webViewDidFinishLoading() {
    // Buttons are hooked only on a secure device, one second after loading ends; on other devices
    // the page's buttons keep their own behaviour.
    if (KeystoreService.isDeviceSecure()) {
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          startListeningToAuthButtons();
        }
      }, 1000);
    }
  }

  // Hooks the web page's login and logout buttons up to the ButtonHandler interface
  private void startListeningToAuthButtons() {
    // Replaces the onclick of the element with id 'login' so it passes the values of the
    // 'gebruikersnaam' and 'wachtwoord' fields to ButtonHandler.login; the result of the script is
    // ignored.
    mWebView.evaluateJavascript("document.getElementById('login').onclick = function(){ ButtonHandler.login(document.getElementById('gebruikersnaam').value, document.getElementById('wachtwoord').value); }", null);
    // Only the first element with class icon-exit is hooked; if there is none, the script fails
    // inside the page and nothing is hooked.
    mWebView.evaluateJavascript("document.getElementsByClassName('icon-exit')[0].onclick = function() { ButtonHandler.logout(); }", null);
  }

  @Override
  public void loadAuthorizedPage() {
    super.loadAuthorizedPage();

    loadedOnce = false;
  }

  class JavaScriptInterface {
    private AppCompatActivity activity;

    JavaScriptInterface(AppCompatActivity activity) {
      this.activity = activity;
    }

    /**
     * Called from page JavaScript: the typed credentials are stored in prefStore before the login
     * request is made.
     */
    @JavascriptInterface
    public void login(String gebruikersnaam, String wachtwoord) {
      KeystoreService.setUsername(prefStore, gebruikersnaam);
      KeystoreService.setPassword(prefStore, wachtwoord);
      // The stored auth token is set to an empty string, so no token from an earlier session stays
      // next to the new credentials.
      KeystoreService.setAuthToken(prefStore, "");

      AuthenticationService.login(appConfiguration.getLoginUrl(), prefStore, getApplicationContext(), new TwoWayHandler() {
        @Override
        public void positive() {
          showInitialDialog();
        }

        @Override
        public void negative() {
        }
      });
    }

    @JavascriptInterface
    public void logout() {
      AuthenticationService.logout(prefStore);
    }

    private void showInitialDialog() {
      // After a successful login from the page, the user sees the biometrics dialog; accepting
      // leads to the PIN dialog, and declining logs out.
      new BiometricsDialogFragment()
        .setHandler(new TwoWayHandler() {
          @Override
          public void positive() {
            showPincodeDialog();
          }

          @Override
          public void negative() {
            AuthenticationService.logout(prefStore);
          }
        }).show(activity.getSupportFragmentManager(), "tag");

    }

    private void showPincodeDialog() {
      new PincodeDialogFragment()
        .setHandler(new TwoWayHandler() {
          @Override
          public void positive() {
            // The fingerprint prompt runs only after a PIN is set and only if the device has a
            // fingerprint; its result sets the fingerprint flag to true or false, and without a
            // fingerprint the flag is left unchanged.
            if (FingerprintManager.hasFingerprint(getApplicationContext())) {
              FingerprintManager.authenticate(MainActivity.this, FingerprintManager.composeBiometricCallback(new TwoWayHandler() {
                @Override
                public void positive() {
                  KeystoreService.setFingerprintEnabled(prefStore, true);
                }

                @Override
                public void negative() {
                  KeystoreService.setFingerprintEnabled(prefStore, false);
                }
              }));
            }
          }

          @Override
          public void negative() {
            // Cancelling PIN setup calls this interface's logout, which clears the session stored
            // through AuthenticationService.
            logout();
          }
        })
        .setPrefStore(prefStore)
        .show(activity.getSupportFragmentManager(), "tag");
    }
  }
}
