/*
 * Covers the purchase flow and the interstitial's load and retry logic by calling MainActivity's
 * billing and AppLovin listener methods directly. Purchases are built from JSON with the billing
 * library's Purchase constructor, and results with BillingResult's builder. CountingInterstitial
 * replaces the static interstitialAd so that loads can be counted without a network.
 */
package com.cyrilin.a5espells;

import static com.cyrilin.a5espells.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseAndAdsTest {
    private static final String INTERSTITIAL = "YOUR_MAX_INTERSTITIAL_AD_UNIT_ID";

    /** Counts the loads the app asks of its interstitial; AppLovin itself loads nothing offline. */
    static class CountingInterstitial extends MaxInterstitialAd {
        /**
         * Each loadAd call only increments this count.
         */
        int loads;

        CountingInterstitial(Activity activity) {
            super(INTERSTITIAL, activity);
        }

        @Override
        public void loadAd() {
            loads++;
        }
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static Purchase purchase(String product, int state) throws Exception {
        // The JSON holds only a product id, a purchase state and a token.
        return new Purchase("{\"productId\":\"" + product + "\",\"purchaseState\":" + state + ",\"purchaseToken\":\"t\"}", "sig");
    }

    @Test
    public void buyDialogNeedsTheStoreAndOnlyACompletedPurchaseHidesTheBanner() throws Exception {
        MainActivity activity = start();
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.buyID));
        Dialog buy = ShadowDialog.getLatestDialog();
        // Without a billing connection the beer option only shows a toast, while the dont option
        // closes the dialog.
        buy.findViewById(R.id.beerID).performClick();
        assertEquals("Not connected to the Play Store.", ShadowToast.getTextOfLatestToast());
        buy.findViewById(R.id.dontID).performClick();
        assertFalse(buy.isShowing());

        ShadowToast.reset();
        // A user cancel shows no toast, while any other error shows the store toast.
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertEquals(0, ShadowToast.shownToastCount());
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ERROR), null);
        assertEquals("Not connected to the Play Store.", ShadowToast.getTextOfLatestToast());

        // The app's product with state 4, next to another product with state 0, leaves bought
        // false and the banner visible. Only the app's product with state 0 sets bought and hides
        // the banner.
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                List.of(purchase("cyrilin.spellspizza", 4), purchase("other.product", 0)));
        assertFalse(MainActivity.bought);
        assertEquals(View.VISIBLE, activity.maxAdView.getVisibility());
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), List.of(purchase("cyrilin.spellspizza", 0)));
        assertTrue(MainActivity.bought);
        assertEquals(View.GONE, activity.maxAdView.getVisibility());
    }

    @Test
    public void interstitialLoadsAfterTheBidAndRetriesWithGrowingDelays() throws Exception {
        MainActivity activity = start();
        // AppLovin calls back once it is initialised (at once when an earlier start did that); the
        // Amazon stand-in's video bid then fails and the first interstitial load follows it.
        waitFor(() -> !MainActivity.isFirstAdLoad);
        // The counting interstitial is swapped in only after the first load, so its count covers
        // just the calls made below.
        CountingInterstitial ad = new CountingInterstitial(activity);
        MainActivity.interstitialAd = ad;

        // Each failure increments retryAttempt and posts a load on the main looper after 2 to the
        // power of the attempt in seconds. Here the first failure waits 2 s and the second 4 s,
        // both counted from now, so 3.9 s has run one load and 4.1 s both.
        activity.onAdLoadFailed(INTERSTITIAL, null);
        activity.onAdLoadFailed(INTERSTITIAL, null);
        assertEquals(2, activity.retryAttempt);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertEquals("the 2 s retry ran, the 4 s one waits", 1, ad.loads);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, ad.loads);

        // From 9 the next failure makes the attempt 10, whose uncapped delay would be 1024 s. The
        // load instead runs between 63 and 65 s.
        activity.retryAttempt = 9;
        activity.onAdLoadFailed(INTERSTITIAL, null);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(63));
        assertEquals("capped at 64 s", 2, ad.loads);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, ad.loads);

        // A successful load resets retryAttempt. Only a displayed ad with the interstitial's unit
        // id resets spellsSeen and timeToShowAd and starts a new load; the banner's unit id leaves
        // them alone. Hiding the interstitial loads once more.
        activity.onAdLoaded(ad(INTERSTITIAL));
        assertEquals(0, activity.retryAttempt);
        MainActivity.spellsSeen = 7;
        MainActivity.timeToShowAd = true;
        activity.onAdDisplayed(ad("YOUR_MAX_BANNER_AD_UNIT_ID"));
        assertEquals(7, MainActivity.spellsSeen);
        activity.onAdDisplayed(ad(INTERSTITIAL));
        assertEquals(0, MainActivity.spellsSeen);
        assertFalse(MainActivity.timeToShowAd);
        assertEquals(4, ad.loads);
        activity.onAdHidden(ad(INTERSTITIAL));
        assertEquals(5, ad.loads);
    }
}
