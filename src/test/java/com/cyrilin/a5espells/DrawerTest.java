/*
 * Drives the navigation drawer of a started MainActivity in Robolectric and checks what each item
 * does: the dark mode toggle and its saved flag, sister app and web links, the contact mail
 * chooser, the rate dialog, and back closing the drawer. Each test picks items through select,
 * which first empties the queue of started activities, so opened reads only the intent the chosen
 * item produced. The tests set the shared static state they rely on themselves, such as the
 * default night mode and MainActivity.spellsSeen.
 */
package com.cyrilin.a5espells;

import static com.cyrilin.a5espells.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Drains every intent started so far, then selects the menu item and runs the main looper. It
     * returns what onNavigationItemSelected reported, which is false for the dark mode item.
     */
    private static boolean select(MainActivity activity, int id) {
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        boolean handled = activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(id));
        ShadowLooper.idleMainLooper();
        return handled;
    }

    /**
     * Data URI of the next started intent, or null when the item started nothing.
     */
    private static Uri opened(MainActivity activity) {
        Intent opened = shadowOf(activity).getNextStartedActivity();
        return opened == null ? null : opened.getData();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void darkModeSwitchForcesLightModeOrFollowsTheSystemAndIsRemembered() {
        MainActivity activity = start();
        assertFalse(select(activity, R.id.darkModeID));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("darkModeDisabled", false));
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

        activity = start();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        select(activity, R.id.darkModeID);
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("darkModeDisabled", true));
    }

    @Test
    public void sisterAppsOpenWhenInstalledElseTheirStoreListingElseAToast() {
        MainActivity activity = start();
        select(activity, R.id.bestID);
        assertEquals(Uri.parse("market://details?id=com.cyrilin.a5ebestiary"), opened(activity));

        // Registers a launcher activity for the items app so the package manager resolves it. The
        // bestiary has no such entry, so its item falls back to the store link.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.cyrilin.a5eitems";
        launcher.activityInfo.name = "com.cyrilin.a5eitems.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.cyrilin.a5eitems"), launcher);
        select(activity, R.id.itemsID);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.cyrilin.a5eitems", opened.getComponent().getPackageName());

        // With checkActivities on, starting an intent that nothing resolves throws, and the app
        // answers with these toasts.
        shadowOf(activity.getApplication()).checkActivities(true);
        select(activity, R.id.csID);
        assertEquals(" Sorry, not able to open the play store!", ShadowToast.getTextOfLatestToast());
        select(activity, R.id.contactID);
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void legalPatreonContactAndBackClosingTheDrawer() {
        MainActivity activity = start();
        select(activity, R.id.legalID);
        assertEquals(Uri.parse("https://media.wizards.com/2016/downloads/DND/SRD-OGL_V5.1.pdf"), opened(activity));
        select(activity, R.id.patreonID);
        assertEquals(Uri.parse("https://support.example/page?fan_landing=true"), opened(activity));
        select(activity, R.id.contactID);
        // Contact wraps a message/rfc822 send intent in a chooser, so the mail intent is read from
        // the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // Back closes an open drawer instead of finishing the activity. Advancing the looper clock
        // and calling computeScroll lets the closing animation settle before the drawer state is
        // read.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        ShadowLooper.idleMainLooper();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rateDialogOptionsMarkTheAskAndOpenTheStoreOfTheInstaller() {
        MainActivity activity = start();
        // spellsSeen is set beforehand so the check below shows that the not-sure answer resets it
        // to 0.
        MainActivity.spellsSeen = 9;
        select(activity, R.id.rateID);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        click(rate, R.id.notsureID);
        assertEquals("Ok, take your time.", ShadowToast.getTextOfLatestToast());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("RateAsked", false));
        assertEquals(0, MainActivity.spellsSeen);
        assertNull(opened(activity));

        // The dialog stays open after not-sure, so the same instance serves the other two buttons.
        // With no installer recorded, the store link is a market URI. Once another installer
        // package is set, the like-it button opens that store's link and dismisses the dialog.
        click(rate, R.id.itsok);
        assertEquals(Uri.parse("market://details?id=com.cyrilin.a5espells"), opened(activity));
        activity.getPackageManager().setInstallerPackageName("com.cyrilin.a5espells", "com.amazon.venezia");
        click(rate, R.id.ilikeitID);
        assertEquals(Uri.parse("amzn://apps/android?p=com.cyrilin.a5espells"), opened(activity));
        assertFalse(rate.isShowing());
    }
}
