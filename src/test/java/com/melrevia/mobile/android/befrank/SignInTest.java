/*
 * Robolectric tests of the sign-in screen and of the identity SDK it calls, run against
 * StandInServer in web and app-to-app flows. The test acts as the phone: it starts by hand each
 * activity the app or SDK requests, plays the browser with an OkHttp client, and plays other apps
 * through openLink, which resolves links with the package manager. Outcome collects whatever the
 * SDK calls back with. Order matters: a login is started, then an Authorization is built from the
 * next three started activities, then signInInBrowser, answerFromApp or finish completes it.
 */
package com.melrevia.mobile.android.befrank;

import static com.melrevia.mobile.android.befrank.Host.app;
import static com.melrevia.mobile.android.befrank.Host.await;
import static com.melrevia.mobile.android.befrank.Host.nextStartedActivity;
import static com.melrevia.mobile.android.befrank.Host.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melrevia.mobile.android.befrank.service.KeystoreService;
import com.mivimex.sdk.ConnectisSDK;
import com.mivimex.sdk.api.authentication.AccessTokenDelegate;
import com.mivimex.sdk.api.authentication.Attribute;
import com.mivimex.sdk.api.authentication.AuthenticationResponse;
import com.mivimex.sdk.api.authentication.AuthenticationResponseDelegate;
import com.mivimex.sdk.api.authentication.DeviceAuthenticationResponseDelegate;
import com.mivimex.sdk.api.authentication.Token;
import com.mivimex.sdk.api.configuration.ConnectisSDKConfiguration;
import com.mivimex.sdk.api.exceptions.RequestException;
import com.mivimex.sdk.api.exceptions.ResourceNotFoundException;
import com.mivimex.sdk.api.exceptions.UnexpectedException;
import com.mivimex.sdk.api.exceptions.UserInfoRefreshException;
import com.mivimex.sdk.internal.authentication.login.AuthenticationResponseParser;
import com.mivimex.sdk.internal.authentication.login.LoginFlow;
import com.mivimex.sdk.internal.authentication.login.LoginServiceParameters;
import com.mivimex.sdk.internal.commons.TokensUtil;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.AuthorizationServiceDiscovery;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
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
    /**
     * Each callback overwrites the last value; tests set it back to null before waiting for a
     * later one.
     */
    final AtomicReference<Object> value = new AtomicReference<>();

    public void handleResponse(AuthenticationResponse response) { value.set(response); }
    public void onCancel() { value.set("cancel"); }
    public void handleAccessToken(Token token) { value.set(token); }
    public void onError(String message) { value.set(message); }
    public void onSuccess() { value.set("success"); }
    /**
     * Not a delegate method; sdkLogin passes it as the SDK's error callback through
     * errors::handleError.
     */
    void handleError(Exception exception) { value.set(exception); }

    Object await() {
      // Returns at once if a value is already set, so a value left from an earlier step must be
      // cleared first.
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
    // The package is given a signature so its PackageInfo carries one.
    browser.signatures = new Signature[]{new Signature("0102")};
    shadowOf(app().getPackageManager()).installPackage(browser);
    // VIEW with BROWSABLE and DEFAULT for http and https is the filter a browser declares, so web
    // links resolve to this package.
    IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
    web.addCategory(Intent.CATEGORY_BROWSABLE);
    web.addCategory(Intent.CATEGORY_DEFAULT);
    web.addDataScheme("http");
    web.addDataScheme("https");
    Host.install(browser.packageName, web);
    IntentFilter brokerApp = new IntentFilter(Intent.ACTION_VIEW);
    brokerApp.addDataScheme(Uri.parse(StandInServer.BROKER_APP_LINK).getScheme());
    Host.install("org.example.digid", brokerApp);
    // Emptied so that nextStartedActivity sees only activities started after this point.
    shadowOf(app()).clearNextStartedActivities();
  }

  /** Starts the activity the app or SDK just asked for, as the phone would. */
  static <T extends Activity> ActivityController<T> launch(Class<T> type) {
    // Fails if the next started intent is for another class, so calls must follow the order in
    // which activities were started.
    Intent intent = nextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup();
  }

  /** The SDK's login activity and AppAuth's, which it started for the authorization. */
  static class Authorization {
    /**
     * Fields initialise in declaration order: the SDK's login activity is started first, then the
     * intent it started is taken as request, then AppAuth's activity is built from it, and then
     * whatever that opened is taken. Nothing else may start in between.
     */
    final ActivityController<com.mivimex.sdk.internal.authentication.login.LoginActivity> sdk =
      launch(com.mivimex.sdk.internal.authentication.login.LoginActivity.class);
    final Intent request = nextStartedActivity();
    final ActivityController<AuthorizationManagementActivity> management =
      Robolectric.buildActivity(AuthorizationManagementActivity.class, request).setup();
    /** What AppAuth opened: the browser at the authorize URL, or the broker app. */
    final Intent opened = nextStartedActivity();

    /** The user returns with the redirect, or without one (cancel); AppAuth's result goes to the SDK. */
    void finish(Intent redirect) {
      // Pausing and then resuming, with or without a new intent, mimics the user coming back;
      // resuming with no redirect makes AppAuth's activity end as cancelled. Its result code and
      // intent are then given to the SDK activity as the result for request.
      management.pause();
      if (redirect != null) {
        management.newIntent(redirect);
      }
      management.resume();
      shadowOf(sdk.get()).receiveResult(request, shadowOf(management.get()).getResultCode(), shadowOf(management.get()).getResultIntent());
    }

    /** The user signs in in the browser; the broker's redirect comes back through AppAuth's receiver. */
    void signInInBrowser(String user) throws Exception {
      // Redirects are not followed, so the 302's Location can be opened as a link into the app;
      // "&" works because the authorize URL already has a query.
      OkHttpClient browser = new OkHttpClient.Builder().followRedirects(false).build();
      try (Response page = browser.newCall(new Request.Builder().url(opened.getDataString() + "&login_hint=" + user).build()).execute()) {
        assertEquals(302, page.code());
        openLink(page.header("Location"));
      }
      // The redirect opened through openLink starts another activity, whose intent is AppAuth's
      // return.
      finish(nextStartedActivity());
    }

    /** The broker app or the DigiD app answers the SDK with the artifact for the session it was given. */
    void answerFromApp(String link) throws Exception {
      openLink(link);
      finish(nextStartedActivity());
    }

    String relayState() {
      // The session's RelayState from the opened link, put into answer links so that they match
      // this login.
      return opened.getData().getQueryParameter("RelayState");
    }
  }

  /** The app's return links for the broker app's and the DigiD app's answers. */
  static final String BROKER_APP_ANSWER = "com.melrevia.mobile.android.befrank://app-response";
  static final String DIGID_APP_ANSWER = "com.melrevia.mobile.android.befrank://digid-response";

  /** Another app opens the link: the package manager picks the app's activity for it, as startActivity would. */
  static void openLink(String link) throws Exception {
    // BROWSABLE and MATCH_DEFAULT_ONLY resolve the link as an outside app would. A link no
    // activity takes gives a null target and throws, and one taken by another package fails the
    // assertion.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
    ResolveInfo target = app().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    assertEquals(app().getPackageName(), target.activityInfo.packageName);
    intent.setClassName(app(), target.activityInfo.name);
    Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent).setup();
  }

  private LoginActivity loginScreen() {
    // Called before the screen is built; its return value is not used.
    Host.store();
    Intent intent = new Intent(app(), LoginActivity.class).putExtra("appConfiguration", Host.configuration());
    return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
  }

  private static String digidAppAnswer(String json) throws Exception {
    // The JSON goes into Base64 without line breaks and is then URL-encoded twice; "{}" becomes
    // "e30=", then "e30%3D", then "e30%253D", giving "?app-app=e30%253D".
    String data = Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP);
    return "?app-app=" + URLEncoder.encode(URLEncoder.encode(data, "UTF-8"), "UTF-8");
  }

  static Outcome sdkLogin(LoginFlow flow, Outcome errors) {
    // Uses the server's own issuer and an app ACS that answers.
    return sdkLogin(flow, errors, server().issuer(), true);
  }

  static Outcome sdkLogin(LoginFlow flow, Outcome errors, String issuer, boolean reachableAcs) {
    Outcome outcome = new Outcome();
    // With reachableAcs false, the app ACS is a local port with no listener, so the artifact can't
    // be posted.
    String appAcs = reachableAcs ? server().httpUrl("/broker/acs/app") : unreachable();
    // WEB uses the web client, scope "openid" and no ACS URLs; APP_TO_APP uses the app client,
    // "openid profile" and both ACS URLs.
    ConnectisSDKConfiguration configuration = flow == LoginFlow.WEB
      ? new ConnectisSDKConfiguration(issuer, StandInServer.WEB_CLIENT_ID, StandInServer.REDIRECT_URI, "openid", null, null, flow)
      : new ConnectisSDKConfiguration(issuer, StandInServer.APP_CLIENT_ID, StandInServer.REDIRECT_URI, "openid profile",
        appAcs, server().httpUrl("/broker/acs/digid"), flow);
    AppCompatActivity caller = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    // With no errors collector, null is passed as the error callback; the Outcome is returned at
    // once and filled later.
    ConnectisSDK.Companion.login(configuration, caller, outcome, errors == null ? null : errors::handleError, false);
    return outcome;
  }

  @Test
  public void eidasButtonSignsInInTheBrowserAndOpensThePortalWithTheExchangedToken() throws Exception {
    LoginActivity screen = loginScreen();
    screen.findViewById(R.id.button_login_euro).performClick();
    // The eIDAS button must configure the web flow exactly as sdkLogin does for WEB.
    assertEquals(new ConnectisSDKConfiguration(server().issuer(), StandInServer.WEB_CLIENT_ID, StandInServer.REDIRECT_URI, "openid", null, null, LoginFlow.WEB),
      LoginServiceParameters.Companion.getConnectisSDKConfiguration());

    Authorization authorization = new Authorization();
    // In the web flow, AppAuth opens the installed browser rather than an app.
    assertEquals("org.example.browser", authorization.opened.getPackage());
    authorization.signInInBrowser("jan");

    assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    String portalToken = KeystoreService.getToken(Host.store());
    assertTrue(portalToken.length() > 10);
    // The portal token must differ from the SDK's access token, showing it came from an exchange
    // and not a copy.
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
    authorization.answerFromApp(BROKER_APP_ANSWER + "?RelayState=" + authorization.relayState() + "&SAMLart=jan");

    assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    // The artifact must reach the app ACS exactly once.
    assertEquals(acs + 1, server().hits("/broker/acs/app"));
    assertTrue(KeystoreService.getToken(Host.store()).length() > 10);
  }

  @Test
  public void cancelAndARefusedExchangeShowTheirMessageInsteadOfProgress() throws Exception {
    LoginActivity screen = loginScreen();
    TextView error = screen.findViewById(R.id.text_error);

    screen.findViewById(R.id.button_login_euro).performClick();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.progress).getVisibility());
    // Returning without a redirect cancels the login.
    new Authorization().finish(null);
    assertEquals(screen.getString(R.string.error_login_cancelled), error.getText().toString());
    assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());

    screen.findViewById(R.id.button_login_euro).performClick();
    // A new attempt hides the old error.
    assertEquals(View.GONE, error.getVisibility());
    new Authorization().signInInBrowser("piet");
    // The exchange for "piet" runs asynchronously, so the error is awaited; no portal activity may
    // start after it.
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
    // Claims other than the subject come back as attributes, e.g. client_id and scope.
    assertTrue(response.getAttributes().contains(new Attribute("client_id", StandInServer.WEB_CLIENT_ID)));
    assertTrue(response.getAttributes().contains(new Attribute("scope", "openid")));
  }

  /** A URL on this machine where nothing listens. */
  static String unreachable() {
    // Port 0 lets the system pick a free port; the socket closes when the try block ends, leaving
    // no listener there. An IOException is rethrown unchecked so callers need no throws clause.
    try (ServerSocket socket = new ServerSocket(0)) {
      return "http://localhost:" + socket.getLocalPort() + "/";
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Test
  public void webLoginReportsAFailedDiscoveryOrUserInfoAndKeepsNestedClaims() throws Exception {
    // A wrong issuer path makes discovery fail; the SDK's login activity must still be launched,
    // answer with an unsuccessful response and finish.
    Outcome failed = sdkLogin(LoginFlow.WEB, null, server().issuer() + "/missing", true);
    ActivityController<com.mivimex.sdk.internal.authentication.login.LoginActivity> sdk =
      launch(com.mivimex.sdk.internal.authentication.login.LoginActivity.class);
    assertFalse(((AuthenticationResponse) failed.await()).isSuccess());
    assertTrue(sdk.get().isFinishing());

    String nowhere = unreachable();
    // Every endpoint points at the unreachable URL, so the user-info request below fails without
    // an HTTP answer.
    JSONObject discovery = new JSONObject().put("issuer", server().issuer()).put("authorization_endpoint", nowhere)
      .put("token_endpoint", nowhere).put("userinfo_endpoint", nowhere).put("jwks_uri", nowhere)
      .put("response_types_supported", new JSONArray().put("code")).put("subject_types_supported", new JSONArray().put("public"))
      .put("id_token_signing_alg_values_supported", new JSONArray().put("RS256"));
    AtomicReference<UserInfoRefreshException> noAnswer = new AtomicReference<>();
    TokensUtil.Companion.userInfoRequest(new Token("token", null), new AuthorizationServiceConfiguration(new AuthorizationServiceDiscovery(discovery)),
      (response, ex) -> { noAnswer.set(ex); return Unit.INSTANCE; });
    await(() -> noAnswer.get() != null);
    // With no server answer, the exception code must not be 401.
    assertNotEquals(401, noAnswer.get().getCode());

    JsonObject claims = JsonParser.parseString("{\"sub\":\"jan\",\"address\":{\"locality\":\"Utrecht\"},\"amr\":[\"pwd\",\"app\"]}").getAsJsonObject();
    // Nested claims are kept as JSON text, an object as {"locality":"Utrecht"} and an array as
    // ["pwd","app"]; "sub" gives no attribute, so exactly two are listed.
    assertEquals(List.of(new Attribute("address", "{\"locality\":\"Utrecht\"}"), new Attribute("amr", "[\"pwd\",\"app\"]")),
      AuthenticationResponseParser.Companion.getShared().processUserInfoResponse(claims).getAttributes());
  }

  @Test
  public void brokerAppArtifactReachesTheBrokerUnchanged() throws Exception {
    Outcome outcome = sdkLogin(LoginFlow.APP_TO_APP, null);
    Authorization authorization = new Authorization();
    // URLEncoder turns "jan+de/vries" into "jan%2Bde%2Fvries"; the name identifier must come back
    // as the raw string.
    authorization.answerFromApp(BROKER_APP_ANSWER + "?RelayState=" + authorization.relayState() + "&SAMLart=" + URLEncoder.encode("jan+de/vries", "UTF-8"));
    assertEquals("jan+de/vries", ((AuthenticationResponse) outcome.await()).getNameIdentifier());
  }

  @Test
  public void digidAppAnswerSignsInOrReportsTheAppsError() throws Exception {
    Outcome errors = new Outcome();
    Outcome outcome = sdkLogin(LoginFlow.APP_TO_APP, errors);
    Authorization authorization = new Authorization();
    // The DigiD app's answer is Base64 JSON holding the artifact and this session's RelayState.
    authorization.answerFromApp(DIGID_APP_ANSWER + digidAppAnswer("{\"SAMLart\":\"jan\",\"RelayState\":\"" + authorization.relayState() + "\"}"));
    assertEquals("jan", ((AuthenticationResponse) outcome.await()).getNameIdentifier());

    // An answer holding only ErrorMessage goes to the error callback as an UnexpectedException
    // with that message.
    openLink(DIGID_APP_ANSWER + digidAppAnswer("{\"ErrorMessage\":\"Geannuleerd\"}"));
    assertEquals("Geannuleerd", ((UnexpectedException) errors.await()).getMessage());

    errors.value.set(null);
    int acs = server().hits("/broker/acs/digid");
    // A DigiD answer with plain query parameters instead of app-app is refused without calling the
    // DigiD ACS, and nothing is started.
    openLink(DIGID_APP_ANSWER + "?SAMLart=jan&RelayState=" + authorization.relayState());
    assertTrue(((UnexpectedException) errors.await()).getMessage().startsWith("Invalid url supplied"));
    assertEquals(acs, server().hits("/broker/acs/digid"));
    assertNull(shadowOf(app()).getNextStartedActivity());

    errors.value.set(null);
    // A broker answer with no parameters at all gives ResourceNotFoundException.
    openLink(BROKER_APP_ANSWER);
    assertTrue(errors.await() instanceof ResourceNotFoundException);

    errors.value.set(null);
    // A new login whose app ACS is unreachable reports a RequestException when the broker answers.
    sdkLogin(LoginFlow.APP_TO_APP, errors, server().issuer(), false);
    openLink(BROKER_APP_ANSWER + "?RelayState=" + authorization.relayState() + "&SAMLart=jan");
    assertTrue(errors.await() instanceof RequestException);
  }

  @Test
  public void accessTokenIsRefreshedWhenItExpiresWithinTenSecondsAndAFailureIsReported() throws Exception {
    Outcome login = sdkLogin(LoginFlow.WEB, null);
    new Authorization().signInInBrowser("jan");
    login.await();
    Activity caller = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    String current = LoginServiceParameters.Companion.getAccessToken().getValue();

    Outcome fresh = new Outcome();
    // Expiring in 60 s, the token is outside the ten-second window and comes back unchanged.
    LoginServiceParameters.Companion.setAccessToken(new Token(current, System.currentTimeMillis() + 60000));
    ConnectisSDK.Companion.useAccessToken(caller, fresh);
    assertEquals(current, ((Token) fresh.await()).getValue());

    Outcome refreshed = new Outcome();
    // Expiring in 5 s, the token must be refreshed, and the new one must last more than 60 s.
    LoginServiceParameters.Companion.setAccessToken(new Token(current, System.currentTimeMillis() + 5000));
    ConnectisSDK.Companion.useAccessToken(caller, refreshed);
    Token token = (Token) refreshed.await();
    assertNotEquals(current, token.getValue());
    assertTrue(token.getExpiredAt() > System.currentTimeMillis() + 60000);

    Outcome failed = new Outcome();
    LoginServiceParameters.Companion.setAccessToken(new Token(current, System.currentTimeMillis()));
    // An expired token with a refresh token the server never issued makes the refresh fail; the
    // message arrives through onError.
    LoginServiceParameters.Companion.setRefreshToken(new Token("not-issued", null));
    ConnectisSDK.Companion.useAccessToken(caller, failed);
    assertEquals("Error getting access token", failed.await());
  }
}
