/*
 * Logs in to the shared stub server as a free user, opens help from the menu, and taps the sixth
 * topic to open its article in a WebView. The article's mail link is passed to the WebViewClient
 * as a tap would pass it. This must start an ACTION_SEND intent with the address and the decoded
 * subject, while any other link returns false and stays in the view. The home button then leads
 * back to the topic list.
 */
package com.velnodex.qts.androidapp.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.SyncServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Help on a phone: the topics, an article, its e-mail link, and back to the topics. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HelpJobTest {

    @Test
    public void helpArticlesOpenFromTheTopicsAndTheirMailLinkWritesToSupport() throws Exception {
        String server = SyncServer.address();
        Activity main = OtherJobs.launch();
        main = OtherJobs.logIn(main, server, "free", "free123", 1);

        shadowOf(main).clickMenuItem(R.id.menu_help);
        main = OtherJobs.waitForText(main, "Getting started");
        List<String> texts = AppHost.visibleTexts(main.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Getting started") && texts.contains("Contact support"));

        ListView topics = main.findViewById(android.R.id.list);
        // getChildAt(5) needs at least six rows laid out. The title checked below ties position 5
        // to "Contact support".
        topics.performItemClick(topics.getChildAt(5), 5, 5);
        main = OtherJobs.waitForView(main, R.id.help_content_webview);
        assertEquals("Contact support", ((android.support.v7.app.AppCompatActivity) main).getSupportActionBar().getTitle());
        WebView article = main.findViewById(R.id.help_content_webview);
        // The article is loaded as data with a base URL, so its HTML is read from the shadow's
        // record of that call.
        String html = shadowOf(article).getLastLoadDataWithBaseURL().data;
        String link = "mailto:support@survey.example?subject=App%20support";
        assertTrue(html, html.contains("href=\"" + link + "\""));

        // the WebView hands the tapped link to its client, as on a device
        assertTrue(shadowOf(article).getWebViewClient().shouldOverrideUrlLoading(article, link));
        // The client returned true for the link, and the started intent is read from the
        // application's shadow.
        Intent mail = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@survey.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The %20 in the link's subject comes back as a space.
        assertEquals("App support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // any other link stays in the WebView
        assertFalse(shadowOf(article).getWebViewClient().shouldOverrideUrlLoading(article, "https://www.survey.example/"));

        // The action bar's home item works as up and leads back to the topics.
        shadowOf(main).clickMenuItem(android.R.id.home);
        main = OtherJobs.waitForView(main, android.R.id.list);
        topics = main.findViewById(android.R.id.list);
        // Checking for null first turns a different screen in front into an assertion failure
        // rather than an exception.
        assertTrue(topics != null && topics.isShown());
    }
}
