/*
 * Shows spell cards in a RecyclerView, filters them by a text query and opens a spell's details
 * when its card is tapped. The adapter keeps two lists: listFull, a copy of the spells given at
 * construction, and listItems, the shown list, which each filter clears and refills before calling
 * notifyDataSetChanged. Two filters share one matching and sorting scheme but read different
 * sources, listFull or the static SpellListFragment.favList, and both sort by
 * SpellListFragment.orderState. A tap on a card bumps a static counter in MainActivity that drives
 * ads, a download warning and a review prompt on tablets, then navigates with the spell's fields
 * in a Bundle. The star on each card toggles a favourite, stored in shared preferences under the
 * spell's name.
 */
package com.cyrilin.a5espells.Adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrilin.a5espells.Fragments.SpellListFragment;
import com.cyrilin.a5espells.MainActivity;
import com.cyrilin.a5espells.Model.Spell;
import com.cyrilin.a5espells.R;
import com.cyrilin.a5espells.Utils.Fun;
import com.qtalk.recyclerviewfastscroller.RecyclerViewFastScroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SpellsAdapter extends RecyclerView.Adapter<SpellsAdapter.ViewHolder>
        implements Filterable, RecyclerViewFastScroller.OnPopupTextUpdate {
    /**
     * The shown list; it is the caller's own list object, so clearing and refilling it in
     * publishResults changes that list too.
     */
    private List<Spell> listItems;
    /**
     * Copy of the spells given at construction; the main filter always searches this, so spells
     * filtered out of listItems can come back on a later query.
     */
    private List<Spell> listFull;
    private Context context;
    /**
     * When non-null, details open inside this container; when null, the tapped card navigates to a
     * separate detail destination.
     */
    private final View itemDetailFragmentContainer;
    /**
     * The same object as context, cast in the constructor, so the adapter needs a MainActivity as
     * its context.
     */
    private MainActivity parent;
    /**
     * Default shared preferences, holding one boolean per spell name that marks the spell as a
     * favourite.
     */
    private SharedPreferences prefs;
    private Fun fun;

    /**
     * Holds the views of one spell card and handles taps on the whole card; the star gets its own
     * listener in onBindViewHolder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public TextView name;
        public TextView school;
        public TextView level;
        public CardView cardView;
        public ImageView star;
        public TextView classes;
        public TextView concentration;
        public TextView time;
        public TextView source;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            name = itemView.findViewById(R.id.spellname);
            school = itemView.findViewById(R.id.school);
            level = itemView.findViewById(R.id.level);
            cardView = itemView.findViewById(R.id.cardview);
            star = itemView.findViewById(R.id.starId);
            classes = itemView.findViewById(R.id.classesID);
            concentration = itemView.findViewById(R.id.concID);
            time = itemView.findViewById(R.id.timeID);
            source = itemView.findViewById(R.id.sourceID);
        }

        @Override
        public void onClick(View view) {
            // spellsSeen is static in MainActivity, so the count runs across every adapter
            // instance, not per list.
            MainActivity.spellsSeen++;
            if (MainActivity.spellsSeen >= 6) {
                MainActivity.timeToShowAd = true;
                // Ads are shown or loaded here only on tablets, while timeToShowAd is set on any
                // device once the count reaches 6.
                if (context.getResources().getBoolean(R.bool.isTablet)) {
                    if (MainActivity.interstitialAd.isReady()) {
                        if (!MainActivity.bought){MainActivity.interstitialAd.showAd();}
                    } else {
                        if (fun.isNetworkAvailable() && !MainActivity.bought) {
                            MainActivity.interstitialAd.loadAd();
                        }
                        // With no ad ready, the count steps back by one so the next tap meets the
                        // same threshold and tries again: at 6 it drops to 5, which also makes the
                        // spellsSeen == 5 check below fire on this same tap.
                        MainActivity.spellsSeen --;
                    }
                }
            }

            if (context.getResources().getBoolean(R.bool.isTablet)){
                parent.setBannerVisibility();
                if (MainActivity.spellsSeen == 5){
                    fun.warnDownload(prefs, parent.sources);
                }
                // Fires only on the tap that makes the count exactly 15, and only if no rating was
                // asked yet.
                if (MainActivity.spellsSeen == 15 && !MainActivity.rateAsked){
                    parent.launchReview();
                }
            }

            // Every field the detail screen shows is passed by key; the keys here must match the
            // ones the receiving destination reads.
            Bundle arguments = new Bundle();
            // The position indexes listItems, the filtered list, not listFull, so the spell sent
            // is the one drawn on the tapped card.
            Spell s = listItems.get(this.getAdapterPosition());
            arguments.putString("name", s.getName());
            arguments.putString("classes", s.getClasses());
            arguments.putString("school", s.getSchool());
            arguments.putString("level", s.getLevel());
            arguments.putString("source", s.getSource());
            arguments.putString("time", s.getTime());
            arguments.putString("fullSource", s.getFullSource());
            arguments.putString("range", s.getRange());
            arguments.putString("components", s.getComponents());
            arguments.putString("duration", s.getDuration());
            arguments.putBoolean("isfav", s.getIsfav());
            arguments.putBoolean("iscon", s.getIscon());
            arguments.putBoolean("isrit", s.getIsrit());
            // Two-pane case: navigate inside the detail container; otherwise the card's own
            // NavController moves to a separate detail screen.
            if (itemDetailFragmentContainer != null) {
                Navigation.findNavController(itemDetailFragmentContainer)
                        .navigate(R.id.fragment_spell_detail, arguments);
            } else {
                Navigation.findNavController(itemView).navigate(R.id.show_item_detail, arguments);
            }
        }
    }

    /**
     * context must be a MainActivity, as it is cast below; listFull is filled once here, so spells
     * added to the caller's list later are not searched by the main filter.
     */
    public SpellsAdapter(Context context, List<Spell> listItems,
                         View itemDetailFragmentContainer) {
        this.context = context;
        this.listItems = listItems;
        this.listFull = new ArrayList<>();
        listFull.addAll(listItems);
        this.itemDetailFragmentContainer = itemDetailFragmentContainer;
        parent = (MainActivity) context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        fun = new Fun(context);
    }

    @Override
    public SpellsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View lview = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.spell, viewGroup, false);
        return new SpellsAdapter.ViewHolder(lview);

    }

    @Override
    public void onBindViewHolder(final SpellsAdapter.ViewHolder viewHolder, int i) {
        final Spell item = listItems.get(i);
        // Needed because a holder last used for a cantrip still has its level hidden.
        viewHolder.level.setVisibility(View.VISIBLE);
        viewHolder.source.setText(item.getSource());
        viewHolder.name.setText(item.getName());
        viewHolder.school.setText(item.getSchool());
        // Level is a string and "0" means cantrip. Level "2" shows "2nd-level ", and any level
        // other than 0 to 3, such as "7", falls to the default and shows "7th-level ".
        switch (item.getLevel()) {
            case "0":
                viewHolder.level.setVisibility(View.GONE);
                // The school's first letter is upper-cased, the rest is taken from the school text
                // just set, and "cantrip " follows; this needs a non-empty school, since
                // substring(0, 1) throws on an empty string.
                String capital = item.getSchool().substring(0, 1).toUpperCase();
                String noCapital = viewHolder.school.getText().toString().substring(1);
                viewHolder.school.setText(capital + noCapital +"cantrip ");
                break;
            case "1":
                viewHolder.level.setText(item.getLevel() + "st-level ");
                break;
            case "2":
                viewHolder.level.setText(item.getLevel() + "nd-level ");
                break;
            case "3":
                viewHolder.level.setText(item.getLevel() + "rd-level ");
                break;
            default:
                viewHolder.level.setText(item.getLevel() + "th-level ");
        }
        viewHolder.classes.setText(item.getClasses());
        if (item.getIsrit()) {
            // Appended after the level switch, so a ritual cantrip reads as its school, then
            // "cantrip ", then "(ritual) ".
            viewHolder.school.setText(viewHolder.school.getText().toString() + "(ritual) ");
        }
        if (item.getIscon()) {
            // Concentration is shown by colour only: colorPrimary when the spell needs it,
            // variantC otherwise.
            viewHolder.concentration.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        } else {
            viewHolder.concentration.setTextColor(context.getResources().getColor(R.color.variantC));
        }
        // Only the text before the first comma is shown; a time with no comma is shown whole.
        viewHolder.time.setText(item.getTime().split(",")[0]);

        // The starting icon comes from the preference keyed by the spell's name, while the tap
        // below decides by the spell's own isfav flag.
        if (prefs.getBoolean(item.getName(), false)){ //IS FAVORITE
            viewHolder.star.setImageResource(R.drawable.starclicked);
        }else{
            viewHolder.star.setImageResource(R.drawable.star);
        }

        // A tap keeps three places in step (the static favourites list, the preference and the
        // spell's flag), then swaps the icon directly without a rebind.
        viewHolder.star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.getIsfav()){
                    SpellListFragment.favList.remove(item);
                    prefs.edit().putBoolean(item.getName(),false).apply();
                    item.setIsfav(false);
                    viewHolder.star.setImageResource(R.drawable.star);
                }
                else{
                    SpellListFragment.favList.add(item);
                    prefs.edit().putBoolean(item.getName(),true).apply();
                    item.setIsfav(true);
                    viewHolder.star.setImageResource(R.drawable.starclicked);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    @Override
    public Filter getFilter() {
        return listFilter;
    }

    /**
     * Main filter over listFull; as with any android.widget.Filter, performFiltering runs on a
     * worker thread and publishResults on the UI thread.
     */
    private Filter listFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            List<Spell> filteredList = new ArrayList<>();
            // An empty or null query yields every spell, still sorted by the orderState step
            // below.
            if (charSequence == null || charSequence.length() == 0) {
                filteredList.addAll(listFull);
            } else {
                // Matching ignores case: the query is lower-cased and trimmed, and each field is
                // lower-cased before the contains test.
                String filterPattern = charSequence.toString().toLowerCase().trim();
                // Simple solution for two word like "Cleric 3"
                if (filterPattern.contains(" ")){
                    // Split at the first space only: "cleric 3" gives "cleric" and "3", and a
                    // spell is kept only when each word matches at least one field, not
                    // necessarily the same one. For "a b c" the second word is "b c".
                    String[] words = filterPattern.split(" ",2);
                    String word1 = words[0];
                    String word2 = words[1];
                    for (Spell item: listFull) {
                        // The ritual test is reversed: it asks whether "ritual" contains the word,
                        // so "rit" or "ritual" matches every ritual spell.
                        if (item.getName().toLowerCase().contains(word1) ||
                                item.getSchool().toLowerCase().contains(word1) ||
                                item.getClasses().toLowerCase().contains(word1) ||
                                (item.getIsrit() && ("ritual").contains(word1)) ||
                                item.getSource().toLowerCase().contains(word1) ||
                                item.getTime().toLowerCase().contains(word1)){
                            if (item.getName().toLowerCase().contains(word2) ||
                                    item.getSchool().toLowerCase().contains(word2) ||
                                    item.getClasses().toLowerCase().contains(word2) ||
                                    (item.getIsrit() && ("ritual").contains(word2)) ||
                                    item.getSource().toLowerCase().contains(word2) ||
                                    item.getTime().toLowerCase().contains(word2)) {
                                filteredList.add(item);
                            }
                        }
                    }
                }else {
                    for (Spell item : listFull) {
                        if (item.getName().toLowerCase().contains(filterPattern) ||
                                item.getSchool().toLowerCase().contains(filterPattern) ||
                                item.getClasses().toLowerCase().contains(filterPattern) ||
                                (item.getIsrit() && ("ritual").contains(filterPattern)) ||
                                item.getSource().toLowerCase().contains(filterPattern) ||
                                item.getTime().toLowerCase().contains(filterPattern)) {
                            filteredList.add(item);
                        }
                    }
                }
            }
                //Sorting regions
                if (SpellListFragment.orderState == 2) {
                    // orderState 2 sorts by name descending and 1 by name ascending; any value not
                    // handled here keeps the order of listFull.
                    Collections.sort(filteredList, Spell.BY_NAMEDSC);
                } else if (SpellListFragment.orderState == 3) {
                    // Collections.sort is stable, so sorting by name first and by level second
                    // leaves spells of equal level in name order; orderState 3 sorts levels up, 4
                    // sorts them down.
                    Collections.sort(filteredList, Spell.BY_NAMEASC);
                    Collections.sort(filteredList, Spell.BY_LVASC);
                } else if (SpellListFragment.orderState == 4) {
                    Collections.sort(filteredList, Spell.BY_NAMEASC);
                    Collections.sort(filteredList, Spell.BY_LVDSC);
                } else if (SpellListFragment.orderState == 1) {
                    Collections.sort(filteredList, Spell.BY_NAMEASC);
                }
                // Return
                FilterResults results = new FilterResults();
                results.values = filteredList;

                return results;
            }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // listItems is cleared and refilled rather than replaced, so whoever holds the same
            // list object sees the new contents.
            listItems.clear();
            listItems.addAll((List)filterResults.values);
            notifyDataSetChanged();
        }
    };


    /**
     * Same matching and sorting as getFilter, but searches the static SpellListFragment.favList;
     * its results replace listItems while listFull stays as built.
     */
    public Filter getFilterFav() {
        return listFilterFav;
    }

    private Filter listFilterFav = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            List<Spell> filteredList = new ArrayList<>();
            if (charSequence == null || charSequence.length() == 0) {
                // An empty query gives every favourite, sorted below, or in favList order when
                // orderState matches no branch.
                filteredList.addAll(SpellListFragment.favList);
            } else {
                String filterPattern = charSequence.toString().toLowerCase().trim();
                // Simple solution for two word like "Cleric 3"
                if (filterPattern.contains(" ")){
                    String[] words = filterPattern.split(" ",2);
                    String word1 = words[0];
                    String word2 = words[1];
                    for (Spell item: SpellListFragment.favList) {
                        if (item.getName().toLowerCase().contains(word1) ||
                                item.getSchool().toLowerCase().contains(word1) ||
                                item.getClasses().toLowerCase().contains(word1) ||
                                (item.getIsrit() && ("ritual").contains(word1)) ||
                                item.getSource().toLowerCase().contains(word1) ||
                                item.getTime().toLowerCase().contains(word1)){
                            if (item.getName().toLowerCase().contains(word2) ||
                                    item.getSchool().toLowerCase().contains(word2) ||
                                    item.getClasses().toLowerCase().contains(word2) ||
                                    (item.getIsrit() && ("ritual").contains(word2)) ||
                                    item.getSource().toLowerCase().contains(word2) ||
                                    item.getTime().toLowerCase().contains(word2)) {
                                filteredList.add(item);
                            }
                        }
                    }
                }else {
                    for (Spell item : SpellListFragment.favList) {
                        if (item.getName().toLowerCase().contains(filterPattern) ||
                                item.getSchool().toLowerCase().contains(filterPattern) ||
                                item.getClasses().toLowerCase().contains(filterPattern) ||
                                (item.getIsrit() && ("ritual").contains(filterPattern)) ||
                                item.getSource().toLowerCase().contains(filterPattern) ||
                                item.getTime().toLowerCase().contains(filterPattern)) {
                            filteredList.add(item);
                        }
                    }
                }
            }
            //Sorting regions
            if (SpellListFragment.orderState == 2) {
                Collections.sort(filteredList, Spell.BY_NAMEDSC);
            } else if (SpellListFragment.orderState == 3) {
                Collections.sort(filteredList, Spell.BY_NAMEASC);
                Collections.sort(filteredList, Spell.BY_LVASC);
            } else if (SpellListFragment.orderState == 4) {
                Collections.sort(filteredList, Spell.BY_NAMEASC);
                Collections.sort(filteredList, Spell.BY_LVDSC);
            } else if (SpellListFragment.orderState == 1) {
                Collections.sort(filteredList, Spell.BY_NAMEASC);
            }
            // Return
            FilterResults results = new FilterResults();
            results.values = filteredList;

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Like the main filter, this rewrites listItems, so the adapter shows only favourites
            // until another filter runs.
            listItems.clear();
            listItems.addAll((List)filterResults.values);
            notifyDataSetChanged();
        }
    };

    @Override
    public CharSequence onChange(int position) {
        if(SpellListFragment.orderState >= 3) {
            return listItems.get(position).getLevel();
        } else {
            return listItems.get(position).getName().substring(0, 1).toUpperCase();
        }
    }

}
