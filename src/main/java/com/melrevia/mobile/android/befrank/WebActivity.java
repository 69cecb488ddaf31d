/*
 * Hosts a web portal in a WebView and bridges it to Android features. configureWebview installs a
 * WebViewClient that sends mail links and three fixed https hosts to other apps and spots document
 * downloads, plus a WebChromeClient that hands upload requests to a system file picker. A download
 * goes from onLoadResource through the storage-permission check into downloadPdf, which writes
 * into the public Download folder through DownloadFile and opens the result in a viewer.
 * onActivityResult returns picker results to the pending upload callback, deletes the viewed file
 * and sets skipLogin. Subclasses must assign mWebView and prefStore before configureWebview runs.
 */
package com.melrevia.mobile.android.befrank;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melrevia.mobile.android.befrank.service.KeystoreService;
import com.melrevia.mobile.android.befrank.util.FileDownloader;
import com.melrevia.mobile.android.befrank.util.MailtoHandler;

import devliving.online.securedpreferencestore.SecuredPreferenceStore;

import java.io.File;
import java.io.IOException;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP;

public class WebActivity extends AppCompatActivity {

	/**
	 * Callback from onShowFileChooser; it is answered with the picker result in onActivityResult
	 * and then cleared.
	 */
	public ValueCallback<Uri[]> uploadMessage;
	/**
	 * Single-Uri callback from the openFileChooser overloads; it is answered in onActivityResult
	 * only below Lollipop.
	 */
	private ValueCallback<Uri> mUploadMessage;
	public static final int REQUEST_SELECT_FILE = 100;
	private final static int FILECHOOSER_RESULTCODE = 1;
	private static final int PERMISSION_REQUEST_CODE = 200;
	private static final int PDFVIEWER_RESULTCODE = 2;
	public WebView mWebView;
	public String portalUrl;
	/**
	 * Last resource URL that looked like a download; downloadPdf reads it later, including after
	 * the permission prompt returns.
	 */
	public String pdfUrl;
	/**
	 * Set to true after returning from the picker, the viewer or a granted permission prompt.
	 */
	public boolean skipLogin = false;
	/**
	 * Absolute path of the last download target, deleted when the viewer returns.
	 */
	private String storedPdfUrl = null;

	public SecuredPreferenceStore prefStore = null;

	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	public void configureWebview() {
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				webViewDidFinishLoading();
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				// Matches on suffix or substring, e.g. ".../statement.pdf" or
				// ".../transactions/download?x=1"; each matching resource load starts a download.
				if (url.endsWith(".pdf") || url.contains("download?") || url.endsWith(".xls") || url.contains("transactions/download")) {
					pdfUrl = url;

					if (checkPermission()) {
						downloadPdf();
					} else {
						requestPermission();
					}
				}

				super.onLoadResource(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the link itself.
				if (url.startsWith("mailto")) {
					startActivity(MailtoHandler.handleMailToLink(url));
					return true;
				}

				// These hosts open in an external app instead of the WebView.
				if (url.startsWith("https://www.mijnpensioenoverzicht.nl") || url.startsWith("https://demo.mijnpensioenoverzicht.nl") || url.startsWith("https://acc.mijnpensioenoverzicht.nl")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);

					return true;
				}

				// False lets the WebView load every other URL itself.
				return false;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Refuse pages with an invalid certificate
				handler.cancel();
				Log.d("ssl_error", error.toString());
			}
		});


		// Cache and history are wiped on each configure, so back navigation starts fresh.
		mWebView.clearCache(true);
		mWebView.clearHistory();
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setDatabaseEnabled(true);
		// A minimum of 1 keeps the WebView from enlarging the page's small text.
		mWebView.getSettings().setMinimumFontSize(1);
		mWebView.getSettings().setMinimumLogicalFontSize(1);
		// Replaces the whole user agent string, not just appends to it.
		mWebView.getSettings().setUserAgentString("BeFrankAndroid");

		mWebView.setWebChromeClient(new WebChromeClient() {

			// Older WebView versions look these overloads up by name; all three store the callback
			// and open the same picker.
			@SuppressWarnings("unused")
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				mUploadMessage = uploadMsg;
				openXmlFileChooser(FILECHOOSER_RESULTCODE);
			}

			@SuppressWarnings("unused")
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				mUploadMessage = uploadMsg;
				openXmlFileChooser(FILECHOOSER_RESULTCODE);
			}

			@SuppressWarnings("unused")
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				mUploadMessage = uploadMsg;
				openXmlFileChooser(FILECHOOSER_RESULTCODE);
			}

			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
				// Any earlier request is answered with null first, so the page is not left waiting
				// on a replaced callback.
				if (uploadMessage != null) {
					uploadMessage.onReceiveValue(null);
					uploadMessage = null;
				}

				uploadMessage = filePathCallback;
				openXmlFileChooser(REQUEST_SELECT_FILE);

				// True tells the WebView that filePathCallback will be invoked later.
				return true;
			}

			public boolean onConsoleMessage(ConsoleMessage cm) {
				// Returning true swallows page console output, including the console.warn calls
				// from loadAuthorizedPage.
				return true;
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back goes through WebView history unless the current page is the login or the portal
		// root.
		if (mWebView.canGoBack() && canNavigateBack(mWebView.getUrl())) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	private boolean canNavigateBack(String url) {
		// E.g. ".../deelnemer/#/" or any URL containing "login" returns false, so Back leaves the
		// activity.
		return !url.contains("login") && !url.endsWith("deelnemer/#/");
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// On Lollipop and up only the array callback is answered; the single-Uri path runs only on
		// older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (requestCode == REQUEST_SELECT_FILE) {
				if (uploadMessage == null) {
					return;
				}

				// parseResult yields null when the user cancels, which still completes the
				// callback.
				uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
				uploadMessage = null;
			}
		} else if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == this.mUploadMessage) {
				return;
			}

			Uri result = null;

			if (data != null && resultCode == RESULT_OK) {
				result = data.getData();
			}

			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}

		// Runs after the version-specific handling for the picker and the viewer.
		if (requestCode == REQUEST_SELECT_FILE || requestCode == FILECHOOSER_RESULTCODE || requestCode == PDFVIEWER_RESULTCODE) {
			if (requestCode == PDFVIEWER_RESULTCODE && storedPdfUrl != null) {
				// The path is kept if the delete fails.
				if (new File(storedPdfUrl).getAbsoluteFile().delete()) {
					storedPdfUrl = null;
				}
			}

			skipLogin = true;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onActivityReenter(int resultCode, Intent data) {
		super.onActivityReenter(resultCode, data);
	}

	public boolean checkPermission() {
		int result = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);
		return result == PackageManager.PERMISSION_GRANTED;
	}

	public void requestPermission() {
		// When a rationale is due, only the toast is shown and no request is made.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
			displayStoragePermissionMessage();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (requestCode == PERMISSION_REQUEST_CODE) {
			// grantResults is empty when the prompt is dismissed, which counts as a denial here.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				skipLogin = true;
				downloadPdf();
			} else {
				displayStoragePermissionMessage();
			}
		}
	}

	private void openXmlFileChooser(int requestCode) {
		// Let the user pick a file to upload
		Intent xmlIntent = new Intent(Intent.ACTION_GET_CONTENT);
		xmlIntent.addCategory(Intent.CATEGORY_OPENABLE);
		// Despite the chooser title, any MIME type is accepted.
		xmlIntent.setType("*/*");

		startActivityForResult(Intent.createChooser(xmlIntent, "Upload XML"), requestCode);
	}

	public void downloadPdf() {
		// E.g. ".../docs/report.pdf" splits on "/" giving "report.pdf" with no extension;
		// ".../download?regeling=ABC" splits on "regeling=" giving "ABC" plus ".pdf".
		String[] filenameArray = pdfUrl.split(pdfUrl.contains("regeling=") ? "regeling=" : "/");
		String path = Environment.getExternalStorageDirectory().toString() + "/Download/";
		String extension = pdfUrl.contains("regeling=") ? ".pdf" : "";
		String filename = filenameArray[filenameArray.length - 1] + extension;

		// A name such as "../x.pdf" from the regeling case resolves outside Download and is
		// refused.
		if (!isInsideDirectory(new File(path), new File(path, filename))) {
			return;
		}

		// Recorded before the download finishes, so the viewer-return handler can delete it.
		storedPdfUrl = path + filename;

		new DownloadFile().execute(pdfUrl, path, filename);
	}

	private static boolean isInsideDirectory(File directory, File file) {
		try {
			// The trailing separator keeps a sibling such as ".../Download2" from passing the
			// prefix test.
			String base = directory.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public void displayStoragePermissionMessage() {
		Toast.makeText(this, getString(R.string.external_file_storage_warning), Toast.LENGTH_LONG).show();
	}

	public void loadAuthorizedPage() {
		// Writes the stored token into the page's sessionStorage, then reloads so the page starts
		// with it.
		String currentToken = KeystoreService.getToken(prefStore);
		// evaluateJavascript exists from API 19; older versions run the same script through
		// javascript: URLs.
		if (Build.VERSION.SDK_INT >= 19) {
			mWebView.evaluateJavascript("console.warn(window.sessionStorage.setItem('deelnemer_token', '" + currentToken + "'));", null);
			mWebView.evaluateJavascript("console.warn(window.sessionStorage.getItem('deelnemer_token'));", null);
			mWebView.evaluateJavascript("console.warn(location.reload());", null);

		} else {
			mWebView.loadUrl("javascript:window.sessionStorage.setItem('deelnemer_token', '" + currentToken + "');");
			mWebView.loadUrl("javascript:console.warn(location.reload());");
		}
	}

	public void webViewDidFinishLoading() {
		// Hook for subclasses
	}

	/**
	 * Takes URL, directory and file name, and yields the written file, or null on any failure.
	 */
	private class DownloadFile extends AsyncTask<String, File, File> {

		@Override
		protected File doInBackground(String... strings) {
			String fileUrl = strings[0];
			String fileDirectory = strings[1];
			String filename = strings[2];

			File locFile = new File(fileDirectory, filename);

			try {
				// Creates an empty file if needed; an IOException here or in the download gives a
				// null result.
				locFile.createNewFile();
				boolean response = FileDownloader.downloadFile(fileUrl, locFile, prefStore);
				if (response) {
					return locFile;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(File file) {
			if (file == null) {
				return;
			}

			Uri path = Uri.fromFile(file);
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
			// E.g. "ABC.pdf" gives "pdf" and its MIME type; an empty extension falls back to the
			// type for "xls".
			String mimetype = mimeTypeMap.getMimeTypeFromExtension(extension.length() > 0 ? extension : "xls");

			Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
			pdfIntent.setDataAndType(path, mimetype);
			pdfIntent.setFlags(FLAG_ACTIVITY_CLEAR_TOP);

			PackageManager packageManager = getPackageManager();
			// Without an app that can view the type, a toast is shown and nothing is started.
			if (pdfIntent.resolveActivity(packageManager) != null) {
				startActivityForResult(pdfIntent, PDFVIEWER_RESULTCODE);
			} else {
				Toast.makeText(WebActivity.this, getString(R.string.no_supported_intent_installed_warning), Toast.LENGTH_LONG).show();
			}
		}
	}
}
