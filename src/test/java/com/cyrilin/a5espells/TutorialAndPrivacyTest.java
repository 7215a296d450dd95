/*
 * Walks the tutorial and privacy screens that MainActivity starts, building each one with
 * Robolectric from the intent that started() reports. After each step the tutorial is measured and
 * laid out at a fixed 1080 by 1920 window, since ViewPager2 only creates its slide views during
 * layout. Tests page through the four slides, check that a recycled slide view does not keep
 * another slide's second image, and open both screens from the drawer.
 */
package com.cyrilin.a5espells;

import static com.cyrilin.a5espells.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TutorialAndPrivacyTest {

    /**
     * The activity is built from the caller's intent and laid out before use.
     */
    private static TutorialActivity tutorial(Intent intent) {
        // A device starts PicassoProvider from the manifest; Robolectric leaves it to the run.
        Robolectric.setupContentProvider(PicassoProvider.class);
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        layOut(activity);
        return activity;
    }

    private static void layOut(TutorialActivity activity) {
        View root = activity.getWindow().getDecorView();
        // Exact 1080 by 1920 specs give the pager a real size; unmeasured, it would hold no slide
        // children to read.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();
    }

    private static void next(TutorialActivity activity) {
        activity.findViewById(R.id.nextID).performClick();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // Another layout pass after the click applies the page change.
        root.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tutorialShowsFourSlidesWithDotsNextAndGotIt() {
        MainActivity main = start();
        TutorialActivity activity = tutorial(started(main, TutorialActivity.class));
        ViewPager2 pager = activity.findViewById(R.id.tutorialPager);
        LinearLayout dots = activity.findViewById(R.id.tabLayout);
        assertEquals(4, pager.getAdapter().getItemCount());
        assertEquals(4, dots.getChildCount());
        // The pager's first child is its internal RecyclerView, and that view's first child is the
        // shown slide.
        View slide = ((RecyclerView) pager.getChildAt(0)).getChildAt(0);
        assertEquals("Welcome to\n5e Spells", text(slide, R.id.slideText));
        assertEquals("The best spells reference\nfor D&D 5th edition", text(slide, R.id.slideText2));
        assertEquals(View.GONE, slide.findViewById(R.id.slideImage2).getVisibility());

        TextView nextText = activity.findViewById(R.id.nextID);
        // Three Next taps step through pages 1 to 3.
        for (int page = 1; page < 4; page++) {
            next(activity);
            assertEquals(page, pager.getCurrentItem());
        }
        assertEquals("Got it!", nextText.getText().toString());
        // On the last page the fourth dot takes colorPrimaryTrans and the first falls back to the
        // back colour.
        assertEquals(activity.getColor(R.color.colorPrimaryTrans), ((TextView) dots.getChildAt(3)).getCurrentTextColor());
        assertEquals(activity.getColor(R.color.back), ((TextView) dots.getChildAt(0)).getCurrentTextColor());
        next(activity);
        // Next on the last page, now reading Got it!, finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecycledSlideShowsOnlyItsOwnSecondImage() {
        TutorialActivity activity = tutorial(started(start(), TutorialActivity.class));
        ViewPager2 pager = activity.findViewById(R.id.tutorialPager);
        RecyclerView slides = (RecyclerView) pager.getChildAt(0);
        // No slide kept aside: each one left goes to the pool for the next one shown.
        slides.setItemViewCacheSize(0);
        // Visiting 3, then 1, then 2 lets slide 2 be bound onto a view that slide 1 or 3 used
        // before.
        for (int page : new int[]{3, 1, 2}) {
            pager.setCurrentItem(page, false);
            layOut(activity);
            ImageView icon = slides.findViewHolderForAdapterPosition(page).itemView.findViewById(R.id.slideImage2);
            if (page == 1) assertEquals("slide 1 shows its icon", View.VISIBLE, icon.getVisibility());
            // Slide 2 must show no drawable and a scale of 1, so binding clears what an earlier
            // slide set.
            if (page == 2) assertTrue("slide 2 has no second image", icon.getDrawable() == null && icon.getScaleX() == 1f);
        }
    }

    @Test
    public void skipClosesTheTutorialAndTheDrawerOpensItAgainAndThePrivacyPolicy() {
        MainActivity main = start();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // The drawer's tutorial item starts TutorialActivity again.
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.tutorialID));
        TutorialActivity activity = tutorial(started(main, TutorialActivity.class));
        activity.findViewById(R.id.skipID).performClick();
        assertTrue(activity.isFinishing());

        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.privacyPolicy));
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, started(main, PrivacyActivity.class)).setup().get();
        // The policy is checked through any text in the window that contains the expected name.
        assertTrue(texts(privacy.getWindow().getDecorView()).stream().anyMatch(t -> t.contains("AppLovin")));
    }
}
