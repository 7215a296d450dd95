/*
 * Checks the update notice that MainActivity posts on first start and that Fun.checkForDailyUpdate
 * posts later. Robolectric shadows stand in for the notification and connectivity services, and an
 * HttpsFixture answers /version_check.json with a settable body and status and counts requests.
 * The daily check keeps lastChecked and dbVersion in default shared preferences, so tests set
 * lastChecked back a day to make a check due.
 */
package com.cyrilin.a5espells;

import static com.cyrilin.a5espells.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.cyrilin.a5espells.Utils.Fun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateNoticeTest {

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static ShadowNotificationManager notices() {
        return shadowOf(manager());
    }

    @Test
    public void firstStartPostsTheNoticeOnItsChannelOnlyWithANetwork() {
        // With no active network, the first start posts nothing.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        assertEquals(0, notices().size());

        // Clearing preferences makes the next start count as a first start again.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().apply();
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MainActivity activity = start();
        assertEquals(1, notices().size());
        assertEquals("Main Channel for Spells notifications", manager().getNotificationChannel(Fun.CHANNEL).getDescription());
        assertEquals(Uri.parse(Fun.CONTENT_URL), shadowOf(notices().getAllNotifications().get(0).contentIntent).getSavedIntent().getData());
        // The first start also launches a permission request, seen as the next started activity.
        assertTrue(shadowOf(activity).getNextStartedActivity().getAction().contains("REQUEST_PERMISSIONS"));
    }

    @Test
    public void dailyCheckAsksTheVersionFileOnceADayAndNotifiesOncePerNewerVersion() throws Exception {
        MainActivity activity = start();
        manager().cancelAll();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        Fun fun = activity.fun;
        // 86,400,001 ms is one millisecond more than 24 hours, so a stored time of dayAgo counts
        // as over a day old.
        long dayAgo = System.currentTimeMillis() - 86_400_001L;
        try (HttpsFixture server = new HttpsFixture(443, "/version_check.json")) {
            server.body = "[{\"5es\":3}]";
            fun.checkForDailyUpdate(prefs);
            // With no stored lastChecked, the call only records the time and sends no request.
            assertEquals("first use only stores the time", 0, server.requests.get());

            prefs.edit().putLong("lastChecked", dayAgo).apply();
            fun.checkForDailyUpdate(prefs);
            waitFor(() -> notices().size() == 1);
            assertEquals(3, prefs.getInt("dbVersion", 0));
            // Called again right away, the check is not due and sends nothing.
            fun.checkForDailyUpdate(prefs);
            assertEquals("once a day", 1, server.requests.get());

            // The same version 3, an older 1, a different key and an empty array must each post no
            // notice.
            String[] nothingNew = {"[{\"5es\":3}]", "[{\"5es\":1}]", "[{\"other\":7}]", "[]"};
            for (String body : nothingNew) {
                manager().cancelAll();
                server.body = body;
                int before = server.requests.get();
                prefs.edit().putLong("lastChecked", dayAgo).apply();
                fun.checkForDailyUpdate(prefs);
                waitFor(() -> server.requests.get() == before + 1);
                // Absence cannot be awaited, so a short sleep and a looper idle let any late
                // notice arrive before the count is read.
                Thread.sleep(200);
                ShadowLooper.idleMainLooper();
                assertEquals(body, 0, notices().size());
            }
            server.status = 500;
            server.body = "[{\"5es\":9}]";
            prefs.edit().putLong("lastChecked", dayAgo).apply();
            fun.checkForDailyUpdate(prefs);
            // lastChecked moves forward on the call itself, before the failing answer comes back.
            assertTrue(prefs.getLong("lastChecked", 0) > dayAgo);
            // Six requests: one earlier, four in the loop, and this one.
            waitFor(() -> server.requests.get() >= 6);
            Thread.sleep(200);
            ShadowLooper.idleMainLooper();
            assertEquals(0, notices().size());
            // A 500 answer leaves dbVersion at 3 and posts no notice.
            assertEquals(3, prefs.getInt("dbVersion", 0));
        }
    }
}
