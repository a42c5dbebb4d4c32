/*
 * Shows the page named by the "url" extra in a WebView, titled by the "title" extra. When the
 * "checkbox" extra is "1", a layout with a default-view checkbox is used. Links open inside the
 * same WebView.
 */
package com.ralvolix.player;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

public class HelpDocActivity extends BaseActivity {
    private WebView webView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The "checkbox" extra must be present, because equals is called on its value.
        Bundle extras = getIntent().getExtras();
        super.onCreate(savedInstanceState);
        setTitle(extras.getString("title"));

        if(extras.getString("checkbox").equals("1")) {
            setContentView(R.layout.activity_help_doc_check);
            CheckBox ch = (CheckBox)findViewById(R.id.default_view);
            ch.setChecked(isDefaultView());
        }
        else {
            setContentView(R.layout.activity_help_doc);
        }
        webView = (WebView)findViewById(R.id.web_help_doc);
        webView.setWebViewClient(new HelloWebViewClient());
        webView.loadUrl(extras.getString("url"));
    }
    
    public void onDefaultViewChange(View v) {
        SharedPreferences.Editor editor = prefs.edit();
        // A ticked box stores 0 under isHelp, and an unticked box stores 1. commit writes the
        // preferences synchronously.
        editor.putInt("isHelp", (((CheckBox)findViewById(R.id.default_view)).isChecked() ? 0 : 1));
        editor.commit();    
    }
    
    public void mainView(View v) {
        Intent myIntent = new Intent(this, MainActivity.class);
        // finish only schedules this screen to close, so startActivity still runs and the main
        // view replaces it.
        finish();
        startActivity(myIntent);
    }
    
    public class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
