/*
 * Launched activity that shows the portal once a token exists. onCreate reads portalUrl and
 * appConfiguration from the intent, prepares the secured store and goes to LoginActivity when no
 * token is stored. Otherwise it binds the WebView, adds a JavaScript bridge and loads portalUrl
 * behind a progress bar. The first page finish injects the token through loadAuthorizedPage, which
 * reloads; the next finish shows the WebView. A logout from the page drops the token and returns
 * to login.
 */
package com.melrevia.mobile.android.befrank;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.melrevia.mobile.android.befrank.service.KeystoreService;

import devliving.online.securedpreferencestore.SecuredPreferenceStore;

public class WebApplicationActivity extends WebActivity {

	private String appConfiguration;
	/**
	 * One-shot flag: false until the token has been injected once.
	 */
	private boolean injectedToken = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_application);

		portalUrl = getIntent().getStringExtra("portalUrl");
		appConfiguration = getIntent().getStringExtra("appConfiguration");

		KeystoreService.init(this.getApplicationContext());
		prefStore = SecuredPreferenceStore.getSharedInstance();

		// Returns before configureWebview, so mWebView is never set on this path.
		if (KeystoreService.getToken(prefStore).isEmpty()) {
			loadLogin();

			return;
		}

		configureWebview();

		// On recreation the page comes back through restoreState instead of a fresh load.
		if (savedInstanceState == null) {
			showProgress(true);
			mWebView.loadUrl(portalUrl);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mWebView.saveState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mWebView.restoreState(savedInstanceState);
	}

	private void loadLogin() {
		Intent loginIntent = new Intent(WebApplicationActivity.this, LoginActivity.class);
		loginIntent.putExtra("appConfiguration", appConfiguration);

		startActivity(loginIntent);
		finish();
	}

	private void showProgress(boolean show) {
		ProgressBar progress = findViewById(R.id.progress);
		if (show) {
			progress.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.GONE);
		} else {
			progress.setVisibility(View.GONE);
			mWebView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void configureWebview() {
		mWebView = findViewById(R.id.webView);
		// Registered before super configures the WebView, so the page can call it as
		// window.android.
		mWebView.addJavascriptInterface(new JavaScriptInterface(this), "android");

		super.configureWebview();
	}

	@Override
	public void webViewDidFinishLoading() {
		// The first finish is the portal without a token; the reload it triggers causes the
		// second.
		if (!injectedToken) {
			injectedToken = true;
			loadAuthorizedPage();
		} else {
			showProgress(false);
		}
	}

	class JavaScriptInterface {
		private AppCompatActivity activity;

		JavaScriptInterface(AppCompatActivity activity) {
			this.activity = activity;
		}

		@JavascriptInterface
		public void logoutHandler() {
			// Clears the stored token before going to login, so a later onCreate also goes to
			// login.
			KeystoreService.invalidateToken(prefStore);
			loadLogin();
		}
	}
}
