/*
 * Plays the Muzei side of the source protocol under Robolectric, both as a standalone run that
 * prints results and as helpers for BingSourceTest. subscribe sends the subscribe command to a
 * freshly created BingSource. published then lets the source's worker thread finish its queued
 * work and drains the intents the source started, keeping the last published state's artwork. Each
 * published call consumes that queue, so it reports only what happened since the previous call.
 */
package com.welvolor.muzeibingsource;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.google.android.apps.muzei.api.Artwork;
import com.google.android.apps.muzei.api.MuzeiArtSource;
import com.google.android.apps.muzei.api.internal.ProtocolConstants;
import com.google.android.apps.muzei.api.internal.SourceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** Plays Muzei for a try (see README): finds the source, subscribes to it and prints what it publishes. */
@RunWith(RobolectricTestRunner.class)
public class MuzeiHost {
    @Test
    public void run() {
        Application context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        // get(0) throws when no service answers the Muzei action, so the run fails before
        // subscribing.
        ServiceInfo source = pm.queryIntentServices(new Intent(MuzeiArtSource.ACTION_MUZEI_ART_SOURCE), 0).get(0).serviceInfo;
        System.out.println("Source: " + source.loadLabel(pm) + " - " + context.getString(source.descriptionRes));
        subscribe(context, new ComponentName(source.packageName, source.name));
        Artwork artwork = published(context);
        System.out.println(artwork == null ? "Nothing was published." : "Title: " + artwork.getTitle()
                + "\nByline: " + artwork.getByline() + "\nImage: " + artwork.getImageUri()
                + "\nToken: " + artwork.getToken() + "\nView intent: " + artwork.getViewIntent());
        ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        System.out.println(next == null ? "No update scheduled." : "Next update in "
                + (next.getTriggerAtMs() - System.currentTimeMillis()) / 1000 + " s");
    }

    /** Subscribes to the source as Muzei does, with a component of this host's own. */
    static ServiceController<BingSource> subscribe(Context context, ComponentName source) {
        // The subscriber component and token tell the source where to send its state; MuzeiHost
        // itself is named as that component.
        Intent subscribe = new Intent(ProtocolConstants.ACTION_SUBSCRIBE).setComponent(source)
                .putExtra(ProtocolConstants.EXTRA_SUBSCRIBER_COMPONENT, new ComponentName(context, MuzeiHost.class))
                .putExtra(ProtocolConstants.EXTRA_TOKEN, "muzei-host");
        // startId 1; later commands to the same controller use higher ids.
        return Robolectric.buildService(BingSource.class, subscribe).create().startCommand(0, 1);
    }

    /** Once the source's thread is idle: the artwork of the last PUBLISH_UPDATE since the last call, or null. */
    static Artwork published(Application context) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only the looper of the thread named after BingSource's IntentService is idled, so
            // queued fetches run before the started intents are read.
            if (looper.getThread().getName().equals("IntentService[BingSource]")) {
                shadowOf(looper).idle();
            }
        }
        Artwork artwork = null;
        // getNextStartedService removes each intent it returns, so non-publish intents are
        // discarded too. Of several publish intents, the last one wins.
        for (Intent started; (started = shadowOf(context).getNextStartedService()) != null; ) {
            if (ProtocolConstants.ACTION_PUBLISH_STATE.equals(started.getAction())) {
                artwork = SourceState.fromBundle(started.getBundleExtra(ProtocolConstants.EXTRA_STATE)).getCurrentArtwork();
            }
        }
        // Null when the source published nothing since the previous call.
        return artwork;
    }
}
