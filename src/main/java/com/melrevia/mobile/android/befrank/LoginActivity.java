/*
 * Runs the sign-in screen: onCreate parses a JSON configuration passed in the launching intent
 * into appConfiguration, wires two login buttons and builds two descriptions with tappable links.
 * Either button builds a ConnectisSDKConfiguration and passes it to login, which starts the SDK
 * login. A successful response leads through retrieveAccessToken to exchangeToken, and a
 * successful exchange ends in loadPortal, which opens MainActivity and finishes this screen. Each
 * failure, cancellation or caught exception goes to handleError. handleError and showProgress
 * switch the screen between its progress state and its content.
 */
package com.melrevia.mobile.android.befrank;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mivimex.sdk.ConnectisSDK;
import com.mivimex.sdk.api.authentication.AccessTokenDelegate;
import com.mivimex.sdk.api.authentication.AuthenticationResponse;
import com.mivimex.sdk.api.authentication.AuthenticationResponseDelegate;
import com.mivimex.sdk.api.authentication.Token;
import com.mivimex.sdk.api.configuration.ConnectisSDKConfiguration;
import com.mivimex.sdk.internal.authentication.login.LoginFlow;
import com.melrevia.mobile.android.befrank.model.AppConfiguration;
import com.melrevia.mobile.android.befrank.service.TwoWayHandler;
import com.melrevia.mobile.android.befrank.util.ExchangeTokenUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

  /**
   * Set once in onCreate and then read by both login paths and by the token exchange.
   */
  private AppConfiguration appConfiguration;
  private String           redirectUrl;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);

    // getString and getJSONArray throw JSONException when a key is missing, so malformed JSON or
    // any absent key lands in the catch below and leaves appConfiguration null.
    String jsonConfig = getIntent().getStringExtra("appConfiguration");
    redirectUrl = "com.mivimex.mobile:/openid-redirect";
    try {
      JSONObject jsonObject = new JSONObject(jsonConfig);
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
    } catch (JSONException e) {
      e.printStackTrace();
    }

    findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        loginWithDigiD();
      }
    });

    findViewById(R.id.button_login_euro).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        loginWithEidas();
      }
    });

    // Both descriptions come from string resources, and the link text is the only part that can be
    // tapped.
    TextView digidTextView = findViewById(R.id.digid_description);
    final String digidLink = getString(R.string.digid_link);
    setupDescription(digidTextView, getString(R.string.digid_description), getString(R.string.digid_description_link), digidLink);

    TextView eidasTextView = findViewById(R.id.eidas_description);
    final String eidasLink = getString(R.string.eidas_link);
    setupDescription(eidasTextView, getString(R.string.eidas_description), getString(R.string.eidas_description_link), eidasLink);
  }

  // Shows the description followed by a clickable, non-underlined link text that opens the given link
  private void setupDescription(TextView textView, String description, String descriptionLinkText, final String link) {
    // For a 9-character description and a 5-character link text this joins them into 15
    // characters, with a single space between.
    final String finalDescription = description + " " + descriptionLinkText;

    Spannable spannableText = new SpannableString(finalDescription);

    int blue = getColor(R.color.colorButtonText);

    // The link span starts just past the description and its space; in the 9-plus-5 example it
    // covers indexes 10 to 15, so only the link text reacts to taps.
    int start = (description + " ").length();
    int end = finalDescription.length();

    spannableText.setSpan(new ClickableSpan() {
      @Override
      public void onClick(View widget) {
        // Asks the TextView to redraw before the browser intent for the link is started.
        widget.invalidate();
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        startActivity(i);
      }

      @Override
      public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // The call to super first applies the default link style, which includes an underline;
        // this line then turns the underline off.
        ds.setUnderlineText(false);
      }
    }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    // Colours the same range as the clickable span with colorButtonText.
    spannableText.setSpan(new ForegroundColorSpan(blue), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    textView.setText(spannableText);
    // Without LinkMovementMethod, taps on the TextView are not sent to the ClickableSpan.
    textView.setMovementMethod(LinkMovementMethod.getInstance());
  }

  /**
   * App-to-app flow: uses the main client id, the configured scopes and both broker ACS values.
   */
  private void loginWithDigiD() {
    ConnectisSDKConfiguration connectisSDKConfiguration = new ConnectisSDKConfiguration(
      appConfiguration.getIssuer(),
      appConfiguration.getClientId(),
      appConfiguration.getRedirectUri(),
      appConfiguration.getScopes(),
      appConfiguration.getBrokerAppAcs(),
      appConfiguration.getBrokerDigidAppAcs(),
      LoginFlow.APP_TO_APP);

    login(connectisSDKConfiguration);
  }

  /**
   * Web flow: uses the separate eidas client id and only the "openid" scope, and passes no broker
   * ACS values.
   */
  private void loginWithEidas() {
    ConnectisSDKConfiguration connectisSDKConfiguration = new ConnectisSDKConfiguration(
      appConfiguration.getIssuer(),
      appConfiguration.getEidasClientId(),
      appConfiguration.getRedirectUri(),
      "openid",
      null,
      null,
      LoginFlow.WEB);

    login(connectisSDKConfiguration);
  }

  /**
   * Sends the SDK access token to the configured exchange URL; success opens the portal and
   * failure shows an error.
   */
  private void exchangeToken(String token) {
    ExchangeTokenUtil.exchange(token, appConfiguration.getExchangeTokenUrl(), new TwoWayHandler() {
      @Override
      public void positive() {
        loadPortal();
      }

      @Override
      public void negative() {
        // handleError changes views, so the failure callback is moved onto the UI thread before it
        // is called.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            handleError(getString(R.string.error_exchange_token));
          }
        });
      }
    });
  }

  /**
   * Brings back the form hidden by showProgress(true) so the user can try again, then shows the
   * message in text_error.
   */
  private void handleError(String message) {
    showProgress(false);

    TextView errorView = findViewById(R.id.text_error);
    errorView.setVisibility(View.VISIBLE);
    errorView.setText(message);
  }

  private void loadPortal() {
    Intent intent = new Intent(this, MainActivity.class);
    startActivity(intent);
    // Disable animation
    overridePendingTransition(0, 0);
    // Finishing removes the login screen, so pressing back from MainActivity does not come back to
    // it.
    finish();
  }

  /**
   * Runs only after a successful SDK login; the token value goes to exchangeToken, and SDK errors
   * or exceptions are shown as the error text.
   */
  private void retrieveAccessToken() {
    try {
      AccessTokenDelegate accessTokenDelegate = new AccessTokenDelegate() {
        @Override
        public void handleAccessToken(Token token) {
          exchangeToken(token.getValue());
        }

        @Override
        public void onError(String message) {
          handleError(message);
        }
      };

      ConnectisSDK.Companion.useAccessToken(this, accessTokenDelegate);
    } catch (Exception e) {
      handleError(e.getMessage());
    }
  }

  /**
   * Clears any earlier error and shows the spinner before the SDK takes over; every end of the
   * flow either calls handleError or leaves for MainActivity.
   */
  private void login(ConnectisSDKConfiguration connectisSDKConfiguration) {
    findViewById(R.id.text_error).setVisibility(View.GONE);
    showProgress(true);

    try {
      AuthenticationResponseDelegate loginDelegate = new AuthenticationResponseDelegate() {


        @Override
        public void handleResponse(AuthenticationResponse authenticationResponse) {
          // The content of the response is not read here; success only starts the access-token
          // step.
          retrieveAccessToken();
        }

        @Override
        public void onCancel() {
          handleError(getString(R.string.error_login_cancelled));
        }
      };

      // Whether device authentication is enabled is read from the SDK and passed back into its
      // login call.
      boolean isDeviceAuthenticationEnabled = ConnectisSDK.Companion.isDeviceAuthenticationEnabled(this);

      ConnectisSDK.Companion.login(
        connectisSDKConfiguration,
        this,
        loginDelegate,
        null,
        isDeviceAuthenticationEnabled);

    } catch (Exception e) {
      handleError(e.getMessage());
    }
  }

  /**
   * true shows only the spinner and hides the scroll view and logo; false reverses all three.
   */
  private void showProgress(boolean show) {
    ProgressBar progressBar = findViewById(R.id.progress);
    ScrollView scrollView = findViewById(R.id.scrollview);
    ImageView imageView = findViewById(R.id.image_befrank);

    if (show) {
      progressBar.setVisibility(View.VISIBLE);
      scrollView.setVisibility(View.GONE);
      imageView.setVisibility(View.GONE);
    } else {
      progressBar.setVisibility(View.GONE);
      scrollView.setVisibility(View.VISIBLE);
      imageView.setVisibility(View.VISIBLE);
    }
  }
}
