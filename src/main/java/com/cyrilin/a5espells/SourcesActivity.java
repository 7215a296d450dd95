/*
 * Lists the locally stored sources and lets the user enable them one by one or all at once, or add
 * more. On start it reads the source file through Fun into Source objects. Each object's index is
 * its array position, and its enabled flag comes from the preference keyed by the lowercase
 * acronym, falling back to the entry's "on" value. When opened through a link starting with
 * "a5es", it downloads a JSON array of sources with Volley and merges it into the file by acronym.
 * It then offers to restart the screen so the list is rebuilt from the new file. A background
 * thread animates the progress dialog until the response listener sets a shared flag.
 */
package com.cyrilin.a5espells;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.cyrilin.a5espells.Adapter.SourceAdapter;
import com.cyrilin.a5espells.Model.Source;
import com.cyrilin.a5espells.Utils.Fun;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SourcesActivity extends AppCompatActivity {

    public Fun fun;
    public List<Source> sourceList;
    public RecyclerView recyclerView;
    public CheckBox allButton;
    public TextView allText;
    public Button download;
    public SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sources);
        setTheme(R.style.AppTheme);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Non-null only when the activity was started with a data link, which decides below
        // whether a download runs.
        Uri data = getIntent().getData();

        fun = new Fun(this);

        // Connects to the widgets
        recyclerView = findViewById(R.id.sourcesRecycler);
        // Sets the Recycler view to a fixed size because it will not change size
        recyclerView.setHasFixedSize(true);
        // Sets the Recyclerview to a linear layout by default
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Creates the new ArrayList
        sourceList = new ArrayList<>();
        // Runs the try catch for converting json into an arraylist
        try {
            // Creates a new JSON Array from the json input
            JSONArray jsonArray = new JSONArray(fun.readSourceFile());

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                // The index i ties each Source to its position in the file array, which
                // SourceAdapter relies on when deleting a row.
                sourceList.add(new Source(jsonObject.getString("name"), jsonObject.getString("acronym"), prefs.getBoolean(jsonObject.getString("acronym").toLowerCase(), jsonObject.optBoolean("on")), i));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only links starting with "a5es" trigger a download. The dialog cannot be dismissed, and
        // both its buttons stay disabled until the request succeeds or fails.
        if(data != null && data.toString().startsWith("a5es")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(SourcesActivity.this, SourcesActivity.class);
                    // Clearing the task and starting a fresh copy of this activity makes onCreate
                    // read the file again, so the merged sources show in the list.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton("Cancel", null);
            builder.setView(R.layout.down_dialog);
            builder.setCancelable(false);
            final AlertDialog dialog = builder.create();
            dialog.show();
            final TextView dialogText = dialog.findViewById(R.id.dialogText);
            final ProgressBar progressBar = dialog.findViewById(R.id.progressBar);
            progressBar.setMax(100);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            final String url = "https://" + data.toString().substring(7);
            RequestQueue queue = Volley.newRequestQueue(SourcesActivity.this);

            // A one-element array lets the anonymous runnable and the response listener share one
            // mutable flag from a final local.
            final boolean[] downloaded = {false};
            // The Runnable for the progress bar should the connection be horrid
            Runnable runnable = new Runnable() {
                int progressStatus = 0;
                int counter = 0;

                // Each step adds twice the step count, so progress goes 0, 2, 6, 12, 20, 30, 42,
                // 56, 72, 90. The loop stops at 90 after ten steps, about seven seconds at 700 ms
                // each, unless the download finishes first.
                private int doWork() {
                    return counter * 2;
                }

                public void run() {
                    // Advances the bar up to 90 until the download finishes
                    while (progressStatus < 90 && !downloaded[0]) {
                        // Update the progress status
                        progressStatus += doWork();

                        // Try to sleep the thread for 700 milliseconds
                        try {
                            Thread.sleep(700);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Update the progress bar
                        progressBar.setProgress(progressStatus);

                        // increment the counter
                        counter++;
                    }
                    // When the loop ended because the download finished, the bar is set to 100,
                    // the same value the response listener sets.
                    if(downloaded[0])
                        progressBar.setProgress(100);
                }
            };

            new Thread(runnable).start();

            JsonArrayRequest arrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    // Setting the flag first stops the progress thread at its next check, so it
                    // does not keep moving the bar after the download completes.
                    downloaded[0] = true;
                    progressBar.setProgress(100);
                    dialogText.setText("All Done!");
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    try {
                        JSONArray jsonNew = new JSONArray(response.toString());

                        JSONArray jsonOld = new JSONArray(fun.readSourceFile());

                        // For each downloaded source, this looks for a stored one with the same
                        // acronym, ignoring case. A match is removed and the new entry appended,
                        // so an updated source moves to the end of the array and its file position
                        // changes.
                        for(int i = 0; i < jsonNew.length(); i++) {
                            for(int j = 0; j < jsonOld.length(); j++) {
                                if(jsonNew.optJSONObject(i).optString("acronym").toLowerCase().equals(jsonOld.optJSONObject(j).optString("acronym").toLowerCase())) {
                                    jsonOld.remove(j);
                                    jsonOld.put(jsonNew.optJSONObject(i));
                                    break;
                                }
                                // Reaching the last stored entry without a match means the source
                                // is new: it is appended and switched on in preferences under its
                                // lowercase acronym.
                                if(j + 1 == jsonOld.length()) {
                                    jsonOld.put(jsonNew.optJSONObject(i));
                                    String acronym = jsonOld.optJSONObject(jsonOld.length() - 1).optString("acronym").toLowerCase();
                                    prefs.edit().putBoolean(acronym, true).apply();
                                }
                            }
                        }
                        // Once more than one source is stored, the first entry whose acronym is
                        // exactly "SRD" (case-sensitive) is removed from the file.
                        if(jsonOld.length() > 1) {
                            for (int i = 0; i < jsonOld.length(); i++) {
                                if (jsonOld.optJSONObject(i).optString("acronym").equals("SRD")) {
                                    jsonOld.remove(i);
                                    break;
                                }
                            }
                        }

                        // The merged array replaces the whole file, which the restart through the
                        // OK button then reads back.
                        fun.writeSourceFile(jsonOld.toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Nothing was merged, so the dialog shows the failure instead
                        progressBar.setProgress(90);
                        dialogText.setText("Download Failed!");
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // Volley reports network and server failures here. The bar stops at 90 and
                    // only Cancel is enabled, so the user can close the dialog without restarting.
                    Log.d("TAGP", error.toString());
                    // Shows the failed download
                    progressBar.setProgress(90);
                    dialogText.setText("Download Failed!");
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                }
            });

            queue.add(arrayRequest);
        }

        // Creates a new RecyclerViewAdapter using the source list.
        final SourceAdapter mAdapter = new SourceAdapter(this, sourceList);
        // Sets the adapter to the Recyclerview so it populates data
        recyclerView.setAdapter(mAdapter);

        // Connects to the widget
        allButton = findViewById(R.id.allButton);

        allText = findViewById(R.id.allText);
        allText.setOnClickListener(v -> allButton.performClick()
        );

        // Ends true only if every source's preference is true, since the loop stops at the first
        // false one. An empty list leaves it false, so the box starts unchecked.
        boolean checked = false;

        for (Source source: sourceList)
        {
            checked = prefs.getBoolean(source.getAcro().toLowerCase(), false);
            if(!checked)
                break;
        }

        if(checked)
            allButton.setChecked(true);
        else
            allButton.setChecked(false);

        // Set the listener
        allButton.setOnClickListener(v -> {
            // check if it is checked
            if(!allButton.isChecked())
                // if it isn't then turn all off
                for(Source s : sourceList)
                {
                    // The checkbox has already toggled when this listener runs, so an unchecked
                    // box means every source is switched off, both in its Source object and in
                    // preferences.
                    s.setChecked(false);
                    prefs.edit().putBoolean(s.getAcro().toLowerCase(), false).apply();
                }
                else
                    // Turn all on
                    for(Source s : sourceList)
                    {
                        // A checked box switches every source on the same way, writing one
                        // preference per acronym.
                        s.setChecked(true);
                        prefs.edit().putBoolean(s.getAcro().toLowerCase(), true).apply();
                    }
            // Rebinding makes every row reread its preference, so each checkbox matches the new
            // state.
            mAdapter.notifyDataSetChanged();
        });

        download = findViewById(R.id.downloadBtn);

        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the user to an external web page through ACTION_VIEW, handled by whichever
                // app opens web links.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://spellbook-forum.example/forum/viewtopic.php?f=3&t=4"));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {

        // Back opens MainActivity in a fresh task instead of returning to the previous screen,
        // since super.onBackPressed is not called.
        Intent intent = new Intent(SourcesActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
