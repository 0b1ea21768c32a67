/*
 * Runs each public SDK call once, in order, and prints the answers. It asserts nothing, so it
 * fails only if a call throws.
 */
package com.apptimize;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: starts the SDK on the Robolectric application, then makes each public call and prints
 * what it answers.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        ApptimizeOptions options = new ApptimizeOptions();
        // setup comes first, because every later call uses what it builds.
        Apptimize.setup(RuntimeEnvironment.getApplication(), "example-app-key", options);
        System.out.println("core started: " + Apptimize.H.getDispatcher().isStarted());
        Apptimize.setUserId("user-1");
        Apptimize.setUserAttribute("plan", "gold");
        Apptimize.setOnTestEnrollmentChangedListener(new Apptimize.OnTestEnrollmentChangedListener() {
            @Override
            public void onEnrolledInTest(ApptimizeTestInfo testInfo) {
                System.out.println("enrolled: " + testInfo);
            }

            @Override
            public void onUnenrolledInTest(ApptimizeTestInfo testInfo, Apptimize.UnenrollmentReason reason) {
                System.out.println("unenrolled: " + testInfo + " " + reason);
            }
        });
        System.out.println("user id: " + Apptimize.getUserId() + ", install id: " + Apptimize.getInstallId());
        System.out.println("attribute plan: " + Apptimize.getUserAttribute("plan"));
        // The reads take the options object that was passed to setup.
        System.out.println("feature flag 'new_checkout': " + Apptimize.isFeatureFlagOn("new_checkout", options));
        System.out.println("string variable 'title': " + Apptimize.getString("Welcome", "title", options));
        System.out.println("test info: " + Apptimize.getTestInfo(options));
        System.out.println("experiment map: " + Apptimize.getExperimentMap(options));
        System.out.println("instant updates: " + Apptimize.getInstantUpdateOrWinnerInfo(options));
        System.out.println("metadata state: " + Apptimize.getMetadataState());
        Apptimize.track("example_event");
        Apptimize.track("example_value", 2.5);
        System.out.println("events tracked");
        // Runs the activity through setup, then pause and stop, which sends the app to the
        // background.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        // Idling 600 ms lets the delayed background handling on the main looper run before the
        // message is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        System.out.println("app in the background: the SDK stopped its parts");
    }
}
