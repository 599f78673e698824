/*
 * Shows the page named by the url extra in a WebView with JavaScript enabled, keeping every
 * followed link inside that view. When a token extra is present, a cookie carrying it is set for
 * that url before the page loads, so the first request already sends it.
 */
package it.evvaria.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class WebView_Activity extends AppCompatActivity {

	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.webview_activity);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.relweb);
        webView = (WebView) findViewById(R.id.webView1);
		// Loading the url in this same view and returning true stops the system from handing links
		// to an external browser.
		webView.setWebViewClient(new WebViewClient() {
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        view.loadUrl(url);
		        return true;
		    }
		    @Override
		    public void onPageFinished(WebView view, String url) {
		    }

		    @Override
		    public void onLoadResource(WebView view, String url) {
		    }
		});
	    
	    if(getIntent().getStringExtra("token")!=null)
	    {
		    CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
		    // Session cookies left from an earlier visit are dropped before the new auth cookie is
		    // written.
		    cookieManager.removeSessionCookie();
		    
		    //Creo l'oggetto JSON di cookie
		    JSONObject cJ = new JSONObject();
		    JSONObject cJO = new JSONObject();
			try {
				cJO.put("token", getIntent().getStringExtra("token"));
				cJ.put("cynodex", cJO);
			} 
			catch (JSONException e1) 
			{e1.printStackTrace();}
			
			// The cookie is named auth and its value is the JSON text {"cynodex":{"token":...}},
			// scoped to the url extra; sync flushes it to storage before loadUrl runs.
			cookieManager.setCookie(getIntent().getStringExtra("url"), "auth="+cJ.toString());
		    CookieSyncManager.getInstance().sync();
	    }
	    
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   	// The up arrow acts like the back key, which by default finishes this activity.
	   	if (item.getItemId() == android.R.id.home) {
	   		onBackPressed();
	   	}
	    return super.onOptionsItemSelected(item);
	}
}
