/*
 * Shows one spell's details, built from the fragment's arguments Bundle: onCreate keeps the Bundle
 * and a Fun helper, then onCreateView fills the header TextViews straight from Bundle strings and
 * adds the spell's body text under them. The body comes from the JSON array returned by
 * fun.readSourceFile(): first the source whose "acronym" matches the "source" argument, then the
 * spell in that source's "spells" array whose "name" matches, both compared case-insensitively.
 * The matched spell's "entries", and "entriesHigherLevel" when present, go to fun.masterEntry,
 * which adds views to the layout. With no "name" argument the inflated view is returned invisible
 * and unfilled.
 */
package com.cyrilin.a5espells.Fragments;

import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cyrilin.a5espells.R;
import com.cyrilin.a5espells.Utils.Fun;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpellDetailsFragment extends Fragment {

    /**
     * Bound only in onCreateView when a "name" argument exists; otherwise they stay null.
     */
    public TextView name, source, level, school, time, range, components, duration, classes, timeT, rangeT, classesT, componentsT, durationT, backBtn;

    Fun fun;

    /**
     * Read once in onCreate; the keys used are name, source, fullSource, school, level, isrit,
     * time, classes, range, components and duration.
     */
    Bundle extras;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fun = new Fun(requireContext());
        extras = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.fragment_spell_details,container,false);

        // A missing "name" selects the invisible branch, so no lookup or binding runs.
        if(extras.getString("name")!=null){
            v.setVisibility(View.VISIBLE);

            fun = new Fun(requireContext());

            name = v.findViewById(R.id.spellname);
            source = v.findViewById(R.id.sourceIDspell);
            level = v.findViewById(R.id.spelllevel);
            school = v.findViewById(R.id.spellschool);
            time = v.findViewById(R.id.spelltime);
            range = v.findViewById(R.id.spellrange);
            components = v.findViewById(R.id.spellcomp);
            duration = v.findViewById(R.id.spellduration);
            classes = v.findViewById(R.id.spellclasses);
            timeT = v.findViewById(R.id.spelltimeT);
            rangeT = v.findViewById(R.id.spellrangeT);
            classesT =v.findViewById(R.id.classesT);
            componentsT = v.findViewById(R.id.spellcompT);
            durationT = v.findViewById(R.id.spelldurationT);
            backBtn = v.findViewById(R.id.backButtonID);
            // The layout may lack this view. The tint multiplies its background by colorPrimary,
            // and a click goes to the activity's back handling.
            if(backBtn!=null) {
                backBtn.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
                backBtn.setOnClickListener(v2 -> requireActivity().onBackPressed());
            }

            if(extras != null) {
                name.setText(extras.getString("name"));
                source.setText(extras.getString("source"));
                // Tooltips exist from API 26 (O). A tap performs a long click so the tooltip
                // appears; older versions show fullSource in a short Toast instead.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    source.setTooltipText(extras.getString("fullSource"));
                    source.setOnClickListener(View::performLongClick);
                } else {
                    source.setOnClickListener(v1 -> Toast.makeText(getContext(),extras.getString("fullSource"),Toast.LENGTH_SHORT).show());
                }
                school.setText(extras.getString("school"));
                // The level string becomes an ordinal prefix, e.g. "2" gives "2nd-level " and "11"
                // falls to default for "11th-level ". For "0" the level view is hidden and the
                // school text gets its first letter upper-cased with "cantrip " appended directly
                // after it.
                switch (extras.getString("level")){
                    case "1":
                        level.setText(extras.getString("level") + "st-level ");
                        break;
                    case "2":
                        level.setText(extras.getString("level") + "nd-level ");
                        break;
                    case "3":
                        level.setText(extras.getString("level") + "rd-level ");
                        break;
                    case "0":
                        level.setVisibility(View.GONE);
                        String schoolText = school.getText().toString();
                        schoolText = schoolText.substring(0,1).toUpperCase() + school.getText().toString().substring(1) + "cantrip ";
                        school.setText(schoolText);
                        break;
                    default:
                        level.setText(extras.getString("level") + "th-level ");
                }
                // Runs after the switch, so "(ritual) " follows any "cantrip " suffix.
                if(extras.getBoolean("isrit")) school.setText(school.getText().toString() + "(ritual) ");
                time.setText(extras.getString("time"));
                classes.setText(extras.getString("classes"));
                range.setText(extras.getString("range"));
                components.setText(extras.getString("components"));
                duration.setText(extras.getString("duration"));
            }

            try {
                JSONArray sources = new JSONArray(fun.readSourceFile());
                int i = 0;
                int sourceIndex = -1;
                // Linear scan; sourceIndex keeps -1 when no acronym matches.
                while (i < sources.length()) { //ciclo delle varie source
                    if(extras.getString("source").toLowerCase().equals(sources.optJSONObject(i).optString("acronym").toLowerCase())){
                        sourceIndex = i;
                        break;
                    }
                    i++;
                }
                i=0;
                // Stays an empty object when no spell name matches, so optJSONArray("entries")
                // then yields null.
                JSONObject spellToShow = new JSONObject();
                while (i < sources.optJSONObject(sourceIndex).optJSONArray("spells").length()) { //ciclo degli spell in quella source
                    if (extras.getString("name").toLowerCase().equals(sources.optJSONObject(sourceIndex).optJSONArray("spells").optJSONObject(i).optString("name").toLowerCase())) {
                        spellToShow = sources.optJSONObject(sourceIndex).optJSONArray("spells").optJSONObject(i);
                        break;
                    }
                    i++;
                }

                LinearLayout linearLayout = v.findViewById(R.id.linearLayout);

                // Full width, content height; shared by every view masterEntry adds.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, // Width of TextView
                        LinearLayout.LayoutParams.WRAP_CONTENT // Height of TextView
                );

                // Main entries go first, so higher-level entries added next appear below them in
                // the same layout.
                fun.masterEntry(this.getContext(), spellToShow.optJSONArray("entries"),params,linearLayout,false);

                if(spellToShow.optJSONArray("entriesHigherLevel")!=null){
                    fun.masterEntry(this.getContext(), spellToShow.optJSONArray("entriesHigherLevel"),params,linearLayout,false);
                }

            } catch (JSONException e) {
                // A parse failure is only printed; the header fields set above stay shown.
                e.printStackTrace();
            }



        } else {
            // INVISIBLE keeps the view's layout space, unlike GONE.
            v.setVisibility(View.INVISIBLE);
        }


        return v;
    }
}
