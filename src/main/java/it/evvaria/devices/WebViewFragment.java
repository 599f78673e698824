/*
 * Shows a support web page in a JavaScript-enabled WebView, with a spinner until the first page
 * finishes loading. When there is no network, the page is not loaded; the status text appears and
 * the spinner is hidden instead.
 */
package it.evvaria.devices;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.evvaria.activity.R;
import it.evvaria.utils.AppUtils;

public class WebViewFragment extends Fragment {

	ProgressBar progressBar;
	private WebView webView;
	TextView statusText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.webview_fragment, container, false);
		webView = (WebView) view.findViewById(R.id.webView1);
		WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        statusText = (TextView) view.findViewById(R.id.textView1);

        webView.setWebViewClient(new WebViewClient(){

            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);

            }

            // Every link is loaded in this same WebView, so navigation stays inside the fragment.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // The status text doubles as the offline message; it is made invisible only when loading
        // starts.
        if(AppUtils.isNetworkAvailable(getActivity())){
    		webView.loadUrl("https://www.smarthome.example/support/?alone");
            statusText.setVisibility(View.INVISIBLE);
        }else{
            statusText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
		return view;
	}

}
