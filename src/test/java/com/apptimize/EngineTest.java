/*
 * Checks how the config store turns configs into published snapshots. Each test builds configs
 * from JSON through the model classes' fromJson factories, or through their declared constructors
 * via create. It passes them to Apptimize.configStore with update, preview or restore. It then
 * waits on the main looper until the store publishes a different ConfigSnapshot. Assertions read
 * the snapshot's active ids, primary variants, matching flag keys and experiments, and the strings
 * that the enrollment and run listeners collect. setUp runs setup before every test, and tearDown
 * nulls the static fields it filled, so no test sees another's store.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * Variant ids. They are the values that tests pass as forced ids to preview and compare
     * against getActiveIds.
     */
    static final long A = 11L;
    static final long B = 12L;

    @Before
    public void setUp() {
        // Every helper below goes through Apptimize.configStore, so setup has to run before any of
        // them.
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key");
    }

    @After
    public void tearDown() {
        // Both statics are cleared so the next test's setUp does not meet this test's store or its
        // published snapshots.
        Apptimize.H = null;
        Apptimize.configStore = null;
    }

    // -- configs built through the model's own constructors --

    static Enrollment variant(long id, String name, String var, Object value) throws Exception {
        // One variable entry. Every variant here sets exactly one variable, and the tests read it
        // back by that variable's name.
        JSONObject vars = new JSONObject().put("name", var).put("value", value);
        // The experiment name "exp" is the test name that the enrollment listener reports, as
        // "in:exp/a".
        return Enrollment.fromJson(new JSONObject().put("id", id).put("name", name).put("experimentId", "e1")
                .put("experimentName", "exp").put("variables", new JSONArray().put(vars)), null);
    }

    static ExperimentConfig experiment(int min, int max, Enrollment... variants) throws Exception {
        // No criteria and empty targeting. The bucketing and attribute tests use the longer
        // overload to supply these.
        return experiment(new ArrayList<Criterion>(), RuleSet.EMPTY, min, max, variants);
    }

    static ExperimentConfig experiment(List<Criterion> criteria, RuleSet targeting, int min, int max,
            Enrollment... variants) throws Exception {
        JSONArray list = new JSONArray();
        for (Enrollment v : variants) {
            // Each variant is serialized back to JSON, because the allocation is itself parsed
            // from JSON and lists its variants there.
            list.put(v.toJson());
        }
        // One allocation with a single range [min, max] that holds every variant. For example,
        // experiment(0, 1 << 30, ...) gives the range [0, 1073741824].
        Experiment2 allocation = Experiment2.fromJson(new JSONObject()
                .put("ranges", new JSONArray().put(new JSONArray().put(min).put(max))).put("variants", list), null);
        // ExperimentConfig is built through the four-argument constructor that create finds:
        // criteria, targeting, an empty audience filter and the one allocation.
        return create(ExperimentConfig.class, criteria, targeting,
                AudienceFilter.fromJson(new JSONObject(), null), Collections.singletonList(allocation));
    }

    static ExperimentBucket flag(String name) throws Exception {
        // A flag with one true variable named name + "_on". The snapshot's findMatchingKeys
        // reports it under the flag's own name, for example "one".
        return ExperimentBucket.fromJson(new JSONObject().put("name", name).put("variables",
                new JSONArray().put(new JSONObject().put("name", name + "_on").put("value", true))), null);
    }

    static ApptimizeConfig config(int revision, List<ExperimentConfig> experiments, List<ExperimentBucket> flags)
            throws Exception {
        // Revision is the value that olderConfigDoesNotReplaceANewerStoredOne compares. Every
        // other argument is the same for each config built here.
        return create(ApptimizeConfig.class, 4, "cfg", revision, new ArrayList<String>(), Arrays.asList("t"),
                RuleSet.EMPTY, AudienceFilter.fromJson(new JSONObject(), null), experiments, flags,
                new ArrayList<Binding>(), new ArrayList<CustomSetting>());
    }

    @SuppressWarnings("unchecked")
    static <T> T create(Class<T> type, Object... args) throws Exception {
        // Picks the first declared constructor whose parameter count equals args.length, ignoring
        // types. If two constructors share that count, the order of getDeclaredConstructors
        // decides, and a type mismatch throws from newInstance.
        for (Constructor<?> c : type.getDeclaredConstructors()) {
            if (c.getParameterTypes().length == args.length) {
                // Lets non-public constructors be called.
                c.setAccessible(true);
                return (T) c.newInstance(args);
            }
        }
        // No constructor takes this many arguments.
        throw new IllegalArgumentException(type.getName());
    }

    /** Runs the main looper until the store publishes a snapshot other than {@code old}. */
    static ConfigSnapshot await(ConfigSnapshot old) throws InterruptedException {
        // Up to 500 rounds of idle plus a 10 ms sleep, about 5 seconds. Idle runs what was posted
        // to the main looper, and the sleep gives background work time to finish.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ConfigSnapshot current = Apptimize.configStore.getConfigSnapshot();
            // The comparison is by identity, so any newly published object counts even when its
            // content is unchanged. A null snapshot, before the first publish, is skipped.
            if (current != null && current != old) {
                return current;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no snapshot");
    }

    static ConfigSnapshot preview(ApptimizeConfig config, Long... forced) throws InterruptedException {
        // The current snapshot is read before the call. Reading it afterwards could already pick
        // up the new one, and await would then wait for a further publish that never comes.
        ConfigSnapshot old = Apptimize.configStore.getConfigSnapshot();
        // With no forced ids the set is empty, so nothing is forced.
        Apptimize.configStore.preview(config, new HashSet<Long>(Arrays.asList(forced)));
        return await(old);
    }

    static ConfigSnapshot update(ApptimizeConfig config) throws InterruptedException {
        // Same ordering as preview: take the old snapshot first, then update, then wait for a
        // different one.
        ConfigSnapshot old = Apptimize.configStore.getConfigSnapshot();
        Apptimize.configStore.update(config);
        return await(old);
    }

    @Test
    public void forcedVariantWinsOverBucket() throws Exception {
        // Both variants sit in the same range, so the range alone does not decide between them.
        ApptimizeConfig config = config(1, Arrays.asList(experiment(0, 1 << 30, variant(A, "a", "color", "red"),
                variant(B, "b", "color", "blue"))), new ArrayList<ExperimentBucket>());
        // Forcing B enrolls B, and only B appears in the active ids.
        ConfigSnapshot snapshot = preview(config, B);
        assertEquals(Collections.singleton(B), snapshot.getActiveIds());
        assertEquals("blue", snapshot.getPrimaryVariants().get("color").getValue());
        // getVariantIds maps the variable name to the id of the variant that supplies it.
        assertEquals(Long.valueOf(B), snapshot.getVariantIds().get("color"));
    }

    @Test
    public void blankDigestNameGivesNoBucketSoNoRangeHoldsTheUser() throws Exception {
        // the user id is hashed into the bucket under the digest name of a blank table: no bucket is computed,
        // so even a range holding every bucket enrolls nobody
        ExperimentConfig experiment = experiment(Collections.<Criterion>singletonList(new HashCriterion()),
                RuleSet.EMPTY, 0, 1 << 30, variant(A, "a", "color", "red"));
        ConfigSnapshot snapshot = update(config(1, Arrays.asList(experiment), new ArrayList<ExperimentBucket>()));
        assertTrue(snapshot.getActiveIds().isEmpty());
        assertNull(snapshot.getPrimaryVariants().get("color"));
    }

    @Test
    public void enrollmentListenerHearsEnrollAndUnenroll() throws Exception {
        // Collects "in:test/variant" and "out:variant/reason" in the order the callbacks arrive.
        final List<String> heard = new ArrayList<String>();
        Apptimize.setOnTestEnrollmentChangedListener(new Apptimize.OnTestEnrollmentChangedListener() {
            @Override
            public void onEnrolledInTest(ApptimizeTestInfo info) {
                heard.add("in:" + info.getTestName() + "/" + info.getEnrolledVariantName());
            }

            @Override
            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                heard.add("out:" + info.getEnrolledVariantName() + "/" + reason);
            }
        });
        // Variant A is forced in the range [0, 10].
        preview(config(1, Arrays.asList(experiment(0, 10, variant(A, "a", "color", "red"))),
                new ArrayList<ExperimentBucket>()), A);
        // The listener calls are only seen after another idle, so the assertion waits until the
        // main looper has run them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("in:exp/a"), heard);

        // Revision 2 drops the experiment. The still-enrolled variant a is reported out with the
        // reason EXPERIMENT_STOPPED.
        preview(config(2, new ArrayList<ExperimentConfig>(), new ArrayList<ExperimentBucket>()), A);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("in:exp/a", "out:a/EXPERIMENT_STOPPED"), heard);
    }

    /** What the app's enrollment listener hears: "in:variant" and "out:variant/reason". */
    static List<String> enrollmentsHeard() {
        // The returned list is the one that the installed listener fills, so the caller reads
        // callbacks from it as they happen.
        final List<String> heard = new ArrayList<String>();
        Apptimize.setOnTestEnrollmentChangedListener(new Apptimize.OnTestEnrollmentChangedListener() {
            @Override
            public void onEnrolledInTest(ApptimizeTestInfo info) {
                heard.add("in:" + info.getEnrolledVariantName());
            }

            @Override
            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                heard.add("out:" + info.getEnrolledVariantName() + "/" + reason);
            }
        });
        return heard;
    }

    @Test
    public void changedVariantIsReportedAsUnenrollThenEnroll() throws Exception {
        final List<String> heard = enrollmentsHeard();
        ApptimizeConfig config = config(1, Arrays.asList(experiment(0, 10, variant(A, "a", "color", "red"),
                variant(B, "b", "color", "blue"))), new ArrayList<ExperimentBucket>());
        // The same config is previewed twice, with A forced and then B forced.
        preview(config, A);
        preview(config, B);
        shadowOf(Looper.getMainLooper()).idle();
        // A change of variant inside one experiment is heard as an unenroll of the old variant
        // with VARIANT_CHANGED, followed by an enroll of the new one.
        assertEquals(Arrays.asList("in:a", "out:a/VARIANT_CHANGED", "in:b"), heard);
    }

    @Test
    public void previewSwitchesToSecondCacheAndRestoreBringsBackTheFirst() throws Exception {
        ConfigSnapshot first = update(config(1, new ArrayList<ExperimentConfig>(), Arrays.asList(flag("one"))));
        assertEquals(Collections.singleton("one"), first.findMatchingKeys());

        // A preview with no forced ids still publishes the previewed config's flags, here "two".
        ConfigSnapshot shown = preview(config(5, new ArrayList<ExperimentConfig>(), Arrays.asList(flag("two"))));
        assertEquals(Collections.singleton("two"), shown.findMatchingKeys());

        // a server config during the preview is kept for afterwards, not shown
        Apptimize.configStore.update(config(2, new ArrayList<ExperimentConfig>(), Arrays.asList(flag("three"))));
        // Taken before restore, for the same reason as in preview and update.
        ConfigSnapshot old = Apptimize.configStore.getConfigSnapshot();
        // Restore publishes the non-preview config. Its latest revision is now the 2 that arrived
        // during the preview, so "three" is shown rather than "one".
        Apptimize.configStore.restore();
        ConfigSnapshot restored = await(old);
        assertEquals(Collections.singleton("three"), restored.findMatchingKeys());
    }

    @Test
    public void olderConfigDoesNotReplaceANewerStoredOne() throws Exception {
        // Revision 3 is stored first.
        update(config(3, new ArrayList<ExperimentConfig>(), Arrays.asList(flag("new"))));
        // The older revision 2 still leads to a new snapshot, since update awaits one, but the
        // snapshot keeps revision 3's content.
        ConfigSnapshot snapshot = update(config(2, new ArrayList<ExperimentConfig>(), Arrays.asList(flag("old"))));
        assertEquals(Collections.singleton("new"), snapshot.findMatchingKeys());
        // The data root holds the flag from revision 3, not the rejected "old".
        assertFalse(snapshot.getDataRoot().getFeatureFlags().get(0).getName().equals("old"));
    }

    @Test
    public void visualRuleAppliesOnlyWhileTheConfigsConditionsHold() throws Exception {
        // A constant "x" compared to "x" holds, and the same constant compared to "y" fails.
        Condition holds = create(Condition.class, OperandKind.UNTYPED, new ConstantOperand("x"), Operator.EQUALS,
                "x", null);
        Condition fails = create(Condition.class, OperandKind.UNTYPED, new ConstantOperand("x"), Operator.EQUALS,
                "y", null);
        // The binding's rule set puts the holding condition in its second list and leaves the
        // first list empty. PathStep is parsed from an empty object.
        Binding rule = create(Binding.class, create(RuleSet.class, new ArrayList<Condition>(), Arrays.asList(holds)),
                PathStep.fromJson(new JSONObject()));
        // The revision rises with each update so the second config is not taken for an older one
        // and rejected.
        int revision = 1;
        for (Condition root : Arrays.asList(fails, holds)) {
            // The loop's condition goes into the first list of the config's own rule set, so only
            // the config-level condition varies between the two rounds.
            ConfigSnapshot snapshot = update(create(ApptimizeConfig.class, 4, "cfg", revision++,
                    new ArrayList<String>(), Arrays.asList("t"), create(RuleSet.class, Arrays.asList(root),
                    new ArrayList<Condition>()), AudienceFilter.fromJson(new JSONObject(), null),
                    new ArrayList<ExperimentConfig>(), new ArrayList<ExperimentBucket>(), Arrays.asList(rule),
                    new ArrayList<CustomSetting>()));
            // The binding shows up as one experiment only in the round where the config's
            // condition holds.
            assertEquals(root == holds ? 1 : 0, snapshot.getExperiments().size());
        }
    }

    @Test
    public void attributeTargetingEnrollsAndAChangedAttributeUnenrolls() throws Exception {
        final List<String> heard = enrollmentsHeard();
        // Run callbacks go to the same list, so the test checks their order against the enrollment
        // callbacks.
        Apptimize.setOnExperimentRunListener(new Apptimize.OnExperimentRunListener() {
            @Override
            public void onExperimentRun(Long variantId, String variantName, boolean firstRun) {
                heard.add("run:" + variantName + "/" + firstRun);
            }
        });
        // Targeting compares the user attribute "plan" with "gold".
        Condition gold = create(Condition.class, OperandKind.UNTYPED, new KeyOperand("plan"), Operator.EQUALS,
                "gold", null);
        // without criteria no bucket is computed and the user stands at -1: the range starts there
        ConfigSnapshot snapshot = update(config(1, Arrays.asList(experiment(new ArrayList<Criterion>(),
                create(RuleSet.class, Arrays.asList(gold), new ArrayList<Condition>()), -1, 10,
                variant(A, "a", "color", "red"))), new ArrayList<ExperimentBucket>()));
        // No "plan" attribute is set yet, so the targeting fails and nobody is enrolled.
        assertTrue(snapshot.getActiveIds().isEmpty());

        // The value differs from "gold" only in case and still enrolls, so the comparison ignores
        // case. Setting the attribute publishes a new snapshot, which await picks up.
        Apptimize.setUserAttribute("plan", "Gold");
        snapshot = await(snapshot);
        assertEquals(Collections.singleton(A), snapshot.getActiveIds());
        // "green" is the default. The variant's value "red" comes back instead, and this read is
        // what produces "run:a/true", with firstRun set to true.
        assertEquals("red", Apptimize.getString("green", "color", null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("in:a", "run:a/true"), heard);

        // "silver" fails the targeting, and the unenroll is reported with the reason OTHER.
        Apptimize.setUserAttribute("plan", "silver");
        assertTrue(await(snapshot).getActiveIds().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("in:a", "run:a/true", "out:a/OTHER"), heard);
    }

    @Test
    public void applyAndReapplyInOneBatchPublishTheAppliedConfig() throws Exception {
        ConfigSnapshot old = update(config(3, new ArrayList<ExperimentConfig>(), Arrays.asList(flag("three"))));
        // Reflection reaches the store's private dispatcher so the test can hold its monitor.
        Field dispatcher = ConfigStore.class.getDeclaredField("dispatcher");
        dispatcher.setAccessible(true);
        synchronized (dispatcher.get(Apptimize.configStore)) {
            // the dispatcher takes no request while its lock is held: both join one batch
            Apptimize.configStore.update(config(9, new ArrayList<ExperimentConfig>(), Arrays.asList(flag("nine"))));
            // The refresh queued right after the update must not bring back the stored revision 3.
            Apptimize.configStore.refresh();
        }
        // One new snapshot is published, and it carries revision 9's flag.
        assertEquals(Collections.singleton("nine"), await(old).findMatchingKeys());
    }
}
