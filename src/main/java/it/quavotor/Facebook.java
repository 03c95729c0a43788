/*
 * Shows a fixed mobile social page in a WebView with JavaScript on, with a progress bar kept in
 * step with loading. onCreate wires a chrome client that hides the bar once progress reaches 100
 * and shows it below that, and a view client that reloads each followed link in the same view with
 * a leading "http:" turned into "https:". Only then is the start page loaded, so both clients
 * already see its first load.
 */
package it.quavotor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class Facebook extends Activity implements View.OnClickListener {

	private WebView webViewFB;
    private ProgressBar progressBar;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook);
		
		progressBar = (ProgressBar)findViewById (R.id.progressBar1);
		
		
		webViewFB = (WebView)findViewById(R.id.webViewFB);
		WebSettings webSettings = webViewFB.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		// The bar starts visible at 0 of 100, the same 0 to 100 scale the chrome client reports.
		progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        
        webViewFB.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                // Visibility is set on every step, so a new navigation that restarts below 100
                // shows the bar again after a finished one hid it.
                if(progress == 100)
                    progressBar.setVisibility(View.INVISIBLE);
                else
                    progressBar.setVisibility(View.VISIBLE);

                progressBar.setProgress(progress);
                
            }
        });
		
        webViewFB.setWebViewClient(new WebViewClient() {
        	 
            // Links the page opens are loaded over HTTPS into this same view, not handed to an
            // external browser.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url.replaceFirst("^http:", "https:"));
                
                return true; // keep navigation inside this WebView
            }
            
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){ 
            }
        });
 
		webViewFB.loadUrl("https://m.facebook.com/radioexample");
		
	}

	@Override
	public void onClick(View v) {
	}

}
