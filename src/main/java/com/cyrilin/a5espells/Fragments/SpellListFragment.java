/*
 * Builds the spell list screen: it reads the source JSON through Fun, keeps only sources whose
 * lowercased acronym is switched on in the default shared preferences, and turns each spell entry
 * into a Spell with display strings for school, casting time, range, components, duration and
 * classes. Every parsed spell goes into both listItems, which the SpellsAdapter shows, and
 * listFull, which keeps the complete set; favourites also go into the static favList. The order
 * button cycles four sort modes and stores the mode in the static orderState. arrangeOrder and
 * setFav read that mode to sort listItems again after a resume or a favourites toggle. The search
 * view sends its text to the adapter's plain or favourites filter, depending on the activity's
 * favourite switch.
 */
package com.cyrilin.a5espells.Fragments;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrilin.a5espells.Adapter.SpellsAdapter;
import com.cyrilin.a5espells.MainActivity;
import com.cyrilin.a5espells.Model.Spell;
import com.cyrilin.a5espells.R;
import com.cyrilin.a5espells.Utils.Fun;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpellListFragment extends Fragment {

    private SpellsAdapter adapter;
    /**
     * listItems is the list handed to the adapter and re-sorted in place; listFull holds every
     * loaded spell in file order and is the source setFav restores from.
     */
    private List<Spell> listItems, listFull;
    /**
     * Static, so it is shared by every instance of this fragment; onViewCreated replaces it with a
     * new list each time the view is built.
     */
    public static List<Spell> favList;
    private SharedPreferences prefs;
    RecyclerView recyclerView;
    Button orderer;
    public SearchView action_search;
    /**
     * Sort mode shared across instances: 2 is name descending, 3 is level ascending, 4 is level
     * descending, and any other value (including the initial 0, or 1) is name ascending.
     */
    public static int orderState;
    Fun fun;
    MainActivity parent;
    View itemDetailFragmentContainer;
    public Guideline guideline;
    public LinearLayout fastLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fun, the preferences and the parent activity are set up here, once the fragment has a
        // context and activity, so that the view callbacks below can use them.
        fun = new Fun(requireContext());
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        parent = (MainActivity) requireActivity();
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_spell_list, container, false);

        fastLayout = root.findViewById(R.id.fast_layout);
        // The recycler layout is inflated straight into fastLayout (attach is true), so the
        // RecyclerView has to be looked up inside fastLayout rather than in root.
        inflater.inflate(R.layout.fast_recycler, fastLayout, true);
        recyclerView = fastLayout.findViewById(R.id.recycler);
        orderer = root.findViewById(R.id.switch1);
        ImageButton btn = root.findViewById(R.id.settingsButton);
        // The settings button opens the activity's drawer from the left edge.
        btn.setOnClickListener(view -> parent.drawer.openDrawer(Gravity.LEFT));
        action_search = root.findViewById(R.id.action_search);
        itemDetailFragmentContainer = root.findViewById(R.id.item_detail_nav_container);

        // The guideline only exists in some layouts, so it may be null
        guideline = root.findViewById(R.id.guideline);

        // The list column takes 30% of the width in landscape and 40% otherwise.
        if (guideline != null) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                guideline.setGuidelinePercent(0.3f);
            }
            else {
                guideline.setGuidelinePercent(0.4f);
            }
        }


        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // Setup and JSON parsing share one try, so a JSONException from any spell stops the
            // loading of the remaining spells.
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            listItems = new ArrayList<>();
            listFull = new ArrayList<>();
            // The favourites list is rebuilt from the preferences each time the view is created.
            favList = new ArrayList<>();
            JSONArray arr = new JSONArray(fun.readSourceFile());

            for (int j = 0; j < arr.length(); j++) {

                // A source is loaded only when the preference keyed by its lowercased acronym is
                // true; a missing key defaults to false, so the source is skipped.
                if (prefs.getBoolean(arr.optJSONObject(j).optString("acronym").toLowerCase(),false)) {
                    String sourceName = arr.optJSONObject(j).optString("name");
                    JSONArray jsonArray = arr.optJSONObject(j).optJSONArray("spells");

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject object = jsonArray.getJSONObject(i);
                        String name = object.optString("name");
                        String source = object.optString("source");
                        String level = object.optString("level");
                        // Maps the one-letter school code to a lowercase name with a trailing
                        // space; any other code leaves schoolName empty.
                        String schoolName = ""; switch (object.optString("school")) {
                            case "A": schoolName = "abjuration ";
                                break;
                            case "D": schoolName = "divination ";
                                break;
                            case "C": schoolName = "conjuration ";
                                break;
                            case "E": schoolName = "enchantment ";
                                break;
                            case "I": schoolName = "illusion ";
                                break;
                            case "N": schoolName = "necromancy ";
                                break;
                            case "T": schoolName = "transmutation ";
                                break;
                            case "V": schoolName = "evocation ";
                                break;
                        }
                        // The favourite flag is a boolean preference keyed by the spell's name.
                        boolean isFav = prefs.getBoolean(name, false);
                        // Concentration is taken from the first duration entry only.
                        boolean concentration = object.optJSONArray("duration").optJSONObject(0).optBoolean("concentration");
                        boolean isRitual = false;

                        if (object.optJSONObject("meta") != null) {
                            isRitual = object.optJSONObject("meta").optBoolean("ritual");
                        }

                        // Make the class list
                        StringBuilder classList = new StringBuilder();
                        // Class names from fromClassList are joined with ", ", for example "Bard,
                        // Wizard".
                        if (object.optJSONObject("classes") != null) {
                            if (object.optJSONObject("classes").optJSONArray("fromClassList") != null) {
                                for (int z = 0; z < object.optJSONObject("classes").optJSONArray("fromClassList").length(); z++ ) {
                                    if (z == 0) {
                                        classList.append(object.optJSONObject("classes").optJSONArray("fromClassList").optJSONObject(z).optString("name"));
                                    } else {
                                        classList.append(", ").append(object.optJSONObject("classes").optJSONArray("fromClassList").optJSONObject(z).optString("name"));
                                    }
                                }
                            }
                        }
                        // Subclass entries are used only when fromClassList gave nothing; each one
                        // is written as "Class (Subclass)", so two entries give "Cleric (Light),
                        // Warlock (Fiend)".
                        if (classList.toString().equals("")) {
                            if (object.optJSONObject("classes") != null) {
                                if (object.optJSONObject("classes").optJSONArray("fromSubclass") != null) {
                                    for (int z = 0; z < object.optJSONObject("classes").optJSONArray("fromSubclass").length(); z++ ) {
                                        if (z == 0) {
                                            classList.append(object.optJSONObject("classes").optJSONArray("fromSubclass").optJSONObject(z).optJSONObject("class").optString("name"));
                                            classList.append(" (");
                                            classList.append(object.optJSONObject("classes").optJSONArray("fromSubclass").optJSONObject(z).optJSONObject("subclass").optString("name"));
                                            classList.append(")");
                                        } else {
                                            classList.append(", ")
                                                    .append(object.optJSONObject("classes").optJSONArray("fromSubclass").optJSONObject(z).optJSONObject("class").optString("name"));
                                            classList.append(" (");
                                            classList.append(object.optJSONObject("classes").optJSONArray("fromSubclass").optJSONObject(z).optJSONObject("subclass").optString("name"));
                                            classList.append(")");
                                        }
                                    }
                                }
                            }
                        }

                        // Make the time
                        String time = "";
                        if (object.optJSONArray("time") != null) {
                            // Only the first casting-time entry is used: number "1" with unit
                            // "action" gives "1 action", and number "10" with unit "minute" gives
                            // "10 minutes" after the plural check below.
                            time = object.optJSONArray("time").optJSONObject(0).optString("number") + " " + object.optJSONArray("time").optJSONObject(0).optString("unit");
                            int timeNumber = Integer.parseInt(object.optJSONArray("time").optJSONObject(0).optString("number"));
                            if (timeNumber > 1) {
                                time += "s";
                            }
                            // A non-empty condition is appended after a comma, giving for example
                            // "1 reaction, which you take when ...".
                            if (object.optJSONArray("time").optJSONObject(0).optString("condition") != null  && !object.optJSONArray("time").optJSONObject(0).optString("condition").equals("")) {
                                time += ", " +  object.optJSONArray("time").optJSONObject(0).optString("condition");
                            }
                        }

                        // Make the range
                        String range = "";
                        if (object.optJSONObject("range").optString("type") != null) {

                            // Area shapes are written as self-centred; for example a cone with
                            // amount 15 and type "feet" becomes "Self (15-feet cone)".
                            if (object.optJSONObject("range").optString("type").equals("cone")) {
                                range = "Self (" + object.optJSONObject("range").optJSONObject("distance").optString("amount") + "-"
                                + object.optJSONObject("range").optJSONObject("distance").optString("type") + " cone)";
                            }

                            else if (object.optJSONObject("range").optString("type").equals("point")) {
                                // A point range with an amount is written as amount and unit, such
                                // as "120 feet"; without an amount the distance type picks a fixed
                                // word, and an unmatched type leaves the range empty.
                                if (!object.optJSONObject("range").optJSONObject("distance").optString("amount").equals("")) {
                                    range = object.optJSONObject("range").optJSONObject("distance").optString("amount") + " "
                                            + object.optJSONObject("range").optJSONObject("distance").optString("type");
                                }
                                else if (object.optJSONObject("range").optJSONObject("distance").optString("type").equals("self")) {
                                    range = "Self";
                                }
                                else if (object.optJSONObject("range").optJSONObject("distance").optString("type").equals("touch")) {
                                    range = "Touch";
                                }
                                else if (object.optJSONObject("range").optJSONObject("distance").optString("type").equals("unlimited")) {
                                    range = "Unlimited";
                                }
                                else if (object.optJSONObject("range").optJSONObject("distance").optString("type").equals("sight")) {
                                    range = "Sight";
                                }
                            }

                            else if (object.optJSONObject("range").optString("type").equals("radius") || object.optJSONObject("range").optString("type").equals("sphere") || object.optJSONObject("range").optString("type").equals("hemisphere")) {
                                range = "Self (" + object.optJSONObject("range").optJSONObject("distance").optString("amount") + "-"
                                        + object.optJSONObject("range").optJSONObject("distance").optString("type") + " radius)";
                            }

                            else if (object.optJSONObject("range").optString("type").equals("line")) {
                                range = "Self (" + object.optJSONObject("range").optJSONObject("distance").optString("amount") + "-"
                                        + object.optJSONObject("range").optJSONObject("distance").optString("type") + " line)";
                            }

                            else if (object.optJSONObject("range").optString("type").equals("cube")) {
                                range = "Self (" + object.optJSONObject("range").optJSONObject("distance").optString("amount") + "-"
                                        + object.optJSONObject("range").optJSONObject("distance").optString("type") + " cube)";
                            }

                            else if (object.optJSONObject("range").optString("type").equals("special")) {
                                range = "Special";
                            }
                        }

                        // Make the components
                        String components = "";
                        // Components are joined in V, S, M order with ", " separators; v and s
                        // true with m "a feather" gives "V, S, M (a feather)".
                        if (object.optJSONObject("components").optBoolean("v")) {
                            components += "V";
                        }
                        if (object.optJSONObject("components").optBoolean("s")) {
                            if (components.equals("")) {
                                components = "S";
                            }
                            else {
                                components += ", S";
                            }
                        }
                        if (!object.optJSONObject("components").optString("m").equals("")) {
                            if (components.equals("")) {
                                components = "M";
                            }
                            else {
                                components += ", M";
                            }

                            // Some spells have the M component as an object while most just have a string
                            if (object.optJSONObject("components").optString("m").startsWith("{")) {
                                components += " (" + object.optJSONObject("components").optJSONObject("m").optString("text") + ")";
                            }
                            else {
                                components += " (" + object.optJSONObject("components").optString("m") + ")";
                            }
                        }

                        // Make the duration
                        String dur = "";
                        if (!object.optString("duration").equals("")) {
                            // With concentration set, the prefix combines with the timed text,
                            // giving for example "Concentration, up to 1 minute".
                            if (object.optJSONArray("duration").optJSONObject(0).optBoolean("concentration")) {
                                dur = "Concentration, up to ";
                            }

                            if (object.optJSONArray("duration").optJSONObject(0).optString("type").equals("instant")) {
                                dur += "Instantaneous";
                            } else if (object.optJSONArray("duration").optJSONObject(0).optString("type").equals("timed")) {
                                dur += object.optJSONArray("duration").optJSONObject(0).optJSONObject("duration").optString("amount") + " " + object.optJSONArray("duration").optJSONObject(0).optJSONObject("duration").optString("type");
                                int durationAmount = Integer.parseInt(object.optJSONArray("duration").optJSONObject(0).optJSONObject("duration").optString("amount"));
                                if (durationAmount > 1) {
                                    dur += "s";
                                }
                            } else if (object.optJSONArray("duration").optJSONObject(0).optString("type").equals("special")) {
                                // Special and permanent types assign with "=" rather than "+=", so
                                // they drop any concentration prefix set above.
                                dur = "Special";
                            } else if (object.optJSONArray("duration").optJSONObject(0).optString("type").equals("permanent")) {
                                dur = "Until dispelled";
                            }
                        }

                        // When there is more than one duration entry, this fixed text replaces
                        // whatever was built above.
                        if (object.optJSONArray("duration").length() > 1) {
                            // Spells with more than one duration get a combined description
                            dur = "Instantaneous or 1 hour (see below)";
                        }
                        Spell spell = new Spell(name, source, sourceName, level, schoolName, time, range, components, dur, classList.toString(), concentration, isRitual, isFav);


                            // Each spell is added to both lists, so listFull holds the same spells
                            // as listItems at this point.
                            listItems.add(spell);
                            listFull.add(spell);


                            // contains() guards against adding the same spell to favList twice.
                            if (isFav && !favList.contains(spell)) {
                                favList.add(spell);
                            }

                    }

                }
            }
            // Only listItems is sorted; listFull keeps the order of the file.
            Collections.sort(listItems, Spell.BY_NAMEASC );
            adapter = new SpellsAdapter(requireActivity(), listItems, itemDetailFragmentContainer);

            // The button text doubles as the sort state: each click matches the current text and
            // moves to the next mode in the cycle ABC↓, ABC↑, LV↓, LV↑, then back to ABC↓.
            orderer.setText("ABC \u2193");

            orderer.setOnClickListener(v ->  {
                if (orderer.getText().equals("ABC \u2193")) {
                    Collections.sort(listItems, Spell.BY_NAMEDSC);
                    orderer.setText("ABC \u2191");
                    orderState = 2;
                    adapter.notifyDataSetChanged();
                } else if (orderer.getText().equals("ABC \u2191")) {
                    // Collections.sort is stable, so sorting by name first keeps the spells within
                    // each level in alphabetical order after the level sort.
                    Collections.sort(listItems, Spell.BY_NAMEASC ); // Make sure it starts alphabetical when using level sort
                    Collections.sort(listItems, Spell.BY_LVASC);
                    orderer.setText("LV \u2193");
                    orderState = 3;
                    adapter.notifyDataSetChanged();
                } else if (orderer.getText().equals("LV \u2193")) {
                    Collections.sort(listItems, Spell.BY_NAMEASC ); // Make sure it starts alphabetical when using level sort
                    Collections.sort(listItems, Spell.BY_LVDSC);
                    orderer.setText("LV \u2191");
                    orderState = 4;
                    adapter.notifyDataSetChanged();
                } else if (orderer.getText().equals("LV \u2191")) {
                    Collections.sort(listItems, Spell.BY_NAMEASC );
                    orderer.setText("ABC \u2193");
                    orderState = 1;
                    adapter.notifyDataSetChanged();
                }
            });

            recyclerView.setAdapter(adapter);

            // The keyboard shows a Done action instead of a search action.
            action_search.setImeOptions(EditorInfo.IME_ACTION_DONE);
            action_search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit handling to the SearchView; filtering already
                    // happens as the text changes.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {

                    // The favourite switch lives in the activity, so each keystroke uses the
                    // favourites filter or the full filter according to its current state.
                    if (parent.favSwitch.isChecked()) {
                        adapter.getFilterFav().filter(s);
                    } else {
                        adapter.getFilter().filter(s);
                    }

                    return false;
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            // An unreadable source file or spell entry still gets an adapter, with the spells read
            // before it, as onResume and setFav use it.
            adapter = new SpellsAdapter(requireActivity(), listItems, itemDetailFragmentContainer);
        }

        // Set again outside the try so the list gets an adapter even when parsing failed.
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {

        // The activity decides whether the banner shows; this runs on every resume.
        parent.setBannerVisibility();

        if (MainActivity.timeToShowAd) {
            if (MainActivity.interstitialAd.isReady()) {
                // A ready interstitial is shown only when MainActivity.bought is false.
                if (!MainActivity.bought) {
                    MainActivity.interstitialAd.showAd();
                }
            } else {
                // Ad not ready yet: start loading it and step the counter back
                if (fun.isNetworkAvailable() && !MainActivity.bought) {
                    MainActivity.interstitialAd.loadAd();
                }
                MainActivity.spellsSeen--;
            }
        }

        // These prompts use exact values, so each one fires only on resumes where spellsSeen
        // equals 5 or 15; the review prompt also needs rateAsked to be false.
        if (MainActivity.spellsSeen == 5) {
            fun.warnDownload(prefs, parent.sources);
        }

        if (MainActivity.spellsSeen == 15 && !MainActivity.rateAsked) {
            parent.launchReview();
        }


        // Re-applies the stored sort mode, which the button text and listItems must match after
        // returning to the screen.
        arrangeOrder();
        super.onResume();
    }

    /**
     * Switches listItems between favourites (b true) and all spells (b false), refilters with the
     * current search text, then sorts by orderState.
     */
    public void setFav(boolean b) {

        if (b) {
            // Removing every element of listFull first clears the displayed list of loaded spells,
            // so adding back favList or listFull leaves no duplicates.
            listItems.removeAll(listFull);
            listItems.addAll(favList);
            adapter.getFilterFav().filter(action_search.getQuery());
        } else {
            listItems.removeAll(listFull);
            listItems.addAll(listFull);
            adapter.getFilter().filter(action_search.getQuery());
        }

        // Uses the same orderState cases as arrangeOrder, but without changing the button text,
        // which already shows this mode.
        switch (SpellListFragment.orderState) {
            case 2:
                Collections.sort(listItems, Spell.BY_NAMEDSC );
                break;
            case 3:
                Collections.sort(listItems, Spell.BY_NAMEASC);
                Collections.sort(listItems, Spell.BY_LVASC);
                break;
            case 4:
                Collections.sort(listItems, Spell.BY_NAMEASC );
                Collections.sort(listItems, Spell.BY_LVDSC);
                break;
            default:
                Collections.sort(listItems, Spell.BY_NAMEASC );
                break;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Sorts listItems by orderState and sets the button text that the click handler uses to pick
     * the next mode; it needs adapter and orderer, which onViewCreated and onCreateView set up.
     */
    public void arrangeOrder() {
        switch (orderState) {
            case 2:
                Collections.sort(listItems, Spell.BY_NAMEDSC);
                orderer.setText("ABC \u2191");
                break;
            case 3:
                // Name first, then level; the stable sort keeps each level group alphabetical, as
                // in the click handler.
                Collections.sort(listItems, Spell.BY_NAMEASC);
                Collections.sort(listItems, Spell.BY_LVASC);
                orderer.setText("LV \u2193");
                break;
            case 4:
                Collections.sort(listItems, Spell.BY_NAMEASC );
                Collections.sort(listItems, Spell.BY_LVDSC);
                orderer.setText("LV \u2191");
                break;
            default:
                Collections.sort(listItems, Spell.BY_NAMEASC );
                orderer.setText("ABC \u2193");
                break;
        }
        adapter.notifyDataSetChanged();
    }
}
