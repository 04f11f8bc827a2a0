/*
 * Logs a free account in on a landscape tablet, opens Help from the split view's side menu and
 * checks two topics through the article WebView's own client. Topic 5 must set the action bar
 * title and carry a mail link; handling that link starts a send intent addressed to support. Topic
 * 0 must carry a relative signup link; handling that link shows the sign-up fragment. Each topic
 * click is followed by AppHost.settle so the title and article are in place before the shadows are
 * read.
 */
package com.velnodex.qts.androidapp.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.ListView;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.SyncServer;
import com.velnodex.qts.androidapp.launch.SignUpFragment;
import com.velnodex.qts.androidapp.splitview.MenuActionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Help on a tablet: from the side menu, topics in the drawer, the e-mail and sign-up links. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class TabletHelpJobTest {

    @Test
    public void tabletHelpShowsTheChosenArticleAndFollowsItsLinks() throws Exception {
        String server = SyncServer.address();
        Activity main = OtherJobs.launch();
        main = OtherJobs.logIn(main, server, "free", "free123", 1);

        ListView menu = main.findViewById(R.id.master_fragment).findViewById(android.R.id.list);
        // Help is second to last in the main menu, so with eight items it sits at position 6. The
        // assert below stops the test if the menu order changes.
        int help = MenuActionItem.getMainMenuActionItems().length - 2;
        assertEquals(MenuActionItem.HELP, menu.getAdapter().getItem(help));
        // The click passes the row's view and its position, and the same number again as its id.
        menu.performItemClick(menu.getChildAt(help), help, help);
        main = OtherJobs.waitForView(main, R.id.help_list);

        ListView topics = main.findViewById(R.id.help_list);
        WebView article = main.findViewById(R.id.help_content_webview);
        topics.performItemClick(topics.getChildAt(5), 5, 5);
        main = AppHost.settle(main, 300);
        assertEquals("Contact support", ((AppCompatActivity) main).getSupportActionBar().getTitle());
        String link = "mailto:support@survey.example?subject=App%20support";
        // The article is written with loadDataWithBaseURL, so its links are checked in the last
        // HTML handed to the WebView rather than in a loaded page.
        assertTrue(shadowOf(article).getLastLoadDataWithBaseURL().data.contains("href=\"" + link + "\""));
        // True means the app's client handles the link instead of the WebView. The send intent it
        // starts is the next activity start the application shadow recorded.
        assertTrue(shadowOf(article).getWebViewClient().shouldOverrideUrlLoading(article, link));
        Intent mail = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@survey.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        topics.performItemClick(topics.getChildAt(0), 0, 0);
        main = AppHost.settle(main, 300);
        assertEquals("Getting started", ((AppCompatActivity) main).getSupportActionBar().getTitle());
        // This href has no scheme, so following it depends on the client recognising the bare
        // word.
        assertTrue(shadowOf(article).getLastLoadDataWithBaseURL().data.contains("href=\"signup\""));
        assertTrue(shadowOf(article).getWebViewClient().shouldOverrideUrlLoading(article, "signup"));
        main = AppHost.settle(main, 300);
        // Sign-up counts as open when the fragment is found by its tag and its username field is
        // on screen.
        assertTrue(((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("SignUpFrag")
                instanceof SignUpFragment);
        assertTrue(main.findViewById(R.id.username_input_layout).isShown());
    }
}
