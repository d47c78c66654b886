/*
 * Tests BingSource under Robolectric against a local archive server. Each test writes one archive
 * line to a temp file, subscribes through MuzeiHost, and checks the published artwork and the
 * update alarm left in the shadow AlarmManager. Later steps rewrite the archive and fire that
 * alarm's saved intent, so one service instance is driven through successive updates. The server
 * and file are made fresh for each test, while port and the bing.uri property carry over between
 * tests.
 */
package com.welvolor.muzeibingsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.apps.muzei.api.Artwork;
import com.google.android.apps.muzei.api.MuzeiArtSource;
import com.sun.net.httpserver.HttpServer;
import com.welvolor.muzeibingsource.stub.BingArchive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class BingSourceTest {
    private static final long HOUR = 3600000;
    private static int port; // the first stand-in takes a free port, and the later ones take it again
    private static final String HARBOUR = "/th?id=OHR.Harbour_EN-US1";
    private static final String PINES = "/th?id=OHR.Pines_EN-US2";
    private static final String HARBOUR_AT_DUSK = HARBOUR + "\tHarbour at dusk (Ana Sousa)\tAna Sousa\tfalse";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private Path archive;
    private HttpServer server;
    private String bing;
    private ServiceController<BingSource> source;

    @Before
    public void startArchive() throws IOException {
        // A new empty file for each test, so no archive line carries over from an earlier test.
        archive = Files.createTempFile("archive", ".tsv");
        // On the first test port is still 0, so the server binds any free port. Storing that port
        // lets later tests bind the same one, which keeps the once-read bing.uri pointing at a
        // live server.
        server = BingArchive.start(port, archive);
        port = server.getAddress().getPort();
        bing = "http://127.0.0.1:" + port;
        System.setProperty("bing.uri", bing); // read once, when BingSource loads
    }

    @After
    public void stopArchive() {
        server.stop(0);
    }

    @Test
    public void listedForMuzei() {
        PackageManager pm = app.getPackageManager();
        ResolveInfo found = pm.queryIntentServices(new Intent(MuzeiArtSource.ACTION_MUZEI_ART_SOURCE), 0).get(0);
        assertEquals(BingSource.class.getName(), found.serviceInfo.name);
        assertEquals("Bing Source", found.loadLabel(pm).toString());
        assertEquals("The current day's image from Bing", app.getString(found.serviceInfo.descriptionRes));
    }

    @Test
    public void publishesTodaysImageAndRefreshesEveryThreeHours() throws IOException {
        Artwork artwork = subscribe(HARBOUR_AT_DUSK);
        // With the default (phone) configuration the tests expect the portrait 1080x1920 suffix on
        // urlbase.
        String image = bing + HARBOUR + "_1080x1920.jpg";
        assertEquals("Harbour at dusk ", artwork.getTitle());
        assertEquals("Ana Sousa", artwork.getByline());
        assertEquals(image, artwork.getImageUri().toString());
        assertEquals(BingArchive.hash(HARBOUR), artwork.getToken());
        assertEquals(Intent.ACTION_VIEW, artwork.getViewIntent().getAction());
        assertEquals(image, artwork.getViewIntent().getDataString());
        // nextUpdateIn is measured against the clock at each call, and the minute of slack covers
        // the time between the alarm being set and this check.
        assertTrue(nextUpdateIn() > 3 * HOUR - 60000 && nextUpdateIn() <= 3 * HOUR);
        // The new line has a different urlbase, so the token must change to that urlbase's hsh.
        assertEquals(BingArchive.hash(PINES), fireAlarm(PINES + "\tPines (Jan Weber)\tJan Weber\ttrue").getToken());
    }

    @Test
    public void retriesSoonWhenBingIsUnreachable() throws IOException {
        // Stopping the server before subscribing makes the first fetch fail.
        server.stop(0);
        assertNull(subscribe(HARBOUR_AT_DUSK));
        // A retry must come within the hour, well before the normal three-hour refresh.
        assertTrue(nextUpdateIn() > 0 && nextUpdateIn() < HOUR);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletSizesAndWallpaperCredits() throws IOException {
        Artwork artwork = subscribe(PINES + "\tPines (Jan Weber) in snow\tJan Weber\ttrue");
        // Cutting "(Jan Weber)" out of the middle leaves "Pines " followed by " in snow", hence
        // the two spaces.
        assertEquals("Pines  in snow", artwork.getTitle());
        assertEquals("Jan Weber", artwork.getByline());
        // On sw600dp the expected size depends on wp: true gives 1920x1200 and false gives
        // 1920x1080.
        assertEquals(bing + PINES + "_1920x1200.jpg", artwork.getImageUri().toString());
        assertEquals(bing + HARBOUR + "_1920x1080.jpg", fireAlarm(HARBOUR_AT_DUSK).getImageUri().toString());
    }

    @Test
    public void sameImageIsRepublishedOnlyOnWifi() throws IOException {
        subscribe(HARBOUR_AT_DUSK);
        // Same urlbase, so the same hsh token; only the title shows whether the new entry was
        // published.
        String sameImage = HARBOUR + "\tHarbour at night (Ana Sousa)\tAna Sousa\tfalse";
        wifi(NetworkInfo.State.DISCONNECTED);
        // Without wifi the published state is expected to still carry the earlier artwork.
        assertEquals("Harbour at dusk ", fireAlarm(sameImage).getTitle());
        wifi(NetworkInfo.State.CONNECTED);
        assertEquals("Harbour at night ", fireAlarm(sameImage).getTitle());
    }

    private Artwork subscribe(String archived) throws IOException {
        // The server rereads the file at each request, so writing it first sets what the
        // subscribe-time fetch returns.
        Files.writeString(archive, archived);
        source = MuzeiHost.subscribe(app, new ComponentName(app, BingSource.class));
        return MuzeiHost.published(app);
    }

    /** Fires the update alarm that the source set, with the HANDLE_COMMAND intent that it carries. */
    private Artwork fireAlarm(String archived) throws IOException {
        Files.writeString(archive, archived);
        // getNextScheduledAlarm removes the alarm, unlike the peek in nextUpdateIn. startId 2
        // follows the 1 that subscribe used.
        source.withIntent(shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent()).startCommand(0, 2);
        return MuzeiHost.published(app);
    }

    private long nextUpdateIn() {
        return alarms.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
    }

    private void wifi(NetworkInfo.State state) {
        // Marks wifi as available with the given state; fireAlarm then shows how the source reacts
        // to it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }
}
