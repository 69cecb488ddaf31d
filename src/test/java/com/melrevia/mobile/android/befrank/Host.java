package com.melrevia.mobile.android.befrank;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.melrevia.mobile.android.befrank.service.KeystoreService;
import com.melrevia.mobile.android.befrank.service.TwoWayHandler;
import com.melrevia.mobile.android.befrank.util.ExchangeTokenUtil;

import devliving.online.securedpreferencestore.SecuredPreferenceStore;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import standin.StandInServer;

/** What the phone and the servers give the app under Robolectric, for the tests. */
final class Host {

  static StandInServer server() {
    try {
      return StandInServer.start();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Runs the main looper until the condition holds, as the phone would while the app waits. */
  static void await(BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("timed out");
      }
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  static Intent nextStartedActivity() {
    await(() -> shadowOf(app()).peekNextStartedActivity() != null);
    return shadowOf(app()).getNextStartedActivity();
  }

  static String configuration() {
    return server().configuration(BuildConfig.VERSION_NAME).toString();
  }

  static SecuredPreferenceStore store() {
    KeystoreService.init(app());
    return SecuredPreferenceStore.getSharedInstance();
  }

  /** Signs a user in at the broker and exchanges the access token, as the login screen does. */
  static String portalToken() {
    store();
    AtomicBoolean done = new AtomicBoolean();
    String accessToken = server().issueAccessToken("jan", StandInServer.WEB_CLIENT_ID);
    ExchangeTokenUtil.exchange(accessToken, server().httpUrl("/portaal/api/exchange"), new TwoWayHandler() {
      public void positive() { done.set(true); }
      public void negative() { done.set(true); }
    });
    await(done::get);
    return KeystoreService.getToken(store());
  }

  /** Installs an app with an activity that handles the intent filter. */
  static ComponentName install(String packageName, IntentFilter filter) {
    ComponentName component = new ComponentName(packageName, packageName + ".MainActivity");
    ShadowPackageManager packageManager = shadowOf(app().getPackageManager());
    packageManager.addActivityIfNotPresent(component);
    packageManager.addIntentFilterForActivity(component, filter);
    return component;
  }
}
