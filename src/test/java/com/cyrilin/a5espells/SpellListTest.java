/*
 * Checks the spell list rows, search, sort and favourites on a started MainActivity, reading rows
 * back through the shared test helpers. Search is typed into the toolbar SearchView and awaited on
 * the adapter count, since the filter result is not ready at once. Sorting is driven by clicks on
 * one label that cycles through four states. Favourites are stars stored as booleans in default
 * shared preferences under each spell name, and a fresh start reads them again. One case writes a
 * source file with a bad entry to check that loading keeps the spells read before it.
 */
package com.cyrilin.a5espells;

import static com.cyrilin.a5espells.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrilin.a5espells.Utils.Fun;
import com.google.android.material.navigation.NavigationView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SpellListTest {

    /**
     * Robolectric's drawable shadow gives the resource id the star image was created from, so the
     * test can tell star from starclicked.
     */
    private static int starOf(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.starId)).getDrawable()).getCreatedFromResId();
    }

    private static void search(MainActivity activity, String query, int expected) throws InterruptedException {
        ((SearchView) activity.findViewById(R.id.action_search)).setQuery(query, false);
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount() == expected);
    }

    @Test
    public void rowsShowSchoolLineClassesConcentrationTimeSourceAndStar() {
        MainActivity activity = start();
        View cantrip = row(activity, "Fire Bolt");
        assertEquals("Evocation cantrip ", text(cantrip, R.id.school));
        assertEquals(View.GONE, cantrip.findViewById(R.id.level).getVisibility());
        assertEquals("Sorcerer, Wizard", text(cantrip, R.id.classesID));
        assertEquals("SRD", text(cantrip, R.id.sourceID));
        // The concentration marker takes variantC for Fire Bolt and colorPrimary for Detect Magic
        // below.
        assertEquals(activity.getColor(R.color.variantC), ((TextView) cantrip.findViewById(R.id.concID)).getCurrentTextColor());
        assertEquals(R.drawable.star, starOf(cantrip));

        View ritual = row(activity, "Detect Magic");
        assertEquals("1st-level ", text(ritual, R.id.level));
        assertEquals("divination (ritual) ", text(ritual, R.id.school));
        assertEquals(activity.getColor(R.color.colorPrimary), ((TextView) ritual.findViewById(R.id.concID)).getCurrentTextColor());
        // Levels 1, 3 and 9 cover the st, rd and th ordinal suffixes.
        assertEquals("3rd-level ", text(row(activity, "Sending"), R.id.level));
        assertEquals("9th-level ", text(row(activity, "Storm of Vengeance"), R.id.level));
        assertEquals("1 reaction", text(row(activity, "Shield"), R.id.timeID));
        assertEquals("Warlock (Fiend)", text(row(activity, "Wall of Fire"), R.id.classesID));
    }

    @Test
    public void searchMatchesOneWordOrTwoWordsAcrossFields() throws Exception {
        MainActivity activity = start();
        search(activity, "evocation", 7);
        // Two words must both match, possibly in different fields; here the class and the ritual
        // tag leave one spell.
        search(activity, "cleric ritual", 1);
        assertEquals(List.of("Detect Magic"), names(activity));
        search(activity, "reaction", 1);
        search(activity, "Wizard Evocation", 6);
        // Wall of Fire is the evocation whose class text shows only the warlock entry, so it drops
        // out.
        assertFalse(names(activity).contains("Wall of Fire"));
        search(activity, "srd minute", 1);
        assertEquals(List.of("Dream"), names(activity));
        search(activity, "", 16);
    }

    @Test
    public void sortCyclesAndTheOrderSurvivesLeavingAndReturning() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        TextView sorter = activity.findViewById(R.id.switch1);
        // The label cycles ABC down, ABC up, LV down, LV up, then back to ABC down.
        assertEquals("ABC \u2193", sorter.getText().toString());
        assertEquals("Astral Projection", names(activity).get(0));
        sorter.performClick();
        assertEquals("ABC \u2191", sorter.getText().toString());
        assertEquals("Wall of Fire", names(activity).get(0));
        sorter.performClick();
        assertEquals("LV \u2193", sorter.getText().toString());
        // Level order puts cantrips first and keeps names alphabetical within a level.
        assertEquals(Arrays.asList("Fire Bolt", "Prestidigitation", "Burning Hands", "Detect Magic", "Shield", "Thunderwave"),
                names(activity).subList(0, 6));
        sorter.performClick();
        assertEquals("LV \u2191", sorter.getText().toString());
        assertEquals(Arrays.asList("Astral Projection", "Storm of Vengeance", "Dream"), names(activity).subList(0, 3));

        // Stopping and restarting the same activity checks that the chosen order is kept after
        // leaving.
        controller.pause().stop();
        controller.restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("LV \u2191", ((TextView) activity.findViewById(R.id.switch1)).getText().toString());
        row(activity, "Dream").performClick();
        ShadowLooper.idleMainLooper();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Opening details and going back may give a new view, so the label is looked up again
        // instead of reusing the old one.
        sorter = activity.findViewById(R.id.switch1);
        assertEquals("LV \u2191", sorter.getText().toString());
        assertEquals("Astral Projection", names(activity).get(0));
        sorter.performClick();
        assertEquals("ABC \u2193", sorter.getText().toString());
        assertEquals("Astral Projection", names(activity).get(0));
    }

    @Test
    public void aSourceWithABrokenSpellEntryStillListsTheSpellsReadBeforeIt() throws Exception {
        Fun fun = new Fun(RuntimeEnvironment.getApplication());
        // The file holds the first SRD source plus a source whose spells array has a string where
        // a spell object is expected.
        fun.writeSourceFile("[" + new JSONArray(fun.loadSRD()).getJSONObject(0) + ",{\"name\":\"Broken\",\"acronym\":\"BR\",\"spells\":[\"oops\"]}]");
        // The br key matches the broken source's acronym in lower case.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("br", true).apply();
        MainActivity activity = start();
        // The 16 spells read before the bad entry stay listed.
        assertEquals(16, names(activity).size());
        assertEquals("Astral Projection", names(activity).get(0));
    }

    @Test
    public void starIsRememberedAndTheFavouritesSwitchShowsOnlyFavourites() throws Exception {
        MainActivity activity = start();
        View shield = row(activity, "Shield");
        shield.findViewById(R.id.starId).performClick();
        assertEquals(R.drawable.starclicked, starOf(shield));
        // The star is stored as true under the spell's name.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("Shield", false));

        // A second start reads the stored star back.
        activity = start();
        assertEquals(R.drawable.starclicked, starOf(row(activity, "Shield")));
        row(activity, "Sending").findViewById(R.id.starId).performClick();
        activity.favSwitch.performClick();
        MainActivity main = activity;
        // The favourites view lists only the two starred spells, in name order.
        waitFor(() -> names(main).equals(List.of("Sending", "Shield")));
        search(activity, "abjuration", 1);
        assertEquals(List.of("Shield"), names(activity));
        // Clearing the query inside favourites gives back the two favourites, not the whole list.
        search(activity, "", 2);

        row(activity, "Shield").findViewById(R.id.starId).performClick();
        // Reading with a default of true proves a false value was written, not just that the key
        // is absent.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("Shield", true));
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // The test expects false from the drawer handler, and all 16 rows back after this item.
        assertFalse(activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.favoritesID)));
        waitFor(() -> names(main).size() == 16);
    }
}
