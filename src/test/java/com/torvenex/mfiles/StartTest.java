/*
 * Starts the app the way a launcher would, by resolving the package's launch intent and building
 * that activity under Robolectric, then checks the home screen and the privacy dialog.
 * launchFromManifest is package-visible, so other tests in this package can launch the same way.
 * collect walks the view tree in layout order to give a readable list of what shows. setUp resets
 * singletons and local network state first, so each test sees a fresh dialog and fresh settings.
 * The two privacy tests rely on nothing being agreed yet, while the home screen test agrees before
 * launching.
 */
package com.torvenex.mfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvenex.mfiles.activity.HostsActivity;
import com.torvenex.mfiles.activity.ProtocolActivity;
import com.torvenex.mfiles.base.AppSettings;
import com.torvenex.mfiles.widget.HomeActionView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The app launched from its manifest. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.localOnly();
    }

    /**
     * The unchecked cast relies on the manifest's launcher component being an activity. setup()
     * runs create, start and resume, so the returned activity already has its window and views
     * built.
     */
    @SuppressWarnings("unchecked")
    static Activity launchFromManifest() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.torvenex.mfiles");
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /**
     * Depth-first, pre-order walk, so a parent's text comes before its children's. An invisible
     * view is skipped together with its whole subtree. A HomeActionView is reported once, as its
     * content description in brackets, and its children are not visited, so its inner labels don't
     * appear twice. Other TextViews count only when their text is non-empty.
     */
    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof HomeActionView) {
            out.add("[" + view.getContentDescription() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup && !(view instanceof HomeActionView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The README's start command runs this: it prints what the home screen shows. */
    @Test
    public void launcherShowsHomeScreen() throws Exception {
        // Agreeing before launch lets the app go straight to the home screen, so the list holds
        // only the home screen's own views.
        AppSettings.getInstance().setPrivacyAgreed(true);
        Activity home = launchFromManifest();
        List<String> shown = new ArrayList<>();
        collect(home.getWindow().getDecorView(), shown);
        System.out.println(home.getClass().getSimpleName() + " shows:\n  " + String.join("\n  ", shown));
        // The first entry is the app title. The count of 12 pins the number of visible labels and
        // cards, so adding or hiding one breaks this assertion. The bracketed entry is a
        // HomeActionView's content description.
        assertEquals("mfiles", shown.get(0));
        assertEquals(12, shown.size());
        assertTrue(shown.contains("[Devices，Not connected]"));

        // Robolectric records the started intent instead of launching it, so the test checks that
        // the devices card targets HostsActivity.
        home.findViewById(R.id.card_hosts).performClick();
        assertEquals(HostsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void privacyDialogAgreeIsKeptAndLinksOpenAgreements() throws Exception {
        // Nothing is agreed in this fresh test, so the launch shows the privacy dialog as the
        // latest dialog.
        Activity home = launchFromManifest();
        Dialog dialog = TestSupport.latestDialog();
        assertTrue(dialog.isShowing());
        Spanned message = (Spanned) ((TextView) dialog.findViewById(R.id.tv_sava_dialog_message)).getText();
        // The spans come back in text order: links[0] must cover exactly the title text asserted
        // below, and links[1] is the second link.
        ClickableSpan[] links = message.getSpans(0, message.length(), ClickableSpan.class);
        assertEquals("《用户协议》", message.subSequence(message.getSpanStart(links[0]), message.getSpanEnd(links[0])).toString());
        // The link is clicked with a null view. Both links open ProtocolActivity, and only the
        // PrivacyFlag extra tells them apart: false for the first link and true for the second.
        links[0].onClick(null);
        Intent agreement = shadowOf(home).getNextStartedActivity();
        assertEquals(ProtocolActivity.class.getName(), agreement.getComponent().getClassName());
        assertFalse(agreement.getBooleanExtra("PrivacyFlag", true));
        links[1].onClick(null);
        assertTrue(shadowOf(home).getNextStartedActivity().getBooleanExtra("PrivacyFlag", false));

        // Confirming dismisses the dialog and writes PrivacyAgreed=true to the "App" preferences,
        // while the activity keeps running.
        dialog.findViewById(R.id.tv_sava_dialog_confirg).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("App", 0).getBoolean("PrivacyAgreed", false));
        assertFalse(home.isFinishing());
    }

    @Test
    public void privacyRefuseClosesTheApp() throws Exception {
        Activity home = launchFromManifest();
        // Refusing finishes the activity and leaves the agreement unset. This works only because
        // localOnly has moved the clock past the dialog's refusal guard.
        TestSupport.latestDialog().findViewById(R.id.tv_sava_dialog_cancel).performClick();
        assertTrue(home.isFinishing());
        assertFalse(AppSettings.getInstance().isPrivacyAgreed());
    }
}
