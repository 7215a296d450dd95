/*
 * Checks what happens as the user opens spells: the MainActivity.spellsSeen counter, the one-time
 * download prompt, interstitial ads and the review request. On a phone the count is checked when
 * back returns to the list. On a tablet the tap itself checks it. LoadedInterstitial replaces the
 * static interstitialAd so that shows can be counted without a network.
 */
package com.cyrilin.a5espells;

import static com.cyrilin.a5espells.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.applovin.mediation.ads.MaxInterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OpenedSpellsTest {

    /** AppLovin loads no ad offline; this one reports a loaded interstitial and counts its shows. */
    static class LoadedInterstitial extends MaxInterstitialAd {
        /**
         * Number of showAd calls; the override records each call instead of showing anything.
         */
        int shown;

        LoadedInterstitial(Activity activity) {
            super("YOUR_MAX_INTERSTITIAL_AD_UNIT_ID", activity);
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void showAd() {
            shown++;
        }
    }

    @Before
    public void noStoreReviewService() {
        // Makes the in-app review service unbindable, so the review request cannot reach it and
        // the app falls back to its own rate dialog.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
    }

    private static void openAndReturn(MainActivity activity, String spell) {
        row(activity, spell).performClick();
        ShadowLooper.idleMainLooper();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void onPhoneTheListChecksTheCountWhenItShowsAgain() {
        MainActivity activity = start();
        // Starting at 4, the first return shows the download AlertDialog and records
        // downloadAsked. Later returns never show a second AlertDialog.
        MainActivity.spellsSeen = 4;
        openAndReturn(activity, "Shield");
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("downloadAsked", false));

        openAndReturn(activity, "Shield");
        assertEquals("no ad loaded: the count steps back", 5, MainActivity.spellsSeen);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count());

        // Once a ready interstitial is installed, the next return shows it once. With bought set
        // to true, a further return shows nothing more.
        LoadedInterstitial ad = new LoadedInterstitial(activity);
        MainActivity.interstitialAd = ad;
        openAndReturn(activity, "Shield");
        assertEquals(1, ad.shown);
        MainActivity.bought = true;
        openAndReturn(activity, "Shield");
        assertEquals(1, ad.shown);
    }

    @Test
    public void theFifteenthSpellAsksForAReviewAndFallsBackToTheRateDialog() throws Exception {
        MainActivity activity = start();
        MainActivity.interstitialAd = new LoadedInterstitial(activity);
        // At 14, opening Dream reaches the fifteenth spell. RateAsked is stored at once, but the
        // fallback dialog appears later, so waitFor polls until a showing dialog holds the itsok
        // button.
        MainActivity.spellsSeen = 14;
        openAndReturn(activity, "Dream");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("RateAsked", false));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.itsok) != null
                && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onTabletTheTapChecksTheCount() {
        MainActivity activity = start();
        MainActivity.spellsSeen = 4;
        row(activity, "Shield").performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        row(activity, "Shield").performClick();
        assertEquals(5, MainActivity.spellsSeen);
        LoadedInterstitial ad = new LoadedInterstitial(activity);
        MainActivity.interstitialAd = ad;
        row(activity, "Shield").performClick();
        assertEquals(1, ad.shown);
    }
}
