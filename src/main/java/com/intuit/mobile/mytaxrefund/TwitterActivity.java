/*
 * Opens Twitter's tweet intent page in a WebView, prefilled with a URL-encoded message and link. A
 * WebViewClient checks every navigation. Returning to the Twitter home page closes the activity,
 * and reaching the tweet-complete page shows a toast and then closes it. Any other URL is loaded
 * in the same WebView. showErrorToast keeps at most one IRToast alive at a time.
 */
package com.intuit.mobile.mytaxrefund;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TwitterActivity extends BaseActivity {
	
	private WebView webview = null;
	/**
	 * Holds the last toast shown, so a new message can cancel it first.
	 */
	private IRToast irToast;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twitter);        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Share to Twitter");
        
        webview = (WebView)findViewById(R.id.webViewTwitter);
        webview.setWebViewClient(new WebViewClient()
        {
           public boolean shouldOverrideUrlLoading(WebView view, String url)
           {
              Log.i("Twitter", "Checking URL: " + url );
              if( url.endsWith("twitter.com/") || url.endsWith("twitter.com")) {
                 // Back on the Twitter home page: we are done
            	  Log.i("Twitter", "Base URL" );
                  finish();
              } else if( url.contains("twitter.com/intent/tweet/complete")) {
                 // The tweet was posted
                 showErrorToast("Sucessfully posted to Twitter");
                 Log.i("Twitter", "Complete URL" );
                 finish();
              } else {   
            	 Log.i("Twitter", "Else URL" );    
                 // Load any other URL inside this webview.
                 webview.loadUrl(url);
              }
              // Returning true means the client has handled the URL. The else branch loads it
              // explicitly, so navigation stays inside this view.
              return true;
           }
        });

        // You may need the following line if the webview url loads
        // javascript.
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        try{
        // URLEncoder turns spaces into '+' and escapes punctuation, so the text survives as a
        // query value. UTF-8 is a charset every Java platform must support.
        String msgData= URLEncoder.encode("Ka-ching! Just used MyTaxRefund app by @ExampleApp to find out when I'll get my refund! Download it for FREE", "utf-8");
        String url= URLEncoder.encode("http://links.example/mtr11twa", "utf-8");
        // Sends the encoded link as "url" and the message as "text". "count=vertical" is passed
        // through unchanged.
        webview.loadUrl("http://twitter.com/intent/tweet?url="+ url+"&text="+msgData+"&count=vertical");        
        Log.i("Twitter", "Loading URL: http://twitter.com/intent/tweet?text="+url+"&url=http://links.example/mtr11twa&count=vertical" );
        }catch(UnsupportedEncodingException e)
        {
        	e.printStackTrace();
        }
       
     
     }
      
     private void showErrorToast(String errorMessage){
    	    // Cancels the previous toast before replacing it, so messages never queue up.
    	    if(irToast != null) {
    	        irToast.cancel();
    	    }
    	    
    	    irToast = new IRToast(TwitterActivity.this, errorMessage);
    	    irToast.show();
    	}
    
    
 }
