/*
 * Building the dialog wires a JavaScript-enabled WebView to a client that dismisses the dialog
 * before it tells the listener. The constructor then loads the URL as the dialog's content. It
 * never calls show(), so showing the dialog is left to the caller.
 */
package com.ixsafen;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows Twitter's authorize page in a WebView and reports where the login ends: the callback URL
 * once the page goes there, or the error of a page that fails to load.
 */
public class TwitterDialog extends Dialog
{
	public interface DialogListener
	{
		void onComplete( String value );
		void onError( String value );
	}


	public TwitterDialog( Context context, String url, final DialogListener listener )
	{
		super( context );

		WebView webView = new WebView( context );
		webView.getSettings().setJavaScriptEnabled( true );
		webView.setWebViewClient( new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading( WebView view, String url )
			{
				// Pages outside the callback prefix load as usual. A match is consumed by
				// returning true, so the WebView never tries to open that URL itself.
				if( !url.startsWith( TwitterPlugin.callbackUrlPrefix ) )
					return false;

				dismiss();
				listener.onComplete( url );
				return true;
			}

			@Override
			public void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
			{
				dismiss();
				// Only the description reaches the listener; the error code and the failing URL
				// are dropped.
				listener.onError( description );
			}
		});
		webView.loadUrl( url );
		setContentView( webView );
	}
}
