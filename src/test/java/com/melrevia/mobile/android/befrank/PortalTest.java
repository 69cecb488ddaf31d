/*
 * Tests WebApplicationActivity, which shows the web portal, together with the MainActivity start
 * that fetches the configuration before opening it. The portal helper stores a token in the
 * secured preference store and starts the activity with the configuration and portal URL. The
 * tests then call the activity's WebViewClient and WebChromeClient hooks directly, as the WebView
 * would. Two shadows are installed: one records every script the app runs in the page, and one
 * answers file chooser results.
 */
package com.melrevia.mobile.android.befrank;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.melrevia.mobile.android.befrank.Host.app;
import static com.melrevia.mobile.android.befrank.Host.await;
import static com.melrevia.mobile.android.befrank.Host.nextStartedActivity;
import static com.melrevia.mobile.android.befrank.Host.server;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.melrevia.mobile.android.befrank.service.KeystoreService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

/**
 * Both shadows replace Robolectric's own for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PortalTest.ScriptRecordingWebView.class, PortalTest.FileChooserResult.class})
public class PortalTest {

  /** Robolectric's WebView, keeping every script the app runs in the page. */
  @Implements(WebView.class)
  public static class ScriptRecordingWebView extends ShadowWebView {
    /**
     * Static and shared across all WebView instances, so setUp clears it to make script positions
     * count from the first script of each test.
     */
    static final List<String> scripts = new ArrayList<>();

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      // Recorded before delegating, so the script is kept even if Robolectric's own evaluation
      // does nothing with it.
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  /** The phone's WebView provider reads the chooser's answer; Robolectric has no provider. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class FileChooserResult {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
      // A single Uri only for RESULT_OK with data; a cancel or an empty result gives null, which
      // the file chooser test hands on to the page.
      return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
    }
  }

  // The portal's start page; the back test treats it like the login page.
  private final String portalUrl = server().httpUrl("/portaal/deelnemer/#/");

  @Before
  public void setUp() {
    ScriptRecordingWebView.scripts.clear();
  }

  private WebApplicationActivity portal(String token) {
    // The token must be stored before the activity is built, because the activity reads it while
    // starting; an empty token sends the user to the login screen.
    KeystoreService.setToken(Host.store(), token);
    Intent intent = new Intent(app(), WebApplicationActivity.class)
      .putExtra("appConfiguration", Host.configuration()).putExtra("portalUrl", portalUrl);
    return Robolectric.buildActivity(WebApplicationActivity.class, intent).setup().get();
  }

  private static WebView webView(Activity activity) {
    return activity.findViewById(R.id.webView);
  }

  private static WebViewClient client(Activity activity) {
    return shadowOf(webView(activity)).getWebViewClient();
  }

  @Test
  public void startFetchesTheConfigurationAndOpensThePortal() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    Intent portal = nextStartedActivity();
    assertEquals(WebApplicationActivity.class.getName(), portal.getComponent().getClassName());
    assertEquals(portalUrl, portal.getStringExtra("portalUrl"));
    assertEquals(StandInServer.WEB_CLIENT_ID, new JSONObject(portal.getStringExtra("appConfiguration")).getString("eidasClientId"));
    assertTrue(main.isFinishing());
  }

  @Test
  public void startStaysOnAConfigurationWithoutAFieldOrWithoutAnAnswerAndOffersARetry() {
    // The configuration requests for these two version names fail in the two ways the test name
    // describes.
    for (String version : new String[]{"4.9.0", "7.0.0"}) {
      // MainActivity builds its configuration path from the installed version name, so changing it
      // here selects the failing answer.
      shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = version;
      String path = StandInServer.CONFIG_PATH + version;
      // The hit count taken beforehand lets the test wait for the new request without depending on
      // earlier tests.
      int asked = server().hits(path);
      MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

      await(() -> server().hits(path) > asked);
      // Waiting another 500 ms gives a late start of the portal the chance to show, so the null
      // check below means something.
      long settled = System.currentTimeMillis() + 500;
      await(() -> System.currentTimeMillis() > settled);
      assertNull(shadowOf(app()).getNextStartedActivity());
      assertFalse(main.isFinishing());

      AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
      assertTrue(error.isShowing());
      error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      // The retry must send a fresh request and replace the error dialog with a new one.
      await(() -> server().hits(path) > asked + 1 && ShadowDialog.getLatestDialog() != error);
    }
  }

  @Test
  public void portalWithoutATokenOpensTheLoginScreen() {
    WebApplicationActivity activity = portal("");

    Intent login = nextStartedActivity();
    assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    assertEquals(Host.configuration(), login.getStringExtra("appConfiguration"));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void portalPutsTheTokenIntoTheFirstLoadAndShowsTheSecond() {
    WebApplicationActivity activity = portal("portal-token");
    WebView webView = webView(activity);
    View progress = activity.findViewById(R.id.progress);
    // The page loads hidden behind the progress view until the token is in place.
    assertEquals(portalUrl, shadowOf(webView).getLastLoadedUrl());
    assertEquals(View.VISIBLE, progress.getVisibility());
    assertEquals(View.GONE, webView.getVisibility());

    // The first finished load writes the token into sessionStorage and reloads; the first recorded
    // script sets the token and the third reloads.
    client(activity).onPageFinished(webView, portalUrl);
    assertTrue(ScriptRecordingWebView.scripts.get(0).contains("sessionStorage.setItem('deelnemer_token', 'portal-token')"));
    assertTrue(ScriptRecordingWebView.scripts.get(2).contains("location.reload()"));
    assertEquals(View.VISIBLE, progress.getVisibility());

    // The second finished load, after the reload, hides the progress view and shows the page.
    client(activity).onPageFinished(webView, portalUrl);
    assertEquals(View.GONE, progress.getVisibility());
    assertEquals(View.VISIBLE, webView.getVisibility());
  }

  @Test
  public void pageLogoutRemovesTheTokenAndOpensTheLoginScreen() {
    WebApplicationActivity activity = portal("portal-token");

    ((WebApplicationActivity.JavaScriptInterface) shadowOf(webView(activity)).getJavascriptInterface("android")).logoutHandler();

    assertEquals("", KeystoreService.getToken(Host.store()));
    assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void downloadIsSavedOpenedInAViewerAndDeletedAfterwards() throws Exception {
    // A token obtained from the exchange endpoint, so the server accepts the download request.
    WebApplicationActivity activity = portal(Host.portalToken());
    shadowOf(app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
    // The activity saves downloads into this folder, so it must exist first.
    File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
    downloads.mkdirs();
    // Maps the pdf extension to its MIME type, so the viewer intent gets type application/pdf.
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
    IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
    pdf.addCategory(Intent.CATEGORY_DEFAULT);
    pdf.addDataType("application/pdf");
    // Installs a pdf viewer, so the view intent resolves to an activity.
    Host.install("org.example.pdfviewer", pdf);

    // Loading a download URL starts the download; the file name comes from the regeling parameter,
    // so 123 becomes 123.pdf.
    client(activity).onLoadResource(webView(activity), server().httpUrl("/portaal/api/download?regeling=123"));

    ShadowActivity shadow = shadowOf(activity);
    await(() -> shadow.peekNextStartedActivityForResult() != null);
    Intent viewer = shadow.getNextStartedActivityForResult().intent;
    File file = new File(downloads, "123.pdf");
    assertEquals(Uri.fromFile(file), viewer.getData());
    assertEquals("application/pdf", viewer.getType());
    assertTrue(new String(Files.readAllBytes(file.toPath())).startsWith("%PDF-1.4\n% Regeling 123 van jan"));

    // The viewer's result makes the activity delete the saved file.
    shadow.receiveResult(viewer, Activity.RESULT_OK, null);
    assertFalse(file.exists());

    // The next start of the app fetches its configuration again and opens the portal.
    shadowOf(app()).clearNextStartedActivities();
    // The configuration path for the current version; the hit count must rise by exactly one.
    String config = StandInServer.CONFIG_PATH + BuildConfig.VERSION_NAME;
    int asked = server().hits(config);
    Robolectric.buildActivity(MainActivity.class).setup();
    assertEquals(WebApplicationActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    assertEquals(asked + 1, server().hits(config));
  }

  @Test
  public void downloadWithoutViewerOrPermissionOrWithAForeignNameShowsNothing() {
    WebApplicationActivity activity = portal(Host.portalToken());
    new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
    shadowOf(app()).grantPermissions(WRITE_EXTERNAL_STORAGE);

    // No viewer is installed in this test, so the download ends in the warning toast.
    client(activity).onLoadResource(webView(activity), server().httpUrl("/portaal/api/download?regeling=456"));
    await(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals(activity.getString(R.string.no_supported_intent_installed_warning), ShadowToast.getTextOfLatestToast());

    int downloads = server().hits("/portaal/api/download");
    // A name that climbs out of the folder is neither fetched (the hit count stays the same) nor
    // written outside it.
    client(activity).onLoadResource(webView(activity), server().httpUrl("/portaal/api/download?regeling=../../escaped"));
    assertFalse(new File(Environment.getExternalStorageDirectory().getParentFile(), "escaped.pdf").exists());
    assertEquals(downloads, server().hits("/portaal/api/download"));

    shadowOf(app()).denyPermissions(WRITE_EXTERNAL_STORAGE);
    client(activity).onLoadResource(webView(activity), server().httpUrl("/portaal/api/transactions/download"));
    // Without the permission the activity asks for it instead of downloading.
    assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    // Request code 200 is the one the activity handles; a denial shows the storage warning.
    activity.onRequestPermissionsResult(200, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
    assertEquals(activity.getString(R.string.external_file_storage_warning), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void mailLinkOpensAMailAppWithAllFields() {
    WebApplicationActivity activity = portal("portal-token");

    // Recipients are split on ';', '+' becomes a space and %21 becomes '!', as the extras below
    // check.
    assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity),
      "mailto:a@example.nl;b@example.nl?cc=c@example.nl&bcc=d@example.nl&subject=Mijn+vraag&body=Hallo%21"));

    Intent mail = nextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertArrayEquals(new String[]{"a@example.nl", "b@example.nl"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertArrayEquals(new String[]{"c@example.nl"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
    assertArrayEquals(new String[]{"d@example.nl"}, mail.getStringArrayExtra(Intent.EXTRA_BCC));
    assertEquals("Mijn vraag", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("Hallo!", mail.getStringExtra(Intent.EXTRA_TEXT));

    // A field left empty at the end of the link is left out.
    assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "mailto:a@example.nl?subject=Vraag&body="));
    mail = nextStartedActivity();
    assertEquals("Vraag", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    assertFalse(mail.hasExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void pensionOverviewHostsOpenOutsideAndOtherLinksStay() {
    WebApplicationActivity activity = portal("portal-token");

    for (String host : new String[]{"www", "demo", "acc"}) {
      // These three hosts open outside the app with ACTION_VIEW; a lookalike host and the portal's
      // own pages stay in the WebView.
      String url = "https://" + host + ".mijnpensioenoverzicht.nl/overzicht";
      assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), url));
      Intent outside = nextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, outside.getAction());
      assertEquals(url, outside.getDataString());
    }
    assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), "https://mijnpensioenoverzicht.nl.example/"));
    assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), server().httpUrl("/portaal/deelnemer/#/documenten")));
    // Neither of the links kept in the WebView started anything.
    assertNull(shadowOf(app()).getNextStartedActivity());
  }

  @Test
  public void fileChooserHandsTheChosenFileOrNullToThePage() {
    WebApplicationActivity activity = portal("portal-token");
    AtomicReference<Uri[]> chosen = new AtomicReference<>();
    AtomicBoolean answered = new AtomicBoolean();
    ValueCallback<Uri[]> callback = value -> { chosen.set(value); answered.set(true); };

    Uri file = Uri.parse("content://documents/42");
    // Two rounds: a chosen file, then a cancel with no data.
    for (Intent result : new Intent[]{new Intent().setData(file), null}) {
      answered.set(false);
      assertTrue(shadowOf(webView(activity)).getWebChromeClient().onShowFileChooser(webView(activity), callback, null));
      Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
      assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
      assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

      // A cancel goes through FileChooserResult and reaches the callback as null.
      shadowOf(activity).receiveResult(chooser, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
      assertTrue(answered.get());
      assertArrayEquals(result == null ? null : new Uri[]{file}, chosen.get());
    }
  }

  @Test
  public void backGoesBackInThePageExceptOnLoginAndTheStartPage() {
    WebApplicationActivity activity = portal("portal-token");
    WebView webView = webView(activity);
    shadowOf(webView).setCanGoBack(true);

    // On the login page and the start page, back does not go back in the page; it finishes the
    // activity.
    for (String page : new String[]{"/portaal/login", "/portaal/deelnemer/#/"}) {
      webView.loadUrl(server().httpUrl(page));
      activity.onBackPressed();
      assertEquals(0, shadowOf(webView).getGoBackInvocations());
    }
    assertTrue(activity.isFinishing());

    webView.loadUrl(server().httpUrl("/portaal/deelnemer/#/documenten"));
    activity.onBackPressed();
    // On any other page back goes back in the WebView once.
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
  }

  @Test
  public void pageWithAnInvalidCertificateIsRefused() {
    WebApplicationActivity activity = portal("portal-token");
    AtomicBoolean cancelled = new AtomicBoolean();
    // proceed throws, so the test fails if the client accepts the page.
    SslErrorHandler handler = new SslErrorHandler() {
      @Override
      public void cancel() { cancelled.set(true); }

      @Override
      public void proceed() { throw new AssertionError("proceeded"); }
    };

    // An untrusted certificate must make the client cancel the load.
    client(activity).onReceivedSslError(webView(activity), handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, portalUrl));
    assertTrue(cancelled.get());
  }
}
