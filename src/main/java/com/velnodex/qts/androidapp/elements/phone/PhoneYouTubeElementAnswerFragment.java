/*
 * Plays a YouTube link from the parent element's first answer inside the inherited web view
 * screen. loadWebView finds an address in the stored text, derives the video id and loads an embed
 * iframe page after a short delay. onResume reloads it, and onDestroy tears the web view down.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.util.Log;
import android.view.View;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneYouTubeElementAnswerFragment extends PhoneWebsiteViewerElementAnswerFragment {

	@Override
	public void onResume() {
		super.onResume();
		// reload the webview
		if (mWebView != null) {
			loadWebView();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mWebView != null) {
			mWebView.stopLoading();
			mWebView.clearHistory();
			mWebView.destroy();
			// Nulled so the delayed load in loadWebView and a later onResume both skip the
			// destroyed view.
			mWebView = null;
		}
	}

	@Override
	protected void loadWebView() {

		// the answer value holds the YouTube link
		String newHtml = mParentElementFragment.getAnswerListArray()[0].getValue();
		newHtml = newHtml.replaceAll("&nbsp;", " ");

		String videoUrl = "";
		final Matcher m = Pattern.compile("http[s]?://[a-zA-Z./]+/[a-zA-Z0-9-_]+").matcher(newHtml);

		if (m.find()) {
			videoUrl = m.group(0);
		}

		Log.d("WebViewFrag", "url:" + videoUrl);

		String[] urlParts = videoUrl.split("/");

		String videoId = urlParts[urlParts.length - 1];
		final Matcher idMatcher = Pattern.compile("[?&;]v=([a-zA-Z0-9_-]+)").matcher(newHtml);
		if (idMatcher.find()) {
			videoId = idMatcher.group(1);
		}

		Log.d("WebViewFrag", "videoId:" + videoId);

		// set content
		final String finalHtml = "<html><body style='margin:0;padding:0;rightmargin:0'>" + "<iframe width=\"100%\" height=\"100%\" src=\"http://www.youtube.com/embed/" +
				videoId + "?rel=0&html5=1\" frameborder=\"0\" allowfullscreen>" + "</iframe>" + "</body></html>";

		Log.d("WebViewFrag", "newHtml:" + newHtml);

		// show the web view
		mWebView.setVisibility(View.VISIBLE);
		// The 100 ms timer defers the load to a later main-thread pass; the null check covers
		// onDestroy running in between.
		Completable.timer(100, TimeUnit.MILLISECONDS)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe( () -> {
					if (mWebView != null) {
						mWebView.loadDataWithBaseURL("http://www.youtube.com", finalHtml, "text/html", "utf-8", null);
					}
				});
	}
}
