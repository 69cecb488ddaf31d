/*
 * Tests the SDK's device authentication for a user signed in through the web flow: turning it on,
 * logging in with it, and turning it off. Before each test, signIn leaves the access and refresh
 * tokens in LoginServiceParameters. The enable helper calls
 * ConnectisSDK.enableDeviceAuthentication and answers the credential prompt that
 * DeviceAuthenticationActivity starts. The stored helper decrypts what the SDK wrote to the
 * "com.mivimex.sdk.userdata" preferences. The keyguard's secure flag, set through secureDevice,
 * decides whether enabling may go ahead at all.
 */
package com.melrevia.mobile.android.befrank;

import static com.melrevia.mobile.android.befrank.Host.app;
import static com.melrevia.mobile.android.befrank.Host.nextStartedActivity;
import static com.melrevia.mobile.android.befrank.Host.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.melrevia.mobile.android.befrank.SignInTest.Outcome;
import com.mivimex.sdk.ConnectisSDK;
import com.mivimex.sdk.api.authentication.AuthenticationResponse;
import com.mivimex.sdk.api.authentication.Token;
import com.mivimex.sdk.api.configuration.ConnectisSDKConfiguration;
import com.mivimex.sdk.api.exceptions.EncryptionException;
import com.mivimex.sdk.api.exceptions.ResourceNotFoundException;
import com.mivimex.sdk.internal.authentication.device.authentication.DeviceAuthenticationActivity;
import com.mivimex.sdk.internal.authentication.login.LoginActivity;
import com.mivimex.sdk.internal.authentication.login.LoginFlow;
import com.mivimex.sdk.internal.authentication.login.LoginServiceParameters;
import com.mivimex.sdk.internal.crypto.RSAEncryption;
import com.mivimex.sdk.internal.http.GsonProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.AndroidKeyStoreProvider;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceAuthenticationTest {

  /**
   * Boolean preference that the SDK sets when enabling succeeds and removes again on disabling, as
   * the tests assert.
   */
  private static final String ACTIVATED = "com.mivimex.device.authentication.activate";

  /**
   * The same preferences file the SDK writes the encrypted tokens into, read directly so the tests
   * can check the stored form.
   */
  private final SharedPreferences storage = app().getSharedPreferences("com.mivimex.sdk.userdata", Context.MODE_PRIVATE);
  /**
   * Callback of the sign-in login; the failing second disable in the last test is reported here.
   */
  private final Outcome errors = new Outcome();
  private AppCompatActivity caller;
  private Token accessToken;

  @Before
  public void signIn() throws Exception {
    // Installed before anything reaches the SDK's RSA encryption, which both enable and stored
    // depend on.
    AndroidKeyStoreProvider.install();
    SignInTest.installBrowserAndApps();
    // A plain activity, handed to the SDK calls that need one.
    caller = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    // The browser sign-in must happen between starting the login and awaiting it, because the
    // login only completes once the browser is done.
    Outcome login = SignInTest.sdkLogin(LoginFlow.WEB, errors);
    new SignInTest.Authorization().signInInBrowser("jan");
    login.await();
    // Kept as the baseline that the stored and restored tokens are compared with.
    accessToken = LoginServiceParameters.Companion.getAccessToken();
  }

  private static void secureDevice(boolean secure) {
    shadowOf(app().getSystemService(KeyguardManager.class)).setIsDeviceSecure(secure);
  }

  /** The SDK's activity asks for the device credential; the user confirms or cancels. */
  private static void answerCredentialPrompt(int result) {
    // Launching the SDK's activity makes it ask for the device credential at once, so the prompt
    // is the next activity started for a result.
    ActivityController<DeviceAuthenticationActivity> activity = SignInTest.launch(DeviceAuthenticationActivity.class);
    Intent prompt = shadowOf(activity.get()).getNextStartedActivityForResult().intent;
    assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, prompt.getAction());
    // Cleared so that the prompt is not picked up later by nextStartedActivity, which the login
    // test uses to find LoginActivity.
    shadowOf(app()).clearNextStartedActivities();
    // RESULT_CANCELED makes the SDK report "Device Authentication Activity received an invalid
    // requestCode", as the first test expects.
    shadowOf(activity.get()).receiveResult(prompt, result, null);
  }

  /**
   * A null promptResult means no prompt is answered, as on an unsecured device, where the SDK
   * fails before launching its activity.
   */
  private Object enable(Integer promptResult) {
    Outcome outcome = new Outcome();
    ConnectisSDK.Companion.enableDeviceAuthentication(caller, outcome);
    if (promptResult != null) {
      answerCredentialPrompt(promptResult);
    }
    // Returns whatever reached the callback: a message string on enabling, or an error.
    return outcome.await();
  }

  private Token stored(String key, String alias) {
    // Decrypts with the given key alias and then parses the JSON as a Token; decrypting with the
    // wrong alias throws EncryptionException.
    return GsonProvider.INSTANCE.getGson().fromJson(RSAEncryption.Companion.getShared().decrypt(alias, storage.getString(key, null)), Token.class);
  }

  @Test
  public void enablingStoresBothTokensEncryptedOnlyOnASecuredDeviceAfterThePrompt() {
    secureDevice(false);
    // With no device security the SDK refuses before any prompt, so nothing is answered.
    assertEquals("Device Security Not Found!", enable(null));
    secureDevice(true);
    assertEquals("Device Authentication Activity received an invalid requestCode", enable(Activity.RESULT_CANCELED));
    // A cancelled prompt must leave device authentication off.
    assertFalse(ConnectisSDK.Companion.isDeviceAuthenticationEnabled(caller));

    assertEquals("success", enable(Activity.RESULT_OK));
    assertTrue(storage.getBoolean(ACTIVATED, false));
    assertTrue(ConnectisSDK.Companion.isDeviceAuthenticationEnabled(caller));
    String encrypted = storage.getString("AccessTokenKey", null);
    // The stored value is ciphertext, so the plain token value must not appear in it.
    assertFalse(encrypted.contains(accessToken.getValue()));
    assertEquals(accessToken, stored("AccessTokenKey", "AccessTokenAlias"));
    assertEquals(LoginServiceParameters.Companion.getRefreshToken(), stored("RefreshTokenKey", "RefreshTokenAlias"));
    // Each token has its own key alias: the access token's ciphertext cannot be decrypted under
    // the refresh alias.
    assertThrows(EncryptionException.class, () -> RSAEncryption.Companion.getShared().decrypt("RefreshTokenAlias", encrypted));
  }

  @Test
  public void loginWithDeviceAuthenticationAnswersThroughUserInfoSignsInAgainOnA401AndReportsAFailedDiscovery() {
    secureDevice(true);
    enable(Activity.RESULT_OK);

    Outcome outcome = new Outcome();
    ConnectisSDK.Companion.login(LoginServiceParameters.Companion.getConnectisSDKConfiguration(), caller, outcome, null, true);
    answerCredentialPrompt(Activity.RESULT_OK);
    // The first login with device authentication answers with the signed-in user's name
    // identifier.
    assertEquals("jan", ((AuthenticationResponse) outcome.await()).getNameIdentifier());

    // Valid for another 60000 ms, so expiry plays no part; only the server's rejection of the
    // token sends the SDK back to the login screen.
    String revoked = GsonProvider.INSTANCE.getGson().toJson(new Token("revoked", System.currentTimeMillis() + 60000));
    storage.edit().putString("AccessTokenKey", RSAEncryption.Companion.getShared().encrypt("AccessTokenAlias", revoked)).commit();
    ConnectisSDK.Companion.login(LoginServiceParameters.Companion.getConnectisSDKConfiguration(), caller, outcome, null, true);
    answerCredentialPrompt(Activity.RESULT_OK);
    assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

    Outcome failed = new Outcome();
    // Issuer URL with "/missing" appended, so discovery fails and the outcome reports isSuccess()
    // false.
    ConnectisSDK.Companion.login(new ConnectisSDKConfiguration(server().issuer() + "/missing", StandInServer.WEB_CLIENT_ID,
      StandInServer.REDIRECT_URI, "openid", null, null, LoginFlow.WEB), caller, failed, null, true);
    answerCredentialPrompt(Activity.RESULT_OK);
    assertFalse(((AuthenticationResponse) failed.await()).isSuccess());
  }

  @Test
  public void disablingMovesTheStoredTokensBackIntoMemory() {
    secureDevice(true);
    enable(Activity.RESULT_OK);
    // Overwritten in memory to prove that disabling restores the token from storage rather than
    // keeping the current one.
    LoginServiceParameters.Companion.setAccessToken(new Token("replaced", null));

    ConnectisSDK.Companion.disableDeviceAuthentication(caller);
    assertEquals(accessToken, LoginServiceParameters.Companion.getAccessToken());
    assertNull(storage.getString("AccessTokenKey", null));
    assertNull(storage.getString("RefreshTokenKey", null));
    assertFalse(storage.contains(ACTIVATED));

    // A second disable finds nothing stored and reports ResourceNotFoundException.
    ConnectisSDK.Companion.disableDeviceAuthentication(caller);
    assertTrue(errors.await() instanceof ResourceNotFoundException);
  }
}
