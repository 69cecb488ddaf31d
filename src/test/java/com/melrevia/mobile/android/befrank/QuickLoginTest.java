/*
 * Robolectric tests of quick login: after a password login through the web page's JavaScript
 * bridge, the app offers to keep the credentials, then asks for a PIN and a fingerprint scan. PIN
 * dialogs are also shown on bare activities, wired to a TwoWayHandler that records each answer.
 * Digits are entered by clicking keypad buttons. Outcomes are read back from the KeystoreService
 * store and from the recorded answers. Before every test the device is made secure, with the
 * fingerprint permission, a detected sensor and one enrolled finger. Scan results are fed in
 * through the shadow FingerprintManager.
 */
package com.melrevia.mobile.android.befrank;

import static android.Manifest.permission.USE_FINGERPRINT;
import static com.melrevia.mobile.android.befrank.Host.app;
import static com.melrevia.mobile.android.befrank.Host.await;
import static com.melrevia.mobile.android.befrank.Host.nextStartedActivity;
import static com.melrevia.mobile.android.befrank.Host.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.melrevia.mobile.android.befrank.constants.ResourceIds;
import com.melrevia.mobile.android.befrank.fragment.BiometricsDialogFragment;
import com.melrevia.mobile.android.befrank.fragment.PincodeDialogFragment;
import com.melrevia.mobile.android.befrank.model.PinCodeMode;
import com.melrevia.mobile.android.befrank.service.KeystoreService;
import com.melrevia.mobile.android.befrank.service.TwoWayHandler;

import devliving.online.securedpreferencestore.SecuredPreferenceStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QuickLoginTest {

  /**
   * Handler calls in the order they happened; JUnit makes a new test object for each test, so
   * every test starts with an empty list.
   */
  private final List<String> answers = new ArrayList<>();
  /**
   * Given to every dialog built by pinDialog, so assertions compare answers against exact
   * sequences such as negative then positive.
   */
  private final TwoWayHandler handler = new TwoWayHandler() {
    public void positive() { answers.add("positive"); }
    public void negative() { answers.add("negative"); }
  };
  /**
   * The one store shared by the dialogs under test and by the KeystoreService reads in the
   * assertions.
   */
  private SecuredPreferenceStore store;
  /**
   * The scan results it is told to give (authenticationSucceeds, authenticationFails) go to the
   * FingerprintManager scan started last, such as the one the stub BiometricManager starts.
   */
  private ShadowFingerprintManager fingerprint;

  @Before
  public void secureDeviceWithFingerprint() {
    // Called before anything else; its return value is not used.
    server();
    shadowOf(app().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    shadowOf(app()).grantPermissions(USE_FINGERPRINT);
    fingerprint = Shadow.extract(app().getSystemService(FingerprintManager.class));
    // A detected sensor plus one enrolled fingerprint make the stub BiometricUtils hardware and
    // availability checks both return true.
    fingerprint.setIsHardwareDetected(true);
    fingerprint.setDefaultFingerprints(1);
    store = Host.store();
  }

  /**
   * Searches from the root view so views anywhere in the dialog's window are found; the fragment
   * must still have a view, or getView() gives null and this throws.
   */
  private static View view(Fragment fragment, int id) {
    return fragment.getView().getRootView().findViewById(id);
  }

  private static void type(Fragment pin, String digits) {
    for (char digit : digits.toCharArray()) {
      // Maps each character to its keypad button, e.g. '7' - '0' = 7 picks BUTTON_IDS[7]; only the
      // characters '0' to '9' give an index in 0..9.
      view(pin, ResourceIds.BUTTON_IDS[digit - '0']).performClick();
    }
  }

  private static String title(Fragment pin) {
    return ((TextView) view(pin, R.id.pincodeTitle)).getText().toString();
  }

  private static <T extends Fragment> T shown(AppCompatActivity activity, Class<T> type) {
    // Showing a dialog fragment commits asynchronously, so this waits until the fragment tagged
    // "tag" has the wanted type before it is cast and returned.
    await(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentByTag("tag")));
    return type.cast(activity.getSupportFragmentManager().findFragmentByTag("tag"));
  }

  private PincodeDialogFragment pinDialog(PinCodeMode mode) {
    // Each dialog gets its own fresh activity, so dialogs from earlier calls do not sit under the
    // same tag; handler and store are still shared through the fields.
    AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    new PincodeDialogFragment().setHandler(handler).setMode(mode).setPrefStore(store).show(activity.getSupportFragmentManager(), "tag");
    return shown(activity, PincodeDialogFragment.class);
  }

  @Test
  public void pageLoginStoresTheTokenAndOffersQuickLoginWithPinAndFingerprint() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Takes the intent that MainActivity started during setup off the queue before the page is
    // driven.
    nextStartedActivity();
    main.configureWebview();
    // The object registered as "ButtonHandler" is called directly, as the page's JavaScript would
    // call it.
    MainActivity.JavaScriptInterface page = (MainActivity.JavaScriptInterface)
      shadowOf((android.webkit.WebView) main.findViewById(R.id.activity_main_webview)).getJavascriptInterface("ButtonHandler");

    // Hits are counted before the call, so the wait below ends only once this login's request has
    // reached the server.
    int logins = server().hits("/portaal/api/login");
    page.login("jan", "fout");
    await(() -> server().hits("/portaal/api/login") == logins + 1);
    assertEquals("", KeystoreService.getAuthToken(store));
    // A wrong password stores no token and offers no dialog.
    assertNull(main.getSupportFragmentManager().findFragmentByTag("tag"));

    page.login("jan", "Welkom01");
    view(shown(main, BiometricsDialogFragment.class), R.id.button_no).performClick();
    await(() -> main.getSupportFragmentManager().findFragmentByTag("tag") == null);
    // Declining the offer closes the dialog and still stores no token.
    assertEquals("", KeystoreService.getAuthToken(store));

    page.login("jan", "Welkom01");
    view(shown(main, BiometricsDialogFragment.class), R.id.button_yes).performClick();
    assertTrue(KeystoreService.getAuthToken(store).length() > 10);
    assertEquals("jan", KeystoreService.getUsername(store));
    PincodeDialogFragment pin = shown(main, PincodeDialogFragment.class);
    assertEquals(main.getString(R.string.set_pincode_text), title(pin));
    // Ten digits are the five-digit PIN entered and then repeated; the PIN is stored only once the
    // repeat matches.
    type(pin, "1234512345");
    assertEquals("12345", KeystoreService.getPincode(store));
    fingerprint.authenticationSucceeds();
    assertTrue(KeystoreService.isFingerprintEnabled(store));

    // Logout must empty all four stored values, as the loop below checks.
    page.logout();
    for (String value : new String[]{KeystoreService.getAuthToken(store), KeystoreService.getUsername(store),
      KeystoreService.getPassword(store), KeystoreService.getPincode(store)}) {
      assertEquals("", value);
    }
  }

  @Test
  public void pinIsSetAfterTwoMatchingEntriesAndAskedAgainOnAMismatch() {
    PincodeDialogFragment pin = pinDialog(PinCodeMode.SET);
    type(pin, "12345");
    assertEquals(app().getString(R.string.repeat_pincode_text), title(pin));
    type(pin, "54321");
    // A mismatched repeat returns to the first prompt and stores nothing; it also produces the
    // "negative" answer expected below.
    assertEquals(app().getString(R.string.set_pincode_text), title(pin));
    assertEquals("", KeystoreService.getPincode(store));

    type(pin, "1234512345");
    assertEquals("12345", KeystoreService.getPincode(store));
    assertEquals(List.of("negative", "positive"), answers);
  }

  @Test
  public void enteredPinLogsInAndTheThirdWrongOneFails() {
    KeystoreService.setPincode(store, "12345");
    type(pinDialog(PinCodeMode.ENTER), "12345");
    assertEquals(List.of("positive"), answers);

    PincodeDialogFragment pin = pinDialog(PinCodeMode.ENTER);
    // Five digits go to each try: the backspace on an empty entry leaves it empty, and "1234"
    // minus one digit leaves "123". The next line then makes the wrong tries "12351" and "11112"
    // and leaves "2222" pending.
    view(pin, R.id.buttonBackspace).performClick();
    type(pin, "1234");
    view(pin, R.id.buttonBackspace).performClick();
    type(pin, "51111122222");
    assertEquals(List.of("positive"), answers);
    // The first 3 completes "22223", the third wrong try, which produces negative and closes the
    // dialog.
    type(pin, "33333");
    assertEquals(List.of("positive", "negative"), answers);
    assertFalse(pin.isAdded() && pin.getDialog().isShowing());
  }

  @Test
  public void settingsChangeThePinAndResetFails() {
    KeystoreService.setPincode(store, "12345");
    PincodeDialogFragment pin = pinDialog(PinCodeMode.ENTER);
    View settings = view(pin, R.id.settingsButton);

    settings.performClick();
    // While the PIN is being changed the change button is gone; entering the current PIN moves on
    // to setting a new one.
    view(pin, R.id.change_button).performClick();
    assertNull(view(pin, R.id.change_button));
    type(pin, "12345");
    assertEquals(app().getString(R.string.set_pincode_text), title(pin));
    type(pin, "6789067890");
    assertEquals("67890", KeystoreService.getPincode(store));
    assertEquals(app().getString(R.string.enter_pincode_text), title(pin));
    assertNotNull(view(pin, R.id.change_button));

    // Reset is checked last; by then the answers must be exactly one positive and one negative, in
    // that order.
    view(pin, R.id.reset_button).performClick();
    assertEquals(List.of("positive", "negative"), answers);
  }

  @Test
  public void fingerprintSwitchTurnsOnOnlyAfterASuccessfulScanAndTheScanLogsIn() {
    PincodeDialogFragment pin = pinDialog(PinCodeMode.ENTER);
    view(pin, R.id.settingsButton).performClick();
    Switch fingerprintSwitch = (Switch) view(pin, R.id.fingerprintSwitch);
    // The fingerprint setting row is shown on the device prepared in secureDeviceWithFingerprint.
    assertEquals(View.VISIBLE, view(pin, R.id.fingerprintSetting).getVisibility());

    assertFalse(fingerprintSwitch.isChecked());

    fingerprintSwitch.setChecked(true);
    // Turning the switch on starts a scan; a failed scan must switch it back off and leave
    // fingerprint login disabled.
    fingerprint.authenticationFails();
    assertFalse(fingerprintSwitch.isChecked());
    assertFalse(KeystoreService.isFingerprintEnabled(store));
    fingerprintSwitch.setChecked(true);
    // A hint such as "moved too fast" leaves the scan going.
    ((FingerprintManager.AuthenticationCallback) ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback"))
      .onAuthenticationHelp(FingerprintManager.FINGERPRINT_ACQUIRED_TOO_FAST, "Te snel");
    // After only a help message the switch stays on, waiting for the same scan to finish.
    assertTrue(fingerprintSwitch.isChecked());
    fingerprint.authenticationSucceeds();
    assertTrue(KeystoreService.isFingerprintEnabled(store));
    assertTrue(fingerprintSwitch.isChecked());

    PincodeDialogFragment enter = pinDialog(PinCodeMode.ENTER);
    assertEquals(View.VISIBLE, view(enter, R.id.buttonBiometric).getVisibility());
    // Advances the main looper clock by 500 ms so tasks posted with delays up to then run before
    // the scan result is fed in.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    fingerprint.authenticationSucceeds();
    assertEquals(List.of("positive"), answers);
  }
}
