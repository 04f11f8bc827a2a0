package com.velnodex.qts.androidapp.splitview;

import android.content.Intent;
import android.net.MailTo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.enums.SignUpSource;
import com.velnodex.qts.androidapp.launch.SignUpFragment;

/**
 * Shows one help article as HTML, with its title in the toolbar. It also turns "signup" and
 * "mailto" links into in-app actions.
 */
public class BaseHelpItemFragment extends Fragment {

    private String mHelpTitle;
    private String mHelpContent;
    private WebView mHelpArticlesContentWeb;

    protected Toolbar mToolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            mHelpTitle = savedInstanceState.getString("helpTitle");
            mHelpContent = savedInstanceState.getString("helpContent");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("helpTitle", mHelpTitle);
        outState.putString("helpContent", mHelpContent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.help_item_fragment, container, false);

        // Get the toolbar view inside the activity layout
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);

        // Sets the Toolbar to act as the ActionBar for this Activity window.
        // Make sure the toolbar exists in the activity and is not null
        if (mToolbar != null){
            ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mHelpTitle);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // setHelpTitle and setHelpContent must be called before this view is created. They live
        // in fields and are kept across recreation through saved state.
        mHelpArticlesContentWeb = (WebView) view.findViewById(R.id.help_content_webview);
        // The content loads with an empty base URL and a null history URL.
        mHelpArticlesContentWeb.loadDataWithBaseURL("", mHelpContent, "text/html", "utf-8", null);
        mHelpArticlesContentWeb.setWebViewClient(helpContentLinksWebViewClient());
        mHelpArticlesContentWeb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Determine size for font depending on screen density and assign it to
        // WebView defaultFontSize
        int defaultFontInPixels = (int) getActivity().getResources().getDimension(R.dimen.help_web_view_text_size);
                mHelpArticlesContentWeb.getSettings().setDefaultFontSize(defaultFontInPixels);

        return view;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pressing the home button takes user back to previous screen
        if (item.getItemId() == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStack();

            return true;
        }

        return super. onOptionsItemSelected(item);
    }

    /**
     * Read only in onCreateView, so a call after the view exists has no effect.
     */
    public void setHelpTitle(String helpTitle) {
        mHelpTitle = helpTitle;
    }

    public void setHelpContent(String helpContent) {
        mHelpContent = helpContent;
    }

    // Links anchored in the HTML will automatically take us to the web browser so we should
    // override this and intercept links if we are wanting to
    private WebViewClient helpContentLinksWebViewClient() {
        // Returning true stops the WebView from loading the URL itself.
        WebViewClient client = new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url){
                // if URL is for us, then send to app, otherwise just used default behavior
                if(url.contains("signup")){
                    goToSignUpFrag();
                }else if(url.contains("mailto")){
                    sendSupportEmail(url);
                }else {
                    // Other URLs fall through to WebViewClient's default handling.
                    return super.shouldOverrideUrlLoading(view, url);
                }

                return true;
            }
        };

        return client;
    }

    /**
     * Replaces the main container and adds a back stack entry, so back returns to the article.
     */
    public void goToSignUpFrag(){
        SignUpFragment signUpFragment = new SignUpFragment();
        signUpFragment.setSigningUpFromMenuScreen(true);
        signUpFragment.setSignUpSource(SignUpSource.HELP_SCREEN.getValue());

        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, signUpFragment, "SignUpFrag")
                .addToBackStack("SignUpFrag")
                .commit();
    }

    public void sendSupportEmail(String url){
        // MailTo.parse expects the URL to begin with "mailto:".
        MailTo mailTo = MailTo.parse(url);
        Intent sendMail = new Intent(Intent.ACTION_SEND);
        sendMail.setType("text/plain");

        // add details into email
        sendMail.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
        sendMail.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
        if (mailTo.getCc() != null) {
            sendMail.putExtra(Intent.EXTRA_CC, new String[]{mailTo.getCc()});
        }
        sendMail.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());

        // send email
        startActivity(sendMail);
    }
}
