/*
 * Drives the spell details screen through the running activity: a tap on a list row opens the
 * details fragment as the primary navigation fragment, its header and body views are read back,
 * and the back button or onBackPressed returns to the list. One case runs with the sw600dp
 * qualifier, where details open in a pane beside the list instead. The last case calls
 * Fun.masterEntry directly on a hand-made JSON entry array and checks the flat list of texts it
 * adds to a LinearLayout.
 */
package com.cyrilin.a5espells;

import static com.cyrilin.a5espells.AppTestSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyrilin.a5espells.Fragments.SpellDetailsFragment;
import com.cyrilin.a5espells.Fragments.SpellListFragment;
import com.cyrilin.a5espells.Utils.Fun;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SpellDetailsTest {

    @Test
    public void tapOpensDetailsWithHeaderAndBodyThenBackReturnsToTheList() {
        MainActivity activity = start();
        row(activity, "Confusion").performClick();
        // The click only schedules the fragment change; idling the main looper runs it, so the
        // details fragment is in place before it is read.
        ShadowLooper.idleMainLooper();
        Fragment shown = activity.fm.getPrimaryNavigationFragment();
        assertTrue(shown instanceof SpellDetailsFragment);
        View details = shown.requireView();
        assertEquals("Confusion", text(details, R.id.spellname));
        // Level and school texts keep a trailing space, so the match must include it.
        assertEquals("4th-level ", text(details, R.id.spelllevel));
        assertEquals("enchantment ", text(details, R.id.spellschool));
        assertEquals("90 feet", text(details, R.id.spellrange));
        assertEquals("V, S, M (three nut shells)", text(details, R.id.spellcomp));
        assertEquals("Concentration, up to 1 minute", text(details, R.id.spellduration));
        assertEquals("Bard, Druid, Sorcerer, Wizard", text(details, R.id.spellclasses));
        List<String> body = texts(details.findViewById(R.id.linearLayout));
        // Body headings carry a space on each side, unlike the plain paragraph and the At Higher
        // Levels title.
        assertTrue(body.contains(" Behavior "));
        assertTrue(body.contains("Does nothing this turn."));
        assertTrue(body.contains("At Higher Levels"));

        TextView source = details.findViewById(R.id.sourceIDspell);
        assertEquals("System Reference Document", source.getTooltipText());
        // performClick returns true only when a click listener ran, so this checks that the source
        // label reacts to taps, not what the tap does.
        assertTrue(source.performClick());

        details.findViewById(R.id.backButtonID).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.fm.getPrimaryNavigationFragment() instanceof SpellListFragment);
        // All 16 rows come back after returning, so the list is not left filtered.
        assertEquals(16, names(activity).size());
    }

    @Test
    public void headerFieldsOfEachRangeDurationAndMaterialForm() {
        MainActivity activity = start();
        // Each row is name, range, duration and components; together they cover cone, cube, radius
        // and line areas, plain Self, Touch, Unlimited, Sight, Special and distance ranges, and
        // material parts with or without costs.
        String[][] expected = {
                {"Burning Hands", "Self (15-feet cone)", "Instantaneous", "V, S"},
                {"Thunderwave", "Self (15-feet cube)", "Instantaneous", "V, S"},
                {"Spirit Guardians", "Self (15-feet radius)", "Concentration, up to 10 minutes", "V, S, M (a holy symbol)"},
                {"Lightning Bolt", "Self (100-feet line)", "Instantaneous", "V, S, M (a bit of fur and a rod of amber, crystal, or glass)"},
                {"Shield", "Self", "1 round", "V, S"},
                {"Magic Weapon", "Touch", "Concentration, up to 1 hour", "V, S"},
                {"Sending", "Unlimited", "1 round", "V, S, M (a short piece of fine copper wire)"},
                {"Storm of Vengeance", "Sight", "Concentration, up to 1 minute", "V, S"},
                {"Dream", "Special", "8 hours", "V, S, M (a handful of sand, a dab of ink, and a writing quill plucked from a sleeping bird)"},
                {"Continual Flame", "Touch", "Until dispelled", "V, S, M (ruby dust worth 50 gp, which the spell consumes)"},
                {"Astral Projection", "10 feet", "Special", "V, S, M (one jacinth worth at least 1,000 gp and one carved silver bar worth at least 100 gp for each creature, which the spell consumes)"},
                {"Prestidigitation", "10 feet", "Instantaneous or 1 hour (see below)", "V, S"},
        };
        for (String[] spell : expected) {
            row(activity, spell[0]).performClick();
            ShadowLooper.idleMainLooper();
            View details = activity.fm.getPrimaryNavigationFragment().requireView();
            // The spell name as message tells which row failed.
            assertEquals(spell[0], spell[1], text(details, R.id.spellrange));
            assertEquals(spell[0], spell[2], text(details, R.id.spellduration));
            assertEquals(spell[0], spell[3], text(details, R.id.spellcomp));
            // Each pass starts from the list again, so back is pressed before the next tap.
            activity.onBackPressed();
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onTabletTheDetailPaneStartsEmptyAndShowsTheTappedSpell() {
        MainActivity activity = start();
        View pane = activity.findViewById(R.id.item_detail_nav_container);
        Fragment detailHost = activity.spellListFragment.getChildFragmentManager().findFragmentById(R.id.item_detail_nav_container);
        // Before any tap, the detail host's current fragment has an INVISIBLE view, so the pane
        // starts empty.
        assertEquals(View.INVISIBLE, detailHost.getChildFragmentManager().getPrimaryNavigationFragment().requireView().getVisibility());
        row(activity, "Prestidigitation").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Prestidigitation", text(pane, R.id.spellname));
        assertEquals("Transmutation cantrip ", text(pane, R.id.spellschool));
        // A cantrip has its level view GONE and the word cantrip after the capitalised school.
        assertEquals(View.GONE, pane.findViewById(R.id.spelllevel).getVisibility());
        // The pane has no back button, and the list keeps all 16 rows beside it.
        assertNull(pane.findViewById(R.id.backButtonID));
        assertEquals(16, names(activity).size());
    }

    @Test
    public void masterEntryRendersEachEntryType() throws Exception {
        LinearLayout layout = new LinearLayout(RuntimeEnvironment.getApplication());
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        new Fun(RuntimeEnvironment.getApplication()).masterEntry(RuntimeEnvironment.getApplication(), new JSONArray("["
                + "\"Plain text.\","
                + "{\"type\":\"list\",\"items\":[\"One\",{\"type\":\"item\",\"name\":\"Two\",\"entry\":\"second\"},{\"type\":\"item\",\"name\":\"Three.\",\"entry\":\"third\"}]},"
                + "{\"type\":\"table\",\"colLabels\":[\"A\",\"B\"],\"rows\":[[{\"type\":\"cell\",\"roll\":{\"exact\":1}},{\"type\":\"dice\",\"toRoll\":[{\"number\":2,\"faces\":6}]}],"
                + "[{\"type\":\"bonus\",\"value\":3},{\"type\":\"bonusSpeed\",\"value\":10},\"extra\"],[\"short\"]]},"
                + "{\"type\":\"section\",\"name\":\"Section\",\"entries\":[\"Inside.\",{\"type\":\"quote\",\"entries\":[\"Said.\"],\"by\":\"Someone\"}]},"
                + "{\"entries\":[\"Unnamed.\"]},"
                + "{\"type\":\"item\",\"name\":\"Item\",\"entry\":\"Its text.\"},"
                + "{\"type\":\"unknown\",\"entries\":[\"never\"]}]"), params, layout, false);
        // Trace: the list becomes one text with a bullet per item, and a named item adds a period
        // unless its name already ends with one (Two. second, Three. third). Column labels get a
        // space on each side. Cells render as roll 1, dice 2d6, bonus +3 and speed +10ft. The
        // extra third cell of the two-column table is dropped, and the one-cell row ends with an
        // empty text. Section and unnamed entries add their name, then their children. A quote
        // adds its author as - Someone. The unknown type adds nothing.
        assertEquals(List.of("Plain text.", "\n\u2022 One\n\n\u2022 Two. second\n\n\u2022 Three. third\n",
                " A ", " B ", "1", "2d6", "+3", "+10ft", "short", "",
                "Section", "Inside.", "Said.", "- Someone ", "Unnamed.", "Item", "Its text."), texts(layout));
    }
}
