package it.quavotor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the info page in an embedded WebView, with a wait message until the page has loaded.
 */
public class Info extends Activity {

	private WebView webview;
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);

		dialog = ProgressDialog.show(this, "", Costanti.MSG_INFO_WAIT);

		webview = (WebView) findViewById(R.id.webview);
		webview.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				dialog.dismiss();
			}
		});

		webview.loadUrl(Costanti.URL_INFO);
	}
}
