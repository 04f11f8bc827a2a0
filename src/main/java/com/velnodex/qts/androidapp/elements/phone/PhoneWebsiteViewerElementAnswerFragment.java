/*
 * Full-screen answer view that shows a web page for a website, PDF or terms-of-use element.
 * initElementAnswerView sets up the toolbar and back handling and then the web view. With no
 * connectivity, only an offline message is shown. When online, the web view is configured with
 * JavaScript on and cookies cleared and refused. A chrome client then drives the progress bar, and
 * a second WebViewClient takes over link handling. loadWebView picks the address: a
 * language-specific terms page, the parent's first answer wrapped in the Google viewer for PDFs,
 * or that answer as it is.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.utils.ConnectionUtil;

import java.util.Locale;

public class PhoneWebsiteViewerElementAnswerFragment extends PhoneBaseElementAnswerFragment  {

	protected WebView mWebView;

	/**
	 * PDF prefix; the document address is passed through Uri.encode before being appended, so its
	 * own '?' and '&' stay inside the url parameter.
	 */
	private final String loadPDFURL = "https://docs.google.com/viewer?embedded=true&url=";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.element_website_viewer_answer_fragment, container, false);
		
		initElementAnswerView(v);

		return v;
	}

	@Override
	protected void initElementAnswerView(View v) {
		initToolbarInElementAnswerView(v);
		// back button is outside the web view 
		setBackButtonHandlerForView(v);

		initWebView(v);
	}
	
	private void initWebView(View v) {

		// Connectivity is checked once, at view creation; the web view stays hidden and
		// unconfigured when offline.
		if (ConnectionUtil.hasConnectivity(QuickTapSurvey.getAppContext())) {
			initWebViewInElementAnswerView(v);

			initChromeClientInElementAnswerView(v);

			loadWebView();
		} else {
			TextView tv = (TextView) v.findViewById(R.id.offline_message);
			// terms and conditions element
			if (mElement.getSubType() == ElementConstants.ELEMENTSUBTYPE_TERM_OF_USE) {
				tv.setText(R.string.term_no_internet_message);
			}
			
			tv.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void initToolbarInElementAnswerView(View v) {
		super.initToolbarInElementAnswerView(v);
		
		Toolbar mToolbar = (Toolbar) v.findViewById(R.id.toolbar);
		
		// Skips the icon and title change when the activity is gone or finishing; the cast
		// requires the host to be an AppCompatActivity with a support action bar.
		if (mToolbar != null && getActivity() != null && !getActivity().isFinishing()) {
			mToolbar.setNavigationIcon(R.drawable.ic_close_black);
			
			// hide toolbar title
			((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
		}
	}

	private void initWebViewInElementAnswerView(View v) {
		
		mWebView = (WebView) v.findViewById(R.id.web_view);
		mWebView.setVisibility(View.VISIBLE);

		// A WebView holds one client, so this one is replaced by the client set in
		// initChromeClientInElementAnswerView, which initWebView calls right after.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Do not overrideUrlLoading()
				return false;
			}
		});
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setLoadWithOverviewMode(true);  // zoom out the screen
		webSettings.setUseWideViewPort(true);
		webSettings.setJavaScriptEnabled(true);

		// clean everything before loading the html
		CookieManager cookieManager = CookieManager.getInstance();
		// removeAllCookies is available from Lollipop on; older releases use the deprecated
		// removeAllCookie.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.removeAllCookies(null);
		} else {
			cookieManager.removeAllCookie();
		}

		// CookieManager is a single app-wide instance, so this clearing and refusal also reach any
		// other WebView in the app.
		cookieManager.setAcceptCookie(false);
	}

	protected void initChromeClientInElementAnswerView(View v) {
		final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The bar reappears when a new load starts after an earlier one hid it; e.g.
				// progress 40 shows it at 40, and progress 100 sets 100 and then hides it.
				if(progress < 100 && progressBar.getVisibility() == ProgressBar.GONE){
					progressBar.setVisibility(ProgressBar.VISIBLE);
				}

				progressBar.setProgress(progress);

				if(progress == 100) {
					progressBar.setVisibility(ProgressBar.GONE);
				}
			}
		});

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loading the link keeps every followed link inside this web
				// view instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}
		});
	}

	protected void loadWebView() {
		// terms and conditions element
		if (mElement.getSubType() == ElementConstants.ELEMENTSUBTYPE_TERM_OF_USE) {
			String lang = Locale.getDefault().getLanguage();
			String langAbbr = "";
			// Only the language code is checked: Spanish, Portuguese and French get a path prefix,
			// and any other language loads the unprefixed page.
			if (lang.startsWith("es")) {
				langAbbr = "es/";
			} else if (lang.startsWith("pt")) {
				langAbbr = "pt/";
			} else if (lang.startsWith("fr")) {
				langAbbr = "fr/";
			}

			String url = "https://www.formvendor.example/" + langAbbr + "terms-and-conditions";

			mWebView.loadUrl(url);

		} else {
			// Nothing loads without a parent or answer list; the list needs at least one entry,
			// whose value is encoded and appended after the viewer URL for PDFs.
			if (mParentElementFragment != null && mParentElementFragment.getAnswerListArray() != null) {
				// PDF element: open the document through the Google viewer
				String url = (mElement.getSubType() == ElementConstants.ELEMENTSUBTYPE_PDF) ? loadPDFURL + Uri.encode(String.valueOf(mParentElementFragment.getAnswerListArray()[0].getValue())) :
						"" + mParentElementFragment.getAnswerListArray()[0].getValue();

				// Non-PDF subtypes load the first answer value directly as the address.
				mWebView.loadUrl(url);
			}
		}
	}

	@Override
	protected void initBottomToolbarInView(View v) {
		// override to remove the bottom toolbar
	}


}
