/*
 * Checks the help WebView screen and the agreement screens by reading the WebView shadow's last
 * loaded address and asking its web client how links are handled. The help screen loads its own
 * page unless an address is passed through createIntent. The agreement screen picks its title and
 * page from the PrivacyFlag extra.
 */
package com.torvenex.mfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.torvenex.mfiles.activity.ProtocolActivity;
import com.torvenex.mfiles.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The help page and the agreement pages. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    @Test
    public void helpPageKeepsWebLinksInsideAndHandsOthersToTheSystem() {
        WebViewActivity help = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView web = help.findViewById(R.id.content_webview);
        assertEquals(help.getString(R.string.help_website_url), shadowOf(web).getLastLoadedUrl());
        // An https link returns false, so it loads inside the WebView.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://docs.example/more.html"));
        // A mailto link returns true and goes to the system as an ACTION_VIEW intent with the same
        // data.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@docs.example"));
        Intent mail = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:help@docs.example", mail.getDataString());

        WebViewActivity given = Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.createIntent(RuntimeEnvironment.getApplication(), "https://docs.example/given.html")).setup().get();
        assertEquals("https://docs.example/given.html", shadowOf((WebView) given.findViewById(R.id.content_webview)).getLastLoadedUrl());
    }

    @Test
    public void agreementPagesFollowThePrivacyFlag() {
        // PrivacyFlag true selects the privacy title and page.
        ProtocolActivity privacy = Robolectric.buildActivity(ProtocolActivity.class,
                new Intent().putExtra("PrivacyFlag", true)).setup().get();
        assertEquals(privacy.getString(R.string.activity_title_privacy), ((TextView) privacy.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("https://docs.example/privacy.html", shadowOf((WebView) privacy.findViewById(R.id.content_webview)).getLastLoadedUrl());
        // Without the extra the user agreement is shown.
        ProtocolActivity user = Robolectric.buildActivity(ProtocolActivity.class).setup().get();
        assertEquals(user.getString(R.string.activity_title_user), ((TextView) user.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("https://docs.example/user.html", shadowOf((WebView) user.findViewById(R.id.content_webview)).getLastLoadedUrl());
    }
}
