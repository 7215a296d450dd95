/*
 * Exercises SourcesActivity, which lists the sources in the source file that Fun reads and writes.
 * Each source's enabled state is kept in default preferences under its acronym in lower case, such
 * as "hb" for HB. The tests write the file directly with Fun, then cover toggling from the drawer,
 * deleting by long press, and importing sources from an a5es link served by HttpsFixture,
 * including a failed download. Back from the sources screen restarts MainActivity, whose list then
 * shows only spells of enabled sources.
 */
package com.cyrilin.a5espells;

import static com.cyrilin.a5espells.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrilin.a5espells.Utils.Fun;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SourcesTest {

    /**
     * Format template for one minimal spell, filled by source(): the first %s is the spell name
     * and the second the source acronym.
     */
    private static final String SPELL = "{\"name\":\"%s\",\"source\":\"%s\",\"level\":1,\"school\":\"A\",\"time\":[{\"number\":1,\"unit\":\"action\"}],"
            + "\"range\":{\"type\":\"point\",\"distance\":{\"type\":\"self\"}},\"components\":{\"v\":true},\"duration\":[{\"type\":\"instant\"}],\"entries\":[\"x\"]}";

    /**
     * Builds one source object as JSON text, holding a single spell of that source.
     */
    private static String source(String name, String acronym, String spell) {
        return "{\"name\":\"" + name + "\",\"acronym\":\"" + acronym + "\",\"spells\":[" + String.format(SPELL, spell, acronym) + "]}";
    }

    /**
     * Starts the activity with the given intent and lays out its list, so getChildAt reaches the
     * rows.
     */
    private static SourcesActivity open(Intent intent) {
        SourcesActivity activity = Robolectric.buildActivity(SourcesActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.sourcesRecycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 3000);
        return activity;
    }

    /**
     * Each row is its acronym, name and check state joined by spaces, for example "HB Homebrew
     * false".
     */
    private static List<String> rows(SourcesActivity activity) {
        RecyclerView list = activity.findViewById(R.id.sourcesRecycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.sourceID) + " " + text(row, R.id.sourceName) + " " + ((CheckBox) row.findViewById(R.id.sourceButton)).isChecked());
        }
        return rows;
    }

    @Test
    public void drawerOpensSourcesWhereTapsAndAllToggleThemAndBackShowsOnlyEnabledSpells() throws Exception {
        MainActivity main = start();
        Fun fun = new Fun(main);
        // The file holds the SRD entry from loadSRD followed by a Homebrew source. Only the SRD
        // preference was set at start, so HB shows unchecked and the all box is off.
        fun.writeSourceFile("[" + new JSONArray(fun.loadSRD()).getJSONObject(0) + "," + source("Homebrew", "HB", "Brew Bolt") + "]");
        main.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.sourcesID));
        SourcesActivity sources = open(started(main, SourcesActivity.class));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sources);
        assertEquals(List.of("SRD System Reference Document true", "HB Homebrew false"), rows(sources));
        assertFalse(((CheckBox) sources.findViewById(R.id.allButton)).isChecked());

        RecyclerView list = sources.findViewById(R.id.sourcesRecycler);
        // Tapping a row turns HB on. Tapping the all label leaves both sources on, the all box
        // then turns both off, and the row's own checkbox turns HB back on.
        list.getChildAt(1).performClick();
        assertTrue(prefs.getBoolean("hb", false));
        sources.findViewById(R.id.allText).performClick();
        assertTrue(prefs.getBoolean("srd", false) && prefs.getBoolean("hb", false));
        sources.findViewById(R.id.allButton).performClick();
        assertFalse(prefs.getBoolean("srd", true) || prefs.getBoolean("hb", true));
        ((CheckBox) list.getChildAt(1).findViewById(R.id.sourceButton)).performClick();
        assertTrue(prefs.getBoolean("hb", false));

        sources.findViewById(R.id.downloadBtn).performClick();
        assertEquals(Uri.parse("http://spellbook-forum.example/forum/viewtopic.php?f=3&t=4"), shadowOf(sources).getNextStartedActivity().getData());

        // Back starts MainActivity by intent. A MainActivity built from that intent shows only the
        // homebrew spell, because SRD was left off above.
        sources.onBackPressed();
        Intent back = shadowOf(sources).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Brew Bolt"), names(again));
    }

    @Test
    public void longPressDeletesASourceAfterTwoConfirmations() throws Exception {
        Fun fun = new Fun(RuntimeEnvironment.getApplication());
        fun.writeSourceFile("[" + source("First", "ONE", "a") + "," + source("Second", "TWO", "b") + "," + source("Third", "THREE", "c") + "]");
        SourcesActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), SourcesActivity.class));
        ((RecyclerView) activity.findViewById(R.id.sourcesRecycler)).getChildAt(1).performLongClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to delete Second?", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(ask, sure);
        sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Both the file and the activity's list keep the other two sources. The third source's
        // index drops from 2 to 1 to match its new position in the file's array.
        JSONArray left = new JSONArray(fun.readSourceFile());
        assertEquals(2, left.length());
        assertEquals("THREE", left.getJSONObject(1).getString("acronym"));
        assertEquals(2, activity.sourceList.size());
        assertEquals("THREE", activity.sourceList.get(1).getAcro());
        assertEquals(1, activity.sourceList.get(1).getIndex());
    }

    /**
     * A view intent on the link makes SourcesActivity start the import dialog. The download
     * finishes on another thread, so waitFor idles until one of the dialog's buttons is enabled.
     */
    private static AlertDialog importFrom(String link) throws InterruptedException {
        open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled() || dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
        return dialog;
    }

    @Test
    public void importByLinkMergesTheDownloadedSources() throws Exception {
        Fun fun = new Fun(RuntimeEnvironment.getApplication());
        // The SRD entry is put in the source file first, and the first merge then drops it.
        fun.srdToSource();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        try (HttpsFixture server = new HttpsFixture(0, "/packs/")) {
            server.body = "[" + source("Homebrew", "HB", "Old Bolt") + "]";
            AlertDialog dialog = importFrom("a5es://localhost:" + server.port() + "/packs/hb.json");
            assertEquals("All Done!", ((TextView) dialog.findViewById(R.id.dialogText)).getText().toString());
            JSONArray merged = new JSONArray(fun.readSourceFile());
            assertEquals("SRD dropped once another source exists", 1, merged.length());
            assertEquals("HB", merged.getJSONObject(0).getString("acronym"));
            assertTrue(prefs.getBoolean("hb", false));

            // With HB turned off, a pack arrives holding a source with acronym "hb" and a new
            // source EX. The "hb" source takes HB's place in the file and keeps its off setting,
            // while EX is appended and enabled.
            prefs.edit().putBoolean("hb", false).apply();
            server.body = "[" + source("Homebrew 2", "hb", "New Bolt") + "," + source("Extra", "EX", "Extra Bolt") + "]";
            dialog = importFrom("a5es://localhost:" + server.port() + "/packs/all.json");
            merged = new JSONArray(fun.readSourceFile());
            assertEquals(2, merged.length());
            assertEquals("Homebrew 2", merged.getJSONObject(0).getString("name"));
            assertEquals("Extra", merged.getJSONObject(1).getString("name"));
            assertFalse("a replaced source keeps its setting", prefs.getBoolean("hb", true));
            assertTrue(prefs.getBoolean("ex", false));

            // The positive button restarts SourcesActivity, whose rows show the replaced source
            // off and the added one on.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent reopen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(SourcesActivity.class.getName(), reopen.getComponent().getClassName());
            assertEquals(List.of("hb Homebrew 2 false", "EX Extra true"), rows(open(reopen)));
        }
    }

    @Test
    public void aFailedDownloadLeavesTheSourceFileAsItWas() throws Exception {
        Fun fun = new Fun(RuntimeEnvironment.getApplication());
        fun.srdToSource();
        String before = fun.readSourceFile();
        try (HttpsFixture server = new HttpsFixture(0, "/packs/")) {
            // A 404 makes the dialog report failure with only the negative button enabled, and the
            // source file's text stays unchanged.
            server.status = 404;
            AlertDialog dialog = importFrom("a5es://localhost:" + server.port() + "/packs/missing.json");
            assertEquals("Download Failed!", ((TextView) dialog.findViewById(R.id.dialogText)).getText().toString());
            assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
            assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        }
        assertEquals(before, fun.readSourceFile());
    }
}
