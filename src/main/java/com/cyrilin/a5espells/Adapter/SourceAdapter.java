/*
 * Shows each stored source as a row with its name, acronym and a checkbox. It keeps three things
 * in step: the checkbox, the Source object and a shared preference keyed by the lowercase acronym.
 * Binding reads the preference to set both the checkbox and the Source, and a click flips them and
 * writes the new value back. A long press asks twice before deleting, then removes the entry at
 * the same position from both the stored source file and the list, so list order must match the
 * file's array order. The Fun helper used for the file is created in onCreateViewHolder, which
 * runs before any row can be bound or long-pressed.
 */
package com.cyrilin.a5espells.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrilin.a5espells.Model.Source;
import com.cyrilin.a5espells.R;
import com.cyrilin.a5espells.Utils.Fun;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

// This adapter is for the UI
public class SourceAdapter extends RecyclerView.Adapter<SourceAdapter.ViewHolder> {

    /**
     * The same list object the caller passed in, so a deletion here also changes the caller's
     * list.
     */
    private List<Source> listSources;
    private Context context;
    private SharedPreferences prefs;
    private Fun fun;

    // This is the ViewHolder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        TextView acro;
        CheckBox checkBox;

        ViewHolder(View itemView) {
            super(itemView);
            // Connects to the objects
            name = itemView.findViewById(R.id.sourceName);
            acro = itemView.findViewById(R.id.sourceID);
            checkBox = itemView.findViewById(R.id.sourceButton);

            // Tapping anywhere on the row acts as a tap on the checkbox, so the checkbox listener
            // set in onBindViewHolder handles both kinds of tap.
            itemView.setOnClickListener(v -> checkBox.performClick());
        }
    }

    public SourceAdapter(Context context, List<Source> listSources) {
        this.context = context;
        this.listSources = listSources;
    }

    @Override
    public SourceAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.source, parent, false);

        fun = new Fun(context);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Sets up the shared preferences that hold which sources are enabled.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final Source source = listSources.get(position);
        holder.name.setText(source.getName());
        holder.acro.setText(source.getAcro());

        // A missing key reads as false, so a source with no stored preference shows unchecked
        // here.
        if(prefs.getBoolean(source.getAcro().toLowerCase(), false)) {
            holder.checkBox.setChecked(true);
            source.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
            source.setChecked(false);
        }

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles from the Source's flag rather than from the checkbox, which is why
                // binding first sets both to the same value.
                if(source.isChecked()) {
                    prefs.edit().putBoolean(source.getAcro().toLowerCase(), false).apply();
                    source.setChecked(false);
                } else {
                    prefs.edit().putBoolean(source.getAcro().toLowerCase(), true).apply();
                    source.setChecked(true);
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Do you want to delete " + listSources.get(position).getName() + "?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AlertDialog.Builder builderYes = new AlertDialog.Builder(context);
                        builderYes.setTitle("Are you sure?");
                        builderYes.setMessage("This source would have to be downloaded again.");
                        builderYes.setNegativeButton("Cancel", null);
                        builderYes.setPositiveButton("I am sure.", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Removes the entry at this row's position from the file
                                    // array, which only hits the right source while file order and
                                    // list order agree.
                                    JSONArray jsonArray = new JSONArray(fun.readSourceFile());
                                    jsonArray.remove(position);
                                    fun.writeSourceFile(jsonArray.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                listSources.remove(position);

                                // Each Source's index held its place in the file array, so every
                                // source after the removed one moves down by one. For example,
                                // removing position 1 of four turns indices 2 and 3 into 1 and 2.
                                for(int i = position; i < listSources.size(); i++) {
                                    listSources.get(i).setIndex(listSources.get(i).getIndex() - 1);
                                }

                                // Rebinds every row, since all positions after the deleted one
                                // have shifted and their listeners captured the old positions.
                                notifyDataSetChanged();
                            }
                        });
                        builderYes.show();
                    }});
                builder.setNegativeButton("No", null);
                builder.show();

                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return listSources.size();
    }

}
