/*
 * Groups helper routines around one stored Context: reading the bundled spell data asset and a
 * private source file, opening an app store or another app, a once-per-day remote version check,
 * and building spell description views. srdToSource seeds the private source file from the asset,
 * and readSourceFile, writeSourceFile and isSourceNull all work on that same file.
 * checkForDailyUpdate runs only when shouldCheckForDailyUpdate and isNetworkAvailable both agree,
 * then fetches a JSON array and calls notifyUpdate when the remote schema version is newer than
 * the one kept in preferences. masterEntry walks a JSON array of entries and hands each one to a
 * private builder that appends TextViews or a table to the given LinearLayout, and sectionsEntry
 * recurses into nested entries the same way.
 */
package com.cyrilin.a5espells.Utils;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.cyrilin.a5espells.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class with various utility functions
 */
public class Fun {
    /**
     * Asset name read by loadSRD; it is opened from the APK assets, not from app storage.
     */
    public static final String SRD_FILE = "spells-srd.json";
    /**
     * Name of the file in the app's private storage that readSourceFile, writeSourceFile and
     * isSourceNull share.
     */
    public static final String SOURCE_FILE = "spellSources.json";
    /**
     * Page opened both by the positive button in warnDownload and by tapping the notification
     * built in notifyUpdate.
     */
    public static final String CONTENT_URL = "https://spells-app.example/forum/viewtopic.php?f=3&t=4";
    /**
     * Used by notifyUpdate as both the notification channel id and its user-visible name.
     */
    public static final String CHANNEL = "spellsCHANNEL";
    public static final String CHANNEL_DESC = "Main Channel for Spells notifications";
    /**
     * Key looked up in the first object of the version-check response to get the current data
     * version.
     */
    public static final String SCHEMA = "5es";
    /**
     * Context used by every method except the view builders, which take their own mContext
     * argument; notifyUpdate also casts it to an Activity on newer Android versions.
     */
    public Context context;

    public Fun(Context context) {
        this.context = context;
    }


    /**
     * Returns the whole asset as a UTF-8 string, or null if opening or reading it throws
     * IOException; srdToSource passes that result straight into a JSONArray.
     */
    public String loadSRD() {

        String json = null;
        try {
            InputStream is = context.getAssets().open(SRD_FILE);

            // The buffer is sized from available() and filled by a single read call, so the
            // returned text is only what that one read produced.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, StandardCharsets.UTF_8);

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    } //Loads the SRD file

    /**
     * Returns the file's text with line breaks removed, because each line is appended with no
     * separator; a missing or unreadable file is logged and gives the empty string rather than
     * null.
     */
    public String readSourceFile() {
        String ret = "";

        try {
            InputStream inputStream = context.openFileInput(SOURCE_FILE);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                StringBuilder stringBuilder = new StringBuilder();

                // Joining lines this way is harmless for JSON, since JSON text needs no newlines
                // between tokens.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }

    /**
     * MODE_PRIVATE replaces any earlier contents, so each call overwrites the whole file; a failed
     * write is only logged and the caller is not told.
     */
    public void writeSourceFile(String data) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(SOURCE_FILE, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * True when the source file is empty (which also covers a missing file, since readSourceFile
     * returns "") or holds an empty JSON array; the file is read again for each test.
     */
    public boolean isSourceNull() {
        return readSourceFile().equals("") || readSourceFile().equals("[]") || readSourceFile() == null;
    }

    /**
     * Parses the asset into a JSONArray and writes it back in compact form, so the private file
     * starts out as a copy of the bundled data; invalid JSON in the asset throws JSONException to
     * the caller.
     */
    public void srdToSource() throws JSONException {
        JSONArray array = new JSONArray(loadSRD());
        writeSourceFile(array.toString());
    }

    /**
     * Works out which store installed the app from the installer package name; a null
     * PackageManager, a null installer (such as a sideloaded install) or any unmatched installer
     * all fall back to the default result.
     */
    public String whichStore() {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return "google";
        }
        String installer = packageManager.getInstallerPackageName(context.getPackageName());

        // Only the one installer name compared below changes the answer; every other value ends at
        // the default return.
        if (installer == null) {
            return "google";
        } else if ("com.amazon.venezia".equals(installer)) {
            return "amazon";
        }
        return "google";
    }

    /**
     * Builds a store-specific details URI for this app from whichStore; if no activity can handle
     * it, a toast is shown instead of crashing.
     */
    public void launchMarket() {

        String packageName = context.getPackageName();

        Uri uri;

        if (whichStore().equals("amazon")) {
            uri = Uri.parse("amzn://apps/android?p=" + packageName);
        } else {
            uri = Uri.parse("market://details?id=" + packageName);
        }

        Intent storeIntent = new Intent(Intent.ACTION_VIEW, uri);

        try {
            context.startActivity(storeIntent);

        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, " Sorry, not able to open the play store!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Opens the named app if it is installed; otherwise it opens that package's store details
     * page, with the same toast fallback as launchMarket when no handler exists.
     */
    public void launchOrStore(String packagename) {

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packagename);
        if (intent != null) {
            context.startActivity(intent);
        } else {
            Uri uri;

            uri = Uri.parse("market://details?id=" + packagename);

            Intent storeIntent = new Intent(Intent.ACTION_VIEW, uri);

            try {
                context.startActivity(storeIntent);

            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, " Sorry, not able to open the play store!", Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Offers the download dialog only when the source list holds exactly one entry whose acronym
     * is srd, ignoring case, and the user has not been asked before; a null array returns at once.
     */
    public void warnDownload(SharedPreferences prefs, JSONArray array) {
        if (array == null)
            return;

        // array.optJSONObject(0) must be an object here; the downloadAsked check is last, so
        // preferences are read only when the other two conditions already hold.
        if (array.length() == 1 && array.optJSONObject(0).optString("acronym").equalsIgnoreCase("srd") && !prefs.getBoolean("downloadAsked", false)) {
            // The flag is written before the dialog is shown, so it is offered at most once per
            // preferences store, whatever the user then picks.
            prefs.edit().putBoolean("downloadAsked", true).apply();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setMessage("Looks like you only have the SRD available, would you like to download some custom content from our forum?");

            builder.setPositiveButton("Take me there!", (dialog, id) -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CONTENT_URL));
                context.startActivity(intent);
            });

            builder.setNeutralButton("Later", null);

            builder.setCancelable(true);
            builder.show();
        }
    }

    /**
     * True only when an active network exists and reports itself connected; no active network
     * gives false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Compares firstInstallTime with lastUpdateTime from the same package info: they are equal on
     * a fresh install and differ once the app has been updated over an earlier install. A
     * NameNotFoundException leaves the result false.
     */
    public boolean isInstallFromUpdate() {
        boolean result = false;
        try {
            result = (context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime
                    != context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Posts a notification that opens CONTENT_URL when tapped and clears itself on tap.
     */
    public void notifyUpdate() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CONTENT_URL));
        // FLAG_IMMUTABLE fixes the wrapped intent so nothing else can change it; newer Android
        // versions require each PendingIntent to state its mutability.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.slow)
                .setContentTitle("Updated content available!")
                .setContentText("Click here to go to the sources page.")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // From Android 8.0 a notification posted to a channel that does not exist is not shown, so
        // the channel is created first; creating one that already exists does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(CHANNEL_DESC);
            notificationManager.createNotificationChannel(channel);
        }

        // From Android 13 posting needs the POST_NOTIFICATIONS runtime permission; the cast means
        // context must be an Activity on those versions, and 112 is the request code the
        // Activity's permission callback receives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 112);
        }

        // The fixed id 0 means a later update notification replaces an earlier one instead of
        // stacking.
        notificationManager.notify(0, builder.build());
    }

    /**
     * Returns true once at least DateUtils.DAY_IN_MILLIS has passed since the stored lastChecked
     * time. Example: stored 1000 and now 1000 + 86400000 gives a difference of exactly one day, so
     * the result is true.
     */
    public boolean shouldCheckForDailyUpdate(SharedPreferences prefs) {
        long currentTime = System.currentTimeMillis();
        long storedTime = prefs.getLong("lastChecked", 0);
        // On the very first call nothing is stored yet, so the current time is saved and the
        // difference is 0; the first real check therefore comes a day after first use, not at
        // once.
        if (storedTime == 0) {
            storedTime = System.currentTimeMillis();
            prefs.edit().putLong("lastChecked", storedTime).apply();
        }
        long timeDiff = currentTime - storedTime;
        return (timeDiff) >= DateUtils.DAY_IN_MILLIS;
    }

    /**
     * Sends one asynchronous GET for the version list when a check is due and a network is up; the
     * response is handled later on Volley's delivery thread, after this method has returned.
     */
    public void checkForDailyUpdate(SharedPreferences prefs) {
        if (shouldCheckForDailyUpdate(prefs) && isNetworkAvailable()) {
            RequestQueue requestQueue = Volley.newRequestQueue(context);
            JsonArrayRequest request = new JsonArrayRequest(
                    Request.Method.GET,
                    "https://spells-app.example/version_check.json",
                    null,
                    array -> {
                        // Rebuilding wholeArray from the text gives a separate copy to read; an
                        // empty response array ends the handler with nothing changed.
                        if (array != null) {
                            try {
                                JSONArray wholeArray = new JSONArray(array.toString());

                                if(wholeArray.length() == 0)
                                    return;

                                JSONObject object = wholeArray.optJSONObject(0);

                                int dbVersion = prefs.getInt("dbVersion", 0);
                                // A missing SCHEMA key defaults to 1, and the check below treats 1
                                // as having no update to announce.
                                int versionNow = object.optInt(SCHEMA, 1);

                                // Notifies only for a version above the one stored, then stores it
                                // so each version is announced once. Example: stored 3 and remote
                                // 4 shows the notification and stores 4; a later response of 4
                                // again does nothing.
                                if (versionNow != 1 && dbVersion < versionNow) {
                                    notifyUpdate();
                                    prefs.edit().putInt("dbVersion", versionNow).apply();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    },
                    e -> {
                        Log.d("TAGP", e.toString());
                    }
            );
            requestQueue.add(request);
            // The timestamp is reset as soon as the request is queued, so a failed or empty
            // response still waits a full day before the next try.
            prefs.edit().putLong("lastChecked", System.currentTimeMillis()).apply();
        }
    }

    /**
     * Clicks each item in turn, moving one position every 50 ms and reposting itself until the
     * last item. Does nothing when isPhone is true.
     */
    public void testAllEntries(RecyclerView rv, boolean isPhone) {
        // A one-element array gives the anonymous Runnable a position it can change, because
        // captured locals must be effectively final.
        final int[] pos = {0};
        // The no-argument Handler posts to the looper of the thread that calls this method, so the
        // reposted runs stay on that thread.
        Handler handler = new Handler();
        rv.post(new Runnable() {
            @Override
            public void run() {
                if (!isPhone && pos[0] < rv.getAdapter().getItemCount()) {
                    rv.findViewHolderForAdapterPosition(pos[0]).itemView.performClick();
                    pos[0]++;
                    // findViewHolderForAdapterPosition finds only holders that are laid out, so
                    // the list is scrolled to the next position before the next run 50 ms later.
                    rv.scrollToPosition(pos[0]);
                    handler.postDelayed(this, 50);
                }
            }
        });

    }

    /**
     * Breaks a long table cell at the first space at or after index 40, then recurses on the rest
     * starting at that space, so each piece is at least 40 characters before it breaks again.
     * Example: a 50-character string with its first space past index 40 at index 45 becomes the
     * first 45 characters, a newline, then " " plus the last 4 characters.
     */
    private String addNewLine(String init) {
        if (init.length() > 40) {
            for (int i = 40; i < init.length(); i++) {
                if (init.charAt(i) == ' ') {
                    // The space stays at the start of the next line because the recursive call
                    // begins at index i, not i + 1.
                    init = init.substring(0, i) + '\n' + addNewLine(init.substring(i));
                    break;
                }
            }
        }
        return init;
    }

    /**
     * Renders one JSON entries array into layouter in order. Plain strings become text views;
     * objects are routed by their type field, a missing type counts as a section, and any type not
     * listed adds nothing.
     */
    public void masterEntry(Context mContext, JSONArray statblock, LinearLayout.LayoutParams params, LinearLayout layouter, boolean includeColor) {
        for (int i = 0; i < statblock.length(); i++) {
            // optString gives the JSON text of an object value, which begins with "{", so this
            // prefix test tells objects from plain strings.
            if (!statblock.optString(i).startsWith("{")) {
                stringEntry(mContext, statblock.optString(i), params, layouter, includeColor);
            } else {
                // sectionsEntry repeats this same switch over a nested entries array, so any new
                // type must be added in both places.
                switch (statblock.optJSONObject(i).optString("type")) {
                    case "quote":
                        quoteEntry(mContext, statblock.optJSONObject(i), params, layouter);
                        break;
                    case "entries":
                    case "section":
                    case "options":
                    case "":
                        sectionsEntry(mContext, statblock.optJSONObject(i), params, layouter, includeColor);
                        break;
                    case "list":
                        listEntry(mContext, statblock.optJSONObject(i), params, layouter, includeColor);
                        break;
                    case "table":
                        tableEntry(mContext, statblock.optJSONObject(i), layouter);
                        break;
                    case "item":
                        itemEntry(mContext, statblock.optJSONObject(i), params, layouter, includeColor);
                        break;
                }
            }
        }
    }

    /**
     * Adds one selectable paragraph; the colored variant adds the variant background and 16 px of
     * side padding so the text does not touch the colored edge.
     */
    private void stringEntry(Context mContext, String statblock, LinearLayout.LayoutParams params, LinearLayout layouter, boolean includeColor) {
        if (!includeColor) {
            TextView tv = new TextView(mContext);
            tv.setText(statblock);
            tv.setLayoutParams(params);
            tv.setTextSize(18);
            tv.setTextIsSelectable(true);
            tv.setTextColor(mContext.getResources().getColor(R.color.basicText));
            tv.setGravity(Gravity.START);
            tv.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            tv.setTypeface(ResourcesCompat.getFont(mContext, R.font.scala));
            tv.setPadding(0, 16, 0, 16);
            layouter.addView(tv);
        } else if (includeColor) {
            TextView tv = new TextView(mContext);
            tv.setText(statblock);
            tv.setTextIsSelectable(true);
            tv.setLayoutParams(params);
            tv.setTextSize(18);
            tv.setBackgroundColor(mContext.getResources().getColor(R.color.variant));
            tv.setTextColor(mContext.getResources().getColor(R.color.basicText));
            tv.setGravity(Gravity.START);
            tv.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            tv.setTypeface(ResourcesCompat.getFont(mContext, R.font.scala));
            tv.setPadding(16, 16, 16, 16);
            layouter.addView(tv);
        }
    }

    /**
     * Adds a quote as two views: the first string of its entries array in italics, then a
     * right-aligned attribution line built from by.
     */
    private void quoteEntry(Context mContext, JSONObject statblock, LinearLayout.LayoutParams params, LinearLayout layouter) {
        TextView tv = new TextView(mContext);
        tv.setTextIsSelectable(true);
        // Only entries[0] is shown; any further strings in the quote's entries array are not
        // rendered.
        tv.setText(statblock.optJSONArray("entries").optString(0));
        tv.setLayoutParams(params);
        tv.setTextSize(18);
        tv.setTextColor(mContext.getResources().getColor(R.color.basicText));
        tv.setGravity(Gravity.START);
        tv.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        tv.setTypeface(ResourcesCompat.getFont(mContext, R.font.scala), Typeface.ITALIC);
        tv.setPadding(0, 24, 0, 12);
        TextView tv2 = new TextView(mContext);
        // A missing by field gives an attribution of just "- " and a space.
        tv2.setText("- " + statblock.optString("by") + " ");
        tv2.setTextIsSelectable(true);
        tv2.setLayoutParams(params);
        tv2.setTextSize(18);
        tv2.setTextColor(mContext.getResources().getColor(R.color.basicText));
        tv2.setGravity(Gravity.END);
        tv2.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        tv2.setTypeface(ResourcesCompat.getFont(mContext, R.font.scala), Typeface.ITALIC);
        tv2.setPadding(0, 4, 0, 16);
        layouter.addView(tv);
        layouter.addView(tv2);
    }

    /**
     * Joins all list items into one selectable TextView, each on its own bullet line. A string
     * item becomes "• text", and an object of type item becomes "• name. entry"; object items of
     * any other type are skipped.
     */
    private void listEntry(Context mContext, JSONObject statblock, LinearLayout.LayoutParams params, LinearLayout layouter, boolean includeColor) {
        StringBuilder list = new StringBuilder();
        for (int j = 0; j < statblock.optJSONArray("items").length(); j++) {
            if (statblock.optJSONArray("items").optString(j).startsWith("{")) {
                // optString returns a string and not null, so the equals test is what filters to
                // item objects.
                if (statblock.optJSONArray("items").optJSONObject(j).optString("type") != null && statblock.optJSONArray("items").optJSONObject(j).optString("type").equals("item")) {
                    list.append("\n").append("•").append(" ").append(statblock.optJSONArray("items").optJSONObject(j).optString("name"));

                    // The builder ends with the name just appended, so this checks whether the
                    // name already ends in a period. Example: name "Fire" gives "• Fire. text",
                    // while "Fire." gives "• Fire. text" and not "Fire.. text".
                    if (!list.toString().endsWith(".")) {
                        list.append(". ").append(statblock.optJSONArray("items").optJSONObject(j).optString("entry")).append("\n");
                    } else
                        list.append(" ").append(statblock.optJSONArray("items").optJSONObject(j).optString("entry")).append("\n");
                }
            } else {
                list.append("\n").append("•").append(" ").append(statblock.optJSONArray("items").optString(j)).append("\n");
            }
        }
        TextView ts = new TextView(mContext);
        ts.setTextIsSelectable(true);
        ts.setText(list.toString());
        ts.setLayoutParams(params);
        ts.setTextSize(18);
        ts.setTextColor(mContext.getResources().getColor(R.color.basicText));
        ts.setGravity(Gravity.START);
        ts.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        ts.setTypeface(ResourcesCompat.getFont(mContext, R.font.scala));
        ts.setPadding(0, 16, 0, 16);
        // With color, the padding set just above is replaced, leaving 16 px at the sides and none
        // above or below.
        if (includeColor) {
            ts.setBackgroundColor(mContext.getResources().getColor(R.color.variant));
            ts.setPadding(16, 0, 16, 0);
        }
        layouter.addView(ts);
    }

    /**
     * Builds a table inside a horizontal scroll view so wide tables can scroll sideways; colLabels
     * sets the header row and the number of cells read from every data row.
     */
    private void tableEntry(Context mContext, JSONObject statblock, LinearLayout layouter) {
        HorizontalScrollView scrollView = new HorizontalScrollView(mContext);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        scrollView.setScrollbarFadingEnabled(false);
        // The scroll view goes into the layout before the table is filled; the table is attached
        // to it at the very end, once all rows exist.
        layouter.addView(scrollView);
        TableLayout table = new TableLayout(mContext);
        table.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        table.setPadding(0, 0, 0, 32);
        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);

        // The loop runs to length inclusive because iteration 0 is the header row and iteration i1
        // shows rows[i1 - 1]. Example: 3 data rows give 4 TableRows.
        for (int i1 = 0; i1 <= statblock.optJSONArray("rows").length(); i1++) {
            TableRow row = new TableRow(mContext);
            row.setLayoutParams(rowParams);
            TableRow.LayoutParams elemParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1);

            if (i1 == 0) {
                // The label width and height settings are shared by header and data cells, so all
                // columns get equal weight 1.
                for (int i = 0; i < statblock.optJSONArray("colLabels").length(); i++) {
                    String label = " " + statblock.optJSONArray("colLabels").optString(i) + " ";
                    TextView labelView = new TextView(mContext);
                    labelView.setTextIsSelectable(true);
                    labelView.setText(label);
                    labelView.setLayoutParams(elemParams);
                    labelView.setTextSize(22);
                    labelView.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                    labelView.setGravity(Gravity.CENTER_HORIZONTAL);
                    labelView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                    labelView.setTypeface(ResourcesCompat.getFont(mContext, R.font.scala), Typeface.BOLD);
                    labelView.setPadding(0, 16, 0, 4);
                    row.addView(labelView);
                }
            } else {
                // Cells are read only up to the header count: extra cells in a row are ignored and
                // missing ones show as empty text.
                for (int i2 = 0; i2 < statblock.optJSONArray("colLabels").length(); i2++) {
                    String entry;

                    if (statblock.optJSONArray("rows").optJSONArray(i1 - 1).optString(i2).startsWith("{")) {
                        // Object cells are turned into short text: cell uses roll.exact, dice
                        // joins the first toRoll entry as number d faces (such as 2d6), bonus adds
                        // a leading +, bonusSpeed adds + and ft, and any other type shows empty
                        // text.
                        switch (statblock.optJSONArray("rows").optJSONArray(i1 - 1).optJSONObject(i2).optString("type")) {
                            case "cell":
                                entry = statblock.optJSONArray("rows").optJSONArray(i1 - 1).optJSONObject(i2).optJSONObject("roll").optString("exact");
                                break;
                            case "dice":
                                entry = statblock.optJSONArray("rows").optJSONArray(i1 - 1).optJSONObject(i2).optJSONArray("toRoll").optJSONObject(0).optString("number") + "d" + statblock.optJSONArray("rows").optJSONArray(i1 - 1).optJSONObject(i2).optJSONArray("toRoll").optJSONObject(0).optString("faces");
                                break;
                            case "bonus":
                                entry = "+" + statblock.optJSONArray("rows").optJSONArray(i1 - 1).optJSONObject(i2).optString("value");
                                break;
                            case "bonusSpeed":
                                entry = "+" + statblock.optJSONArray("rows").optJSONArray(i1 - 1).optJSONObject(i2).optString("value") + "ft";
                                break;
                            default:
                                entry = "";
                                break;
                        }
                    } else {
                        entry = statblock.optJSONArray("rows").optJSONArray(i1 - 1).optString(i2);
                    }
                    TextView tv = new TextView(mContext);
                    tv.setTextIsSelectable(true);
                    tv.setText(addNewLine(entry));
                    tv.setLayoutParams(elemParams);
                    tv.setTextSize(18);
                    tv.setTextColor(mContext.getResources().getColor(R.color.basicText));
                    tv.setGravity(Gravity.CENTER_HORIZONTAL);
                    tv.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                    tv.setTypeface(ResourcesCompat.getFont(mContext, R.font.scala));
                    tv.setPadding(0, 4, 0, 4);
                    row.addView(tv);
                }
                // Odd loop indices, which are the first, third and later data rows, get the back
                // color for striping; the header row is never striped.
                if (i1 % 2 == 1) {
                    row.setBackgroundColor(mContext.getResources().getColor(R.color.back));
                }
            }
            table.addView(row);
        }
        table.setStretchAllColumns(true);
        scrollView.addView(table);
    }

    /**
     * Splits a header at the first space from index 4 onward and recurses on the rest, stopping
     * after two splits, then trims one trailing newline or space. Example: "Spell Level Range"
     * gives "Spell", a newline, " Level", a newline, " Range".
     */
    private String tableHeader(String text, int depth) {
        String ret = text;

        // Depth caps the recursion, so a header gets at most two line breaks however long it is.
        if (depth < 2) {
            for (int i = 4; i < text.length(); i++) {
                if (text.charAt(i) == ' ') {
                    ret = text.substring(0, i) + "\n" + tableHeader(text.substring(i), depth + 1);
                    break;
                }
            }
        }

        // Only one trailing newline or space is dropped, not a run of them.
        if (ret.endsWith("\n") || ret.endsWith(" ")) {
            ret = ret.substring(0, ret.length() - 1);
        }

        return ret;
    }

    /**
     * Renders a named section: an optional bold heading in the eaves font, then each item of its
     * entries array dispatched exactly as in masterEntry, recursing for nested sections.
     */
    private void sectionsEntry(Context mContext, JSONObject statblock, LinearLayout.LayoutParams params, LinearLayout layouter, Boolean includeColor) {

        // An empty or missing name adds no heading, so untitled entries blocks show only their
        // contents.
        if (!statblock.optString("name").equals("")) {
            if (!includeColor) {
                TextView textView = new TextView(mContext);
                textView.setText(statblock.optString("name"));
                textView.setTextIsSelectable(true);
                textView.setLayoutParams(params);
                textView.setTextSize(21);
                textView.setTextColor(mContext.getResources().getColor(R.color.basicText));
                textView.setGravity(Gravity.START);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                textView.setTypeface(ResourcesCompat.getFont(mContext, R.font.eaves), Typeface.BOLD);
                textView.setPadding(0, 24, 0, 0);
                layouter.addView(textView);

            } else {
                TextView tv = new TextView(mContext);
                tv.setText(statblock.optString("name"));
                tv.setTextIsSelectable(true);
                tv.setLayoutParams(params);
                tv.setTextSize(21);
                tv.setTextColor(mContext.getResources().getColor(R.color.basicText));
                tv.setBackgroundColor(mContext.getResources().getColor(R.color.variant));
                tv.setGravity(Gravity.START);
                tv.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                tv.setTypeface(ResourcesCompat.getFont(mContext, R.font.eaves), Typeface.BOLD);
                tv.setPadding(16, 4, 16, 0);
                layouter.addView(tv);
            }
        }

        // The entries array must be present, because its length is read directly on each pass.
        for (int i = 0; i < statblock.optJSONArray("entries").length(); i++) {
            if (!statblock.optJSONArray("entries").optString(i).startsWith("{")) {
                stringEntry(mContext, statblock.optJSONArray("entries").optString(i), params, layouter, includeColor);
            } else {
                switch (statblock.optJSONArray("entries").optJSONObject(i).optString("type")) {
                    case "quote":
                        quoteEntry(mContext, statblock.optJSONArray("entries").optJSONObject(i), params, layouter);
                        break;
                    case "entries":
                    case "section":
                    case "options":
                    case "":
                        sectionsEntry(mContext, statblock.optJSONArray("entries").optJSONObject(i), params, layouter, includeColor);
                        break;
                    case "list":
                        listEntry(mContext, statblock.optJSONArray("entries").optJSONObject(i), params, layouter, includeColor);
                        break;
                    case "table":
                        tableEntry(mContext, statblock.optJSONArray("entries").optJSONObject(i), layouter);
                        break;
                    case "item":
                        itemEntry(mContext, statblock.optJSONArray("entries").optJSONObject(i), params, layouter, includeColor);
                        break;
                }


            }
        }
    }

    /**
     * Adds an item as two selectable views, its name and then its entry text; the colored variant
     * adds the variant background to both but keeps the same padding.
     */
    private void itemEntry(Context mContext, JSONObject statblock, LinearLayout.LayoutParams params, LinearLayout layouter, boolean includeColor) {

        if (!includeColor) {

            TextView tv = new TextView(mContext);
            tv.setText(statblock.optString("name"));
            tv.setLayoutParams(params);
            tv.setTextSize(18);
            tv.setTextColor(mContext.getResources().getColor(R.color.basicText));
            tv.setGravity(Gravity.START);
            tv.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            tv.setTypeface(ResourcesCompat.getFont(mContext, R.font.scala));
            tv.setPadding(0, 16, 0, 4);
            layouter.addView(tv);
            TextView tv2 = new TextView(mContext);
            tv2.setText(statblock.optString("entry"));
            tv2.setLayoutParams(params);
            tv2.setTextSize(18);
            tv2.setTextColor(mContext.getResources().getColor(R.color.basicText));
            tv2.setGravity(Gravity.START);
            tv2.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            tv2.setTypeface(ResourcesCompat.getFont(mContext, R.font.scala));
            tv2.setPadding(0, 4, 0, 16);
            layouter.addView(tv2);
        } else if (includeColor) {

            TextView tv = new TextView(mContext);
            tv.setText(statblock.optString("name"));
            tv.setLayoutParams(params);
            tv.setTextSize(18);
            tv.setTextColor(mContext.getResources().getColor(R.color.basicText));
            tv.setGravity(Gravity.START);
            tv.setBackgroundColor(mContext.getResources().getColor(R.color.variant));
            tv.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            tv.setTypeface(ResourcesCompat.getFont(mContext, R.font.scala));
            tv.setPadding(0, 16, 0, 4);
            layouter.addView(tv);
            TextView tv2 = new TextView(mContext);
            tv2.setText(statblock.optString("entry"));
            tv2.setLayoutParams(params);
            tv2.setTextSize(18);
            tv2.setTextColor(mContext.getResources().getColor(R.color.basicText));
            tv2.setBackgroundColor(mContext.getResources().getColor(R.color.variant));
            tv2.setGravity(Gravity.START);
            tv2.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            tv2.setTypeface(ResourcesCompat.getFont(mContext, R.font.scala));
            tv2.setPadding(0, 4, 0, 16);
            layouter.addView(tv2);
        }
    }

}
