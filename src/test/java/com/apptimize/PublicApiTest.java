/*
 * Tests the static public API over a config store fed by EngineTest helpers: update publishes a
 * config and preview enrolls a chosen variant. Reads cover feature flags, variables with a
 * default, test info and the experiment map, code-block tests whose method is picked by variant
 * name, and user id and attributes. setUp runs setup before each test and tearDown clears the
 * static fields it fills.
 */
package com.apptimize;

import static com.apptimize.EngineTest.A;
import static com.apptimize.EngineTest.B;
import static com.apptimize.EngineTest.config;
import static com.apptimize.EngineTest.experiment;
import static com.apptimize.EngineTest.flag;
import static com.apptimize.EngineTest.preview;
import static com.apptimize.EngineTest.update;
import static com.apptimize.EngineTest.variant;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PublicApiTest {
    @Before
    public void setUp() {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key");
    }

    @After
    public void tearDown() {
        Apptimize.H = null;
        Apptimize.configStore = null;
    }

    private static ApptimizeConfig twoVariants() throws Exception {
        // One experiment whose variants A and B set "color" to red and blue; revision 1 and no
        // buckets.
        return config(1, Arrays.asList(experiment(0, 10, variant(A, "variantA", "color", "red"),
                variant(B, "variantB", "color", "blue"))), new ArrayList<ExperimentBucket>());
    }

    @Test
    public void featureFlagTurnedOnReadsTrueAndUnknownFalse() throws Exception {
        update(config(1, new ArrayList<ExperimentConfig>(), Arrays.asList(flag("fast"))));
        assertTrue(Apptimize.isFeatureFlagOn("fast", null));
        assertFalse(Apptimize.isFeatureFlagOn("slow", null));
        assertTrue(Apptimize.getInstantUpdateOrWinnerInfo(null).containsKey("fast"));
        assertTrue(Apptimize.getMetadataState().contains(Apptimize.ApptimizeMetadataStateFlags.AVAILABLE));
    }

    @Test
    public void variableReadsVariantValueOrDefault() throws Exception {
        ApptimizeVar color = new ApptimizeVar("color");
        // With no config yet, both reads fall back to the default "green".
        assertEquals("green", Apptimize.getString("green", "color", null));
        assertEquals("green", Apptimize.getValue("green", color, null));

        // Previewing with A enrolls variant A, whose "color" value is red.
        preview(twoVariants(), A);
        assertEquals("red", Apptimize.getString("green", "color", null));
        assertEquals("red", Apptimize.getValue("green", color, null));
        assertSame(color, Apptimize.getVar(color));
        // A new var with the same name returns the first-registered instance, so lookup is by
        // name.
        assertSame(color, Apptimize.getVar(new ApptimizeVar("color")));
    }

    @Test
    public void testInfoAndExperimentMapListTheEnrolledTest() throws Exception {
        preview(twoVariants(), B);
        // Under variant B, the test info under "exp" reports variantB and id B, and the experiment
        // map under B names the same experiment.
        ApptimizeTestInfo info = Apptimize.getTestInfo(null).get("exp");
        assertEquals("variantB", info.getEnrolledVariantName());
        assertEquals(Long.valueOf(B), info.getEnrolledVariantId());
        assertEquals("exp", Apptimize.getExperimentMap(null).get(B).get("experimentName"));
    }

    /**
     * Method names match variant names, so runTest can call the one for the enrolled variant and
     * baseline otherwise; variantB throws a checked exception.
     */
    public static class Blocks extends ApptimizeTest {
        final List<String> ran = new ArrayList<String>();

        @Override
        public void baseline() {
            ran.add("baseline");
        }

        public void variantA() {
            ran.add("variantA");
        }

        public void variantB() throws Exception {
            throw new Exception("boom");
        }
    }

    @Test
    public void codeBlockTestRunsTheVariantsBlockAndRethrows() throws Exception {
        Blocks blocks = new Blocks();
        Apptimize.runTest(blocks, "exp", null);
        // Before any config is in place, runTest falls back to baseline.
        assertEquals(Arrays.asList("baseline"), blocks.ran);

        final List<String> runs = new ArrayList<String>();
        Apptimize.setOnTestRunListener(new Apptimize.OnTestRunListener() {
            @Override
            public void onTestRun(ApptimizeTestInfo info, boolean firstRun) {
                runs.add(info.getEnrolledVariantName() + ":" + firstRun);
            }
        });
        preview(twoVariants(), A);
        Apptimize.runTest(blocks, "exp", null);
        Apptimize.runTest(blocks, "exp", null);
        assertEquals(Arrays.asList("baseline", "variantA", "variantA"), blocks.ran);
        // The listener's calls are posted to the main looper, so runs stays empty until it idles;
        // firstRun is true for the first run and false for the repeat.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("variantA:true", "variantA:false"), runs);

        preview(twoVariants(), B);
        try {
            Apptimize.runTest(blocks, "exp", null);
            fail();
        } catch (RuntimeException e) {
            // The checked exception from variantB comes back wrapped in a RuntimeException with
            // the original as cause.
            assertEquals("boom", e.getCause().getMessage());
        }
    }

    @Test
    public void userIdAndAttributeReadBack() {
        Apptimize.setUserId("user-1");
        Apptimize.setUserAttribute("age", 30);
        assertEquals("user-1", Apptimize.getUserId());
        // The attribute set as 30 is read back equal to 30.
        assertEquals(30, Apptimize.getUserAttribute("age"));
    }
}
