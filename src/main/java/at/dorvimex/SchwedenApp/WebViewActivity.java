package at.dorvimex.SchwedenApp;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Link aus dem Intent in der App anzeigen; weitere Seiten bleiben in der WebView
		WebView mWebView = new WebView(this);
		// Without a WebViewClient, a followed link is handed to an outside app, so further pages
		// would leave this WebView.
		mWebView.setWebViewClient(new WebViewClient());
		setContentView(mWebView);
		// Zugangsdaten (webviewPost) gehen als Formular per POST mit, nicht im Link
		String wPost = getIntent().getStringExtra("webviewPost");
		// Without webviewPost the link is loaded by GET. getBytes() uses the platform charset, so
		// the body must already be form-encoded.
		if (wPost == null) mWebView.loadUrl(getIntent().getStringExtra("webviewLink"));
		else mWebView.postUrl(getIntent().getStringExtra("webviewLink"), wPost.getBytes());
	}
}
