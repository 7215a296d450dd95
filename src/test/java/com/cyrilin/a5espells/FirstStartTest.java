/*
 * Starts MainActivity on empty storage, without AppTestSupport's reset of statics, and checks what
 * a first launch sets up. That is a source file whose first entry is the SRD, the SRD's enabled
 * preference, a started tutorial, and a list holding every SRD spell.
 */
package com.cyrilin.a5espells;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrilin.a5espells.Utils.Fun;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Test
    public void firstStartSeedsSourcesOpensTutorialAndListsSrdSpellsByName() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        JSONArray sources = new JSONArray(new Fun(activity).readSourceFile());
        assertEquals("SRD", sources.getJSONObject(0).getString("acronym"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("srd", false));
        AppTestSupport.started(activity, TutorialActivity.class);

        RecyclerView list = activity.findViewById(R.id.recycler);
        // The adapter count must equal the SRD's spell count. After the list is laid out in a
        // fixed box, the first bound row holds the first spell by name.
        assertEquals(sources.getJSONObject(0).getJSONArray("spells").length(), list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        String first = ((TextView) list.getChildAt(0).findViewById(R.id.spellname)).getText().toString();
        assertEquals("Astral Projection", first);
    }
}
