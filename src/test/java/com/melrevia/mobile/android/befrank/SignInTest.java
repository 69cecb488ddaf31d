package com.melrevia.mobile.android.befrank;

import static com.melrevia.mobile.android.befrank.Host.app;
import static com.melrevia.mobile.android.befrank.Host.await;
import static com.melrevia.mobile.android.befrank.Host.nextStartedActivity;
import static com.melrevia.mobile.android.befrank.Host.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melrevia.mobile.android.befrank.service.KeystoreService;
import com.mivimex.sdk.ConnectisSDK;
import com.mivimex.sdk.api.authentication.AccessTokenDelegate;
import com.mivimex.sdk.api.authentication.AppResponseActivity;
import com.mivimex.sdk.api.authentication.Attribute;
import com.mivimex.sdk.api.authentication.AuthenticationResponse;
import com.mivimex.sdk.api.authentication.AuthenticationResponseDelegate;
import com.mivimex.sdk.api.authentication.DeviceAuthenticationResponseDelegate;
import com.mivimex.sdk.api.authentication.Token;
import com.mivimex.sdk.api.authentication.digid.DigidResponseActivity;
import com.mivimex.sdk.api.configuration.ConnectisSDKConfiguration;
import com.mivimex.sdk.api.exceptions.ResourceNotFoundException;
import com.mivimex.sdk.api.exceptions.UnexpectedException;
import com.mivimex.sdk.internal.authentication.login.LoginFlow;
import com.mivimex.sdk.internal.authentication.login.LoginServiceParameters;

import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

  /** What the SDK hands to the delegates given to login. */
  static class Outcome implements AuthenticationResponseDelegate, AccessTokenDelegate, DeviceAuthenticationResponseDelegate {
    final AtomicReference<Object> value = new AtomicReference<>();

    public void handleResponse(AuthenticationResponse response) { value.set(response); }
    public void onCancel() { value.set("cancel"); }
    public void handleAccessToken(Token token) { value.set(token); }
    public void onError(String message) { value.set(message); }
    public void onSuccess() { value.set("success"); }
    void handleError(Exception exception) { value.set(exception); }

    Object await() {
      Host.await(() -> value.get() != null);
      return value.get();
    }
  }

  @Before
  public void setUp() {
    installBrowserAndApps();
  }

  static void installBrowserAndApps() {
    PackageInfo browser = new PackageInfo();
    browser.packageName = "org.example.browser";
    browser.signatures = new Signature[]{new Signature("0102")};
    shadowOf(app().getPackageManager()).installPackage(browser);
    IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
    web.addCategory(Intent.CATEGORY_BROWSABLE);
    web.addCategory(Intent.CATEGORY_DEFAULT);
    web.addDataScheme("http");
    web.addDataScheme("https");
    Host.install(browser.packageName, web);
    IntentFilter brokerApp = new IntentFilter(Intent.ACTION_VIEW);
    brokerApp.addDataScheme(Uri.parse(StandInServer.BROKER_APP_LINK).getScheme());
    Host.install("org.example.digid", brokerApp);
    shadowOf(app()).clearNextStartedActivities();
  }

  /** Starts the activity the app or SDK just asked for, as the phone would. */
  static <T extends Activity> ActivityController<T> launch(Class<T> type) {
    Intent intent = nextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup();
  }

  /** The SDK's login activity and AppAuth's, which it started for the authorization. */
  static class Authorization {
    final ActivityController<com.mivimex.sdk.internal.authentication.login.LoginActivity> sdk =
      launch(com.mivimex.sdk.internal.authentication.login.LoginActivity.class);
    final Intent request = nextStartedActivity();
    final ActivityController<AuthorizationManagementActivity> management =
      Robolectric.buildActivity(AuthorizationManagementActivity.class, request).setup();
    /** What AppAuth opened: the browser at the authorize URL, or the broker app. */
    final Intent opened = nextStartedActivity();

    /** The user returns with the redirect, or without one (cancel); AppAuth's result goes to the SDK. */
    void finish(Intent redirect) {
      management.pause();
      if (redirect != null) {
        management.newIntent(redirect);
      }
      management.resume();
      shadowOf(sdk.get()).receiveResult(request, shadowOf(management.get()).getResultCode(), shadowOf(management.get()).getResultIntent());
    }

    /** The user signs in in the browser; the broker's redirect comes back through AppAuth's receiver. */
    void signInInBrowser(String user) throws Exception {
      OkHttpClient browser = new OkHttpClient.Builder().followRedirects(false).build();
      try (Response page = browser.newCall(new Request.Builder().url(opened.getDataString() + "&login_hint=" + user).build()).execute()) {
        assertEquals(302, page.code());
        Robolectric.buildActivity(RedirectUriReceiverActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(page.header("Location")))).setup();
      }
      finish(nextStartedActivity());
    }

    /** The broker app answers the SDK with the artifact for the session it was given. */
    void answerFromApp(Class<? extends Activity> receiver, String query) {
      Robolectric.buildActivity(receiver, new Intent(Intent.ACTION_VIEW, Uri.parse("com.mivimex.mobile://app-response?" + query))).setup();
      finish(nextStartedActivity());
    }

    String relayState() {
      return opened.getData().getQueryParameter("RelayState");
    }
  }

  private LoginActivity loginScreen() {
    Host.store();
    Intent intent = new Intent(app(), LoginActivity.class).putExtra("appConfiguration", Host.configuration());
    return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
  }

  private static String digidAppAnswer(String json) throws Exception {
    String data = Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP);
    return "app-app=" + URLEncoder.encode(URLEncoder.encode(data, "UTF-8"), "UTF-8");
  }

  static Outcome sdkLogin(LoginFlow flow, Outcome errors) {
    Outcome outcome = new Outcome();
    ConnectisSDKConfiguration configuration = flow == LoginFlow.WEB
      ? new ConnectisSDKConfiguration(server().issuer(), StandInServer.WEB_CLIENT_ID, StandInServer.REDIRECT_URI, "openid", null, null, flow)
      : new ConnectisSDKConfiguration(server().issuer(), StandInServer.APP_CLIENT_ID, StandInServer.REDIRECT_URI, "openid profile",
        server().httpUrl("/broker/acs/app"), server().httpUrl("/broker/acs/digid"), flow);
    AppCompatActivity caller = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    ConnectisSDK.Companion.login(configuration, caller, outcome, errors == null ? null : errors::handleError, false);
    return outcome;
  }

  @Test
  public void eidasButtonSignsInInTheBrowserAndOpensThePortalWithTheExchangedToken() throws Exception {
    LoginActivity screen = loginScreen();
    screen.findViewById(R.id.button_login_euro).performClick();
    assertEquals(new ConnectisSDKConfiguration(server().issuer(), StandInServer.WEB_CLIENT_ID, StandInServer.REDIRECT_URI, "openid", null, null, LoginFlow.WEB),
      LoginServiceParameters.Companion.getConnectisSDKConfiguration());

    Authorization authorization = new Authorization();
    assertEquals("org.example.browser", authorization.opened.getPackage());
    authorization.signInInBrowser("jan");

    assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    String portalToken = KeystoreService.getToken(Host.store());
    assertTrue(portalToken.length() > 10);
    assertNotEquals(LoginServiceParameters.Companion.getAccessToken().getValue(), portalToken);
  }

  @Test
  public void digidButtonSignsInThroughTheBrokerApp() throws Exception {
    LoginActivity screen = loginScreen();
    screen.findViewById(R.id.button_login).performClick();
    assertEquals(new ConnectisSDKConfiguration(server().issuer(), StandInServer.APP_CLIENT_ID, StandInServer.REDIRECT_URI, "openid profile",
      server().httpUrl("/broker/acs/app"), server().httpUrl("/broker/acs/digid"), LoginFlow.APP_TO_APP), LoginServiceParameters.Companion.getConnectisSDKConfiguration());

    Authorization authorization = new Authorization();
    assertTrue(authorization.opened.getDataString().startsWith(StandInServer.BROKER_APP_LINK));
    int acs = server().hits("/broker/acs/app");
    authorization.answerFromApp(AppResponseActivity.class, "RelayState=" + authorization.relayState() + "&SAMLart=jan");

    assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    assertEquals(acs + 1, server().hits("/broker/acs/app"));
    assertTrue(KeystoreService.getToken(Host.store()).length() > 10);
  }

  @Test
  public void cancelAndARefusedExchangeShowTheirMessageInsteadOfProgress() throws Exception {
    LoginActivity screen = loginScreen();
    TextView error = screen.findViewById(R.id.text_error);

    screen.findViewById(R.id.button_login_euro).performClick();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.progress).getVisibility());
    new Authorization().finish(null);
    assertEquals(screen.getString(R.string.error_login_cancelled), error.getText().toString());
    assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());

    screen.findViewById(R.id.button_login_euro).performClick();
    assertEquals(View.GONE, error.getVisibility());
    new Authorization().signInInBrowser("piet");
    await(() -> error.getVisibility() == View.VISIBLE);
    assertEquals(screen.getString(R.string.error_exchange_token), error.getText().toString());
    assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());
    assertNull(shadowOf(app()).getNextStartedActivity());
  }

  @Test
  public void webLoginAnswersWithTheSubjectAndTheOtherClaimsAsAttributes() throws Exception {
    Outcome outcome = sdkLogin(LoginFlow.WEB, null);
    new Authorization().signInInBrowser("jan");

    AuthenticationResponse response = (AuthenticationResponse) outcome.await();
    assertTrue(response.isSuccess());
    assertEquals("jan", response.getNameIdentifier());
    assertTrue(response.getAttributes().contains(new Attribute("client_id", StandInServer.WEB_CLIENT_ID)));
    assertTrue(response.getAttributes().contains(new Attribute("scope", "openid")));
  }

  @Test
  public void digidAppAnswerSignsInOrReportsTheAppsError() throws Exception {
    Outcome errors = new Outcome();
    Outcome outcome = sdkLogin(LoginFlow.APP_TO_APP, errors);
    Authorization authorization = new Authorization();
    authorization.answerFromApp(DigidResponseActivity.class,
      digidAppAnswer("{\"SAMLart\":\"jan\",\"RelayState\":\"" + authorization.relayState() + "\"}"));
    assertEquals("jan", ((AuthenticationResponse) outcome.await()).getNameIdentifier());

    Robolectric.buildActivity(DigidResponseActivity.class,
      new Intent(Intent.ACTION_VIEW, Uri.parse("com.mivimex.mobile://digid?" + digidAppAnswer("{\"ErrorMessage\":\"Geannuleerd\"}")))).setup();
    assertEquals("Geannuleerd", ((UnexpectedException) errors.await()).getMessage());

    errors.value.set(null);
    Robolectric.buildActivity(AppResponseActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("com.mivimex.mobile://app-response"))).setup();
    assertTrue(errors.await() instanceof ResourceNotFoundException);
  }

  @Test
  public void accessTokenIsRefreshedWhenItExpiresWithinTenSecondsAndAFailureIsReported() throws Exception {
    Outcome login = sdkLogin(LoginFlow.WEB, null);
    new Authorization().signInInBrowser("jan");
    login.await();
    Activity caller = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    String current = LoginServiceParameters.Companion.getAccessToken().getValue();

    Outcome fresh = new Outcome();
    LoginServiceParameters.Companion.setAccessToken(new Token(current, System.currentTimeMillis() + 60000));
    ConnectisSDK.Companion.useAccessToken(caller, fresh);
    assertEquals(current, ((Token) fresh.await()).getValue());

    Outcome refreshed = new Outcome();
    LoginServiceParameters.Companion.setAccessToken(new Token(current, System.currentTimeMillis() + 5000));
    ConnectisSDK.Companion.useAccessToken(caller, refreshed);
    Token token = (Token) refreshed.await();
    assertNotEquals(current, token.getValue());
    assertTrue(token.getExpiredAt() > System.currentTimeMillis() + 60000);

    Outcome failed = new Outcome();
    LoginServiceParameters.Companion.setAccessToken(new Token(current, System.currentTimeMillis()));
    LoginServiceParameters.Companion.setRefreshToken(new Token("not-issued", null));
    ConnectisSDK.Companion.useAccessToken(caller, failed);
    assertEquals("Error getting access token", failed.await());
  }
}
