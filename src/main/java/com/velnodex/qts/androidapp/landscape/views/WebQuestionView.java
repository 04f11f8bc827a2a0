/*
 * Shows web content for an element in a full-page WebView. The URL comes from the first answer's
 * value. refresh checks connectivity, builds the WebViewHelper and stores the URL, and
 * onViewActive loads it according to the subtype. Without a connection only the error text is
 * shown, and no helper or URL is set, so onViewActive returns early.
 */
package com.velnodex.qts.androidapp.landscape.views;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.landscape.controller.baseInput.ABaseInputController;
import com.velnodex.qts.androidapp.landscape.views.base.BaseView;
import com.velnodex.qts.androidapp.landscape.views.helper.WebViewHelper;
import com.velnodex.qts.androidapp.utils.ConnectionUtil;

import java.util.ArrayList;
import java.util.List;

public class WebQuestionView extends BaseView<ABaseInputController> {

    private WebViewHelper webViewHelper = null;
    private String url = "";
    /**
     * Fixed prefix for a hosted viewer; the encoded PDF URL is appended as its url parameter.
     */
    private final String loadPDFURL = "https://docs.google.com/viewer?embedded=true&url=";

    public WebQuestionView(Context context) {
        super(context);
    }

    @Override
    protected int getViewID() {
        return R.layout.landscape_page_layout_full;
    }

    @Override
    protected void refresh() {
        addSurveyView(R.layout.landscape_element_webview);
        // Colour 0 is fully transparent, so both containers let the page background show through.
        bottomView.setBackgroundColor(0);
        view.setBackgroundColor(0);

        WebView webview = (WebView) findViewById(R.id.landscape_webview_view);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.landscape_webview_progress);
        TextView webview_error = (TextView) findViewById(R.id.landscape_webview_error);
        webview_error.setVisibility(GONE);

        if (ConnectionUtil.hasConnectivity(getContext())) {

            webview.setVisibility(VISIBLE);
            progressBar.setVisibility(VISIBLE);

            if (element == null || element.getSurveyElementAnswerList() == null) {
                return;
            }

            List<SurveyElementAnswer> list = new ArrayList<>(element.getSurveyElementAnswerList());

            if (list == null || list.isEmpty()) {
                return;
            }

            webViewHelper = new WebViewHelper(webview, progressBar);
            // Loading is deferred to onViewActive; here the helper and URL are only stored.
            url = list.get(0).getValue();
        } else {
            webview_error.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onViewActive() {
        super.onViewActive();

        // An empty or null URL means refresh stopped early or was offline, and then the helper may
        // also be unset.
        if (url == null || url.isEmpty()) {
            return;
        }

        if (getSurveyActivity() != null) {
            // The next button is enabled at once for optional elements and disabled for mandatory
            // ones.
            getSurveyActivity().setNextButtonState(!element.getMandatory());
        }

        switch (element.getSubType()) {
            case ElementConstants.ELEMENTSUBTYPE_DISPLAYVIDEO:
                webViewHelper.loadYoutubeUrl(url);
                break;
            case ElementConstants.ELEMENTSUBTYPE_PDF:
                // Uri.encode escapes the whole target URL, including ':' and '/', so it can sit
                // inside the query string.
                webViewHelper.loadWebView(loadPDFURL + Uri.encode(url));
                break;
            case ElementConstants.ELEMENTSUBTYPE_WEBVIEW_FULLSCREEN:
                webViewHelper.loadWebView(url);
                break;
        }
    }

    @Override
    protected ABaseInputController initController() {
        // No input controller is created for this view.
        return null;
    }
}
