/*
 * Activity that inflates the getstart layout and loads one fixed support page into its WebView,
 * with scripts enabled and link navigation kept inside the view.
 */
package com.melvera.echoutility;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The getting-started page, opened from the main page. It shows the start page of the device's
 * support site in a WebView, as the FAQ item does.
 */
public class getstarted extends Activity {

	private static final String GET_STARTED_URL = "https://support.example/start/echo";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.getstart);
		WebView wv = (WebView) findViewById(R.id.wv);
		// Scripts are enabled before loadUrl, so the first page loaded can already run them.
		wv.getSettings().setJavaScriptEnabled(true);
		// Links open inside this WebView rather than in a browser.
		wv.setWebViewClient(new WebViewClient());
		wv.loadUrl(GET_STARTED_URL);
	}
}
