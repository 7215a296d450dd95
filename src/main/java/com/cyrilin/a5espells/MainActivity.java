/*
 * The main screen of the spell app. It wires the navigation drawer to its switches, to other apps
 * and to the rate and purchase dialogs. It loads a banner and an interstitial through AppLovin MAX
 * with Amazon bids attached, and it checks in-app purchases through Play Billing. onCreate starts
 * billing, the ad SDKs, the source data and the UI in one pass. Billing callbacks set the static
 * bought flag, which setBannerVisibility reads on every resume and after every purchase check.
 * Interstitial callbacks reset the public static spellsSeen and timeToShowAd. Failed interstitial
 * loads and failed billing connections are both retried with exponential backoff.
 */
package com.cyrilin.a5espells;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.MRAIDPolicy;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;
import com.cyrilin.a5espells.Fragments.SpellListFragment;
import com.cyrilin.a5espells.Utils.Fun;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, MaxAdViewAdListener, MaxAdListener, PurchasesUpdatedListener {
    /**
     * Set to true once an owned purchase of either product is found. Nothing in this class sets it
     * back to false, and it alone decides whether the banner is hidden.
     */
    public static boolean bought;
    /**
     * Reset to 0 in onCreate, whenever an interstitial is displayed, and when the user picks "not
     * sure" in the rate dialog.
     */
    public static int spellsSeen;
    /**
     * Used both to create the interstitial and to tell its callbacks apart from the banner's,
     * because this activity is the listener for both.
     */
    private final String interAdID = "YOUR_MAX_INTERSTITIAL_AD_UNIT_ID";
    public static MaxInterstitialAd interstitialAd;
    public static boolean rateAsked;
    public Fun fun = new Fun(this);
    /**
     * Cleared in onCreate and again each time the interstitial is displayed.
     */
    public static boolean timeToShowAd;
    public DrawerLayout drawer;
    public FragmentManager fm;
    public SwitchMaterial favSwitch;
    public JSONArray sources;
    private SwitchMaterial darkSwitch;
    private Dialog rateDialog;
    private SharedPreferences prefs;
    public MaxAdView maxAdView;
    /**
     * Static, so after the first SDK initialization it stays false for the rest of the process. A
     * recreated activity then loads its interstitial without an Amazon bid.
     */
    public static boolean isFirstAdLoad = true;
    /**
     * Count of interstitial load failures in a row. It sets the backoff delay and goes back to 0
     * in onAdLoaded.
     */
    public int retryAttempt;
    public SpellListFragment spellListFragment;
    private Dialog buyDialog;
    /**
     * Count of billing connection failures in a row. It sets the reconnect delay and goes back to
     * 0 when setup succeeds.
     */
    public int retryBilling;
    private BillingClient billingClient;
    /**
     * Becomes true only when onBillingSetupFinished reports OK. Until then wantPurchase shows a
     * toast instead of starting a purchase.
     */
    boolean billingInit = false;
    /**
     * Index 0 is the beer choice and index 1 the pizza choice, both in the product details query
     * and in the numbers the buy dialog passes to wantPurchase.
     */
    private static final String[] purchaseItems = {"cyrilin.spellsbeer", "cyrilin.spellspizza"};
    private QueryProductDetailsParams queryProductDetailsParams;
    /**
     * Filled asynchronously by queryProductDetailsAsync, and read by wantPurchase using the dialog
     * choice as the index.
     */
    private List<ProductDetails> productDetailsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and before setContentView inflates the layout, so
        // the views are built with it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The stored flag means "dark mode off". True forces the light theme; false follows the
        // system setting.
        if (prefs.getBoolean("darkModeDisabled", false))
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        rateAsked = prefs.getBoolean("RateAsked", false);

        maxAdView = findViewById(R.id.maxAd);

        // The billing connection is asynchronous, so bought may still be false when the banner
        // first shows. checkPurchase hides the banner later if a purchase is found.
        startBillingService();

        timeToShowAd = false;

        AppLovinSdk.getInstance(this).setMediationProvider("max");//Declaração do provedor de mediação (AppLovin MAX).

        AdRegistration.getInstance("YOUR_AMAZON_APP_ID", this);//Identificador da aplicação gerado na Amazon
        // Declares MAX as the mediation network for Amazon. Amazon bid results are handed to MAX
        // through local extra parameters in the load callbacks below.
        AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.MAX));
        AdRegistration.setMRAIDSupportedVersions(new String[]{"1.0", "2.0", "3.0"});
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);

        MaxAdFormat maxAdFormat;

        String amazonPubSlotUUID;

        // Tablets get a leaderboard and phones a banner. The Amazon request uses the size of the
        // chosen MAX format, so the bid matches the view it will fill.
        if ( AppLovinSdkUtils.isTablet(this.getApplicationContext()) ) {
            maxAdFormat = MaxAdFormat.LEADER;
            amazonPubSlotUUID = "YOUR_AMAZON_LEADER_SLOT_ID";
            //website: chose the ad unit to copy from your Amazon Certified bidder list,
            //mobile app: a slot (placement) ID chose from your mobile app's APS controlled slots.
        } else {
            maxAdFormat = MaxAdFormat.BANNER;
            amazonPubSlotUUID = "YOUR_AMAZON_BANNER_SLOT_ID";
        }

        AppLovinSdkUtils.Size size = maxAdFormat.getSize();

        final DTBAdRequest amazonBannerLoader = new DTBAdRequest();
        amazonBannerLoader.setSizes( new DTBAdSize( size.getWidth(), size.getHeight(), amazonPubSlotUUID ) );

        final DTBAdRequest amazonInterstitialLoader = new DTBAdRequest(); // used for interstitial video type
        // The interstitial bid asks for a fixed 320 by 480 video slot, whatever the device size.
        amazonInterstitialLoader.setSizes( new DTBAdSize.DTBVideo( 320, 480, "YOUR_AMAZON_VIDEO_SLOT_ID" ) );

        // Listeners are set before any load starts, so every banner and interstitial callback
        // reaches this activity.
        maxAdView.setListener(this);
        interstitialAd = new MaxInterstitialAd(interAdID, this);
        interstitialAd.setListener(this);

        // All ad loading waits until the AppLovin SDK reports that it is initialized.
        AppLovinSdk.initializeSdk(this, new AppLovinSdk.SdkInitializationListener()
        {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
            {
                // AppLovin SDK is initialized, start loading ads
                amazonBannerLoader.loadAd( new DTBAdCallback()
                {
                    @Override
                    public void onSuccess(final DTBAdResponse dtbAdResponse)
                    {
                        // A successful Amazon response is attached to the banner before it loads,
                        // so MAX can compare the bid.
                        maxAdView.setLocalExtraParameter( "amazon_ad_response", dtbAdResponse );
                        maxAdView.loadAd();
                    }

                    @Override
                    public void onFailure(final AdError adError)
                    {
                        // On failure the error is attached instead and the banner still loads, so
                        // a failed bid never blocks the banner.
                        maxAdView.setLocalExtraParameter( "amazon_ad_error", adError );
                        maxAdView.loadAd();
                    }
                });

                // The Amazon interstitial bid is requested only on the first SDK initialization in
                // the process. It is cleared before the async request so a later init cannot
                // repeat it.
                if ( isFirstAdLoad )
                {
                    isFirstAdLoad = false;
                    amazonInterstitialLoader.loadAd( new DTBAdCallback()
                    {
                        @Override
                        public void onSuccess(DTBAdResponse dtbAdResponse)
                        {
                            interstitialAd.setLocalExtraParameter( "amazon_ad_response", dtbAdResponse );
                            interstitialAd.loadAd();
                        }

                        @Override
                        public void onFailure(AdError adError)
                        {
                            // As with the banner, the interstitial loads whether the Amazon bid
                            // succeeded or failed.
                            interstitialAd.setLocalExtraParameter( "amazon_ad_error", adError );
                            interstitialAd.loadAd();
                        }
                    } );
                }
                else
                {
                    // Later inits load the interstitial from MAX alone.
                    interstitialAd.loadAd();
                }
            }
        } );

        spellsSeen = 0;

        // When no source data exists yet, it is first built from the SRD content so that the read
        // below has something to parse.
        if (fun.isSourceNull()){
            try {
                fun.srdToSource();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // A parse failure is only printed, which leaves sources unset.
            sources = new JSONArray(fun.readSourceFile());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // On first launch the flag is cleared, the srd source is turned on and the tutorial opens.
        // An update notice is sent only when the network is available.
        if (prefs.getBoolean("FirstRun", true)) {
            prefs.edit().putBoolean("FirstRun", false).apply();
            prefs.edit().putBoolean("srd", true).apply();
            startActivity(new Intent(this, TutorialActivity.class));
            if (fun.isNetworkAvailable()){
                fun.notifyUpdate();
            }
        }

        buyDialog = new Dialog(this);
        buyDialog.setCancelable(true);
        buyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyDialog.setContentView(R.layout.buy_dialog);

        if (prefs.getBoolean("FirstRun", true)) {
            prefs.edit().putBoolean("FirstRun", false).apply();
            prefs.edit().putBoolean("srd", true).apply();
            startActivity(new Intent(this, TutorialActivity.class));
        }

        rateDialog = new Dialog(this);
        rateDialog.setCancelable(true);
        rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rateDialog.setContentView(R.layout.rate_dialog);

        // The three rate answers all mark the prompt as asked, both in the static field and in
        // preferences, so it is not shown again automatically.
        TextView yesNotSureTxt = rateDialog.findViewById(R.id.notsureID);
        TextView yesItsOkTxt = rateDialog.findViewById(R.id.itsok);
        TextView yesILikeItTxt = rateDialog.findViewById(R.id.ilikeitID);

        TextView beerTxt = buyDialog.findViewById(R.id.beerID);
        TextView pizzaTxt = buyDialog.findViewById(R.id.pizzaID);
        TextView noTxt = buyDialog.findViewById(R.id.dontID);

        // "Not sure" also resets spellsSeen and does not open the store.
        yesNotSureTxt.setOnClickListener(view -> {
            Toast.makeText(getApplicationContext(), "Ok, take your time.", Toast.LENGTH_SHORT).show();
            rateAsked = true;
            prefs.edit().putBoolean("RateAsked", true).apply();
            spellsSeen = 0;
            rateDialog.dismiss();
        });

        yesItsOkTxt.setOnClickListener(view -> {
            Toast.makeText(getApplicationContext(), "Then tell us what you'd like to see improved...", Toast.LENGTH_SHORT).show();
            rateAsked = true;
            prefs.edit().putBoolean("RateAsked", true).apply();
            rateDialog.dismiss();
            fun.launchMarket();
        });

        yesILikeItTxt.setOnClickListener(view -> {
            rateAsked = true;
            prefs.edit().putBoolean("RateAsked", true).apply();
            rateDialog.dismiss();
            fun.launchMarket();
        });

        // Choices 0 and 1 index productDetailsList and purchaseItems in the same order.
        beerTxt.setOnClickListener(v -> wantPurchase(0));

        pizzaTxt.setOnClickListener(v -> wantPurchase(1));

        noTxt.setOnClickListener(v -> buyDialog.dismiss());

        drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        MenuItem favoriteItem = navigationView.getMenu().findItem(R.id.favoritesID);
        MenuItem darkModeItem = navigationView.getMenu().findItem(R.id.darkModeID);

        Fragment navHostFragment = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_item_detail);
        // Fails fast if the layout has no navigation host, since the list fragment and the
        // switches below depend on it.
        Objects.requireNonNull(navHostFragment);

        fm = navHostFragment.getChildFragmentManager();
        // The spell list is the nav host's primary navigation fragment. The favorites switch
        // forwards its state to it.
        spellListFragment = (SpellListFragment) fm.getPrimaryNavigationFragment();

        favSwitch = favoriteItem.getActionView().findViewById(R.id.favSwitchId);
        favSwitch.setOnCheckedChangeListener((compoundButton, b) -> spellListFragment.setFav(b));

        darkSwitch = darkModeItem.getActionView().findViewById(R.id.darkSwitchID);
        // The saved state is set before the listener is attached, so restoring it neither fires
        // the listener nor writes the preference again.
        darkSwitch.setChecked(prefs.getBoolean("darkModeDisabled", false));
        darkSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b){
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                prefs.edit().putBoolean("darkModeDisabled", true).apply();
            } else{
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                prefs.edit().putBoolean("darkModeDisabled", false).apply();
            }
        });

        // Runs on every creation of the activity, after preferences and source data are ready.
        fun.checkForDailyUpdate(prefs);
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so a purchase found while the activity was away hides the banner
        // when the user returns.
        setBannerVisibility();
        super.onResume();
    }

    @Override
    public void onBackPressed(){
        // An open drawer is closed first; only a closed drawer lets Back leave the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)){
            drawer.closeDrawer(GravityCompat.START);
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item){
        // Most items open a sibling app, an activity, a link or a dialog, then fall through to
        // close the drawer. Favorites and dark mode toggle their switch and return false, so the
        // drawer stays open and the item is not marked as selected.
        switch(item.getItemId()) {
            case R.id.bestID:
                fun.launchOrStore("com.cyrilin.a5ebestiary");
                break;
            case R.id.genID:
                fun.launchOrStore("com.cyrilin.rpggenerator");
                break;
            case R.id.favoritesID:
                favSwitch.performClick();
                return false;
            case R.id.sourcesID:
                startActivity(new Intent(this, SourcesActivity.class));
                break;
            case R.id.othersID:
                fun.launchOrStore("com.cyrilin.a5eothers");
                break;
            case R.id.charID:
                fun.launchOrStore("com.cyrilin.a5echaracter");
                break;
            case R.id.itemsID:
                fun.launchOrStore("com.cyrilin.a5eitems");
                break;
            case R.id.csID:
                fun.launchOrStore("com.cyrilin.a5echaractersheet");
                break;
            case R.id.tutorialID:
                startActivity(new Intent(this, TutorialActivity.class));
                break;
            case R.id.contactID:
                // Sends mail through a chooser of email apps; when none is installed the exception
                // is caught and a toast is shown.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mail.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "5e Spells - Contact");
                try {
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.rateID:
                rateDialog.show();
                break;
            case R.id.legalID:
                Intent legal = new Intent(Intent.ACTION_VIEW);
                legal.setData(Uri.parse("https://media.wizards.com/2016/downloads/DND/SRD-OGL_V5.1.pdf"));
                startActivity(legal);
                break;
            case R.id.privacyPolicy:
                startActivity(new Intent(getApplicationContext(), PrivacyActivity.class));
                break;
            case R.id.patreonID:
                Intent patreon = new Intent(Intent.ACTION_VIEW);
                patreon.setData(Uri.parse("https://support.example/page?fan_landing=true"));
                startActivity(patreon);
                break;
            case R.id.buyID:
                buyDialog.show();
                break;
            case R.id.darkModeID:
                darkSwitch.performClick();
                return false;
        }
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        // Debug log telling whether the loaded ad is the interstitial or the banner.
        Log.d("tagAd", ad.getAdUnitId().equals(interAdID) ? "inter" : "banner");
        // A successful interstitial load ends the backoff, so the next failure starts again at 2
        // seconds.
        if(ad.getAdUnitId().equals(interAdID)) {
            // Interstitial ad is ready to be shown. interstitialAd.isReady() will now return 'true'
            retryAttempt = 0;
        }
        //else Banner ad is ready to be shown.
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        // Showing an interstitial resets the spell counter and the show flag, and starts loading
        // the next ad at once.
        if (ad.getAdUnitId().equals(interAdID)) {
            spellsSeen = 0;
            timeToShowAd = false;
            interstitialAd.loadAd();
        }
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        if (ad.getAdUnitId().equals(interAdID)) {
            // Loads again when the ad is dismissed, so an ad is ready for the next display.
            interstitialAd.loadAd();
        }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // Only the interstitial is retried here; the banner view refreshes itself.
        if (!adUnitId.equals(interAdID))
            return;
        // The delay is 2 to the power of min(6, retryAttempt) seconds. The first failure waits 2
        // s, the second 4 s, and the sixth and all later failures wait 64 s.
        retryAttempt++;
        long delayMillis = TimeUnit.SECONDS.toMillis( (long) Math.pow( 2, Math.min( 6, retryAttempt ) ) );

        // Each failure schedules one retry. The chain only stops when a load succeeds and
        // onAdLoaded resets the counter.
        new Handler().postDelayed(() -> interstitialAd.loadAd(), delayMillis );
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // A failed display throws that ad away and loads a new one.
        if (ad.getAdUnitId().equals(interAdID)) {
            interstitialAd.loadAd();
        }
    }

    //region rate
    public void launchReview(){
        // The preference is written before the review flow starts, whatever the outcome; the
        // static rateAsked field is not changed here.
        prefs.edit().putBoolean("RateAsked", true).apply();
        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            // Only a successful request leads to the in-app review; on failure the custom rate
            // dialog is shown.
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                manager.launchReviewFlow(this, reviewInfo);
            } else {
                // There was some problem, fall back to the rate dialog.
                rateDialog.show();
            }
        });
    }
    //endregion

    //region ads
    public void setBannerVisibility(){
        // Hides the banner with GONE, so it also gives up its layout space.
        if (bought){
            maxAdView.setVisibility(View.GONE);
        }else{
            maxAdView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The choice indexes productDetailsList, with 0 for beer and 1 for pizza. The flow covers a
     * single product, and its result arrives in onPurchasesUpdated.
     */
    public void wantPurchase(int choice){
        Log.d("tagIAP", "startou pizza com billing: " + billingInit);
        if (billingInit){
            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                            // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                            .setProductDetails(productDetailsList.get(choice))
                            .build()
                    );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .setIsOfferPersonalized(true)
                    .build();
            billingClient.launchBillingFlow(this, billingFlowParams);
        }else{
            Toast.makeText(this, "Not connected to the Play Store.", Toast.LENGTH_SHORT).show();
        }
    }

    //region in app purchases
    public void startBillingService() {
        Log.d("tagIAP", "startou");
        // A new client is built on every call, including each reconnect. Pending purchases are
        // enabled because the library requires it.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection schedules a full restart after 2 to the power of min(10,
                // retryBilling) seconds. That is 2 s after the first failure and at most 1024 s.
                Log.d("tagIAP", "disconectou");
                retryBilling++;
                long delayMillis = TimeUnit.SECONDS.toMillis( (long) Math.pow( 2, Math.min(10, retryBilling)));
                new Handler().postDelayed(() -> startBillingService(), delayMillis );
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                // Only an OK result marks billing ready and resets the retry count; any other code
                // backs off and tries again.
                if(responseCode == BillingClient.BillingResponseCode.OK){
                    Log.d("tagIAP", "deu ok");

                    retryBilling = 0;
                    billingInit = true;

                    // Asks for details of both in-app products in the order of purchaseItems.
                    queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(
                                            ImmutableList.of(
                                                    QueryProductDetailsParams.Product.newBuilder()
                                                            .setProductId(purchaseItems[0])
                                                            .setProductType(BillingClient.ProductType.INAPP)
                                                            .build(),
                                                    QueryProductDetailsParams.Product.newBuilder()
                                                            .setProductId(purchaseItems[1])
                                                            .setProductType(BillingClient.ProductType.INAPP)
                                                            .build()
                                            )
                                    )
                                    .build();

                    // Stores the returned list as it is; the result code of this query is not
                    // checked.
                    billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                            (billingResult1, productDetailsList) ->
                                    MainActivity.this.productDetailsList = productDetailsList
                    );
                    // Owned purchases are checked right after setup, at the same time as the
                    // details query, so the banner state does not wait for prices.
                    checkPurchase();
                }else{
                    Log.d("tagIAP", "não deu ok");
                    // Same backoff as a disconnect: for example, a third failure waits 8 seconds.
                    retryBilling++;
                    long delayMillis = TimeUnit.SECONDS.toMillis( (long) Math.pow( 2, Math.min(10, retryBilling)));
                    new Handler().postDelayed(() -> startBillingService(), delayMillis );
                }
            }
        });
    }

    public void checkPurchase() {
        Log.d("tagIAP","checando");
        // Asks for the in-app purchases the account already owns and passes them to
        // comparePurchase.
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                (billingResult, list) -> {
                    comparePurchase(list);
                }
        );
    }

    /**
     * Pending and other non-purchased entries are skipped. Only the first product ID of each
     * purchase is compared, and the loop stops at the first match. An empty list leaves bought as
     * it was, and the banner is refreshed either way.
     */
    public void comparePurchase(List<Purchase> purchaseList){
        Log.d("tagIAP", "comparando");
        for (int i = 0; i < purchaseList.size(); i++) {
            Purchase purchase = purchaseList.get(i);
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            String p = purchase.getProducts().get(0);
            if (p.equals(purchaseItems[0]) || p.equals(purchaseItems[1])) {
                Log.d("tagIAP", "comprado");
                bought = true;
                break;
            }
        }
        setBannerVisibility();
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Log.d("tagIAP", "updatou");
        // A completed purchase is checked at once, so the banner hides without waiting for the
        // next check.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            Log.d("tagIAP", "deu ok no update");
            comparePurchase(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // The user cancelled the purchase flow; nothing to do.
        } else {
            // Handle any other error codes.
            Log.d("tagIAP", "erro -cancel no update");
            // Every result other than OK with a list, or user cancel, shows the same connection
            // message.
            Toast.makeText(this, "Not connected to the Play Store.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Banner and interstitial callbacks that need no action here.
     */
    @Override
    public void onAdClicked(MaxAd ad) {

    }

    @Override
    public void onAdCollapsed(MaxAd ad) {

    }

    @Override
    public void onAdExpanded(MaxAd ad) {

    }
    //endregion
    //endregion
}
