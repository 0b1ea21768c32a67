/*
 * Robolectric tests that start the SDK with Apptimize.setup, build a TestActivity holding one
 * TextView, publish config snapshots of path steps through configStore.onResult, and then check
 * the overrides that the view factory's bindings hold. The helpers share one order: start first,
 * then build the activity, then publish, which idles the main looper so that posted work lands
 * before the asserts. The last two tests drive MatchSet directly, with no activity, to check path
 * matching, version dropping and which step wins.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * The layout holds exactly one TextView reading "Original"; text() depends on it staying child
     * 0, so a view inserted ahead of it would break every test that calls text().
     */
    public static class TestActivity extends Activity {
        LinearLayout layout;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            layout = new LinearLayout(this);
            TextView text = new TextView(this);
            text.setText("Original");
            layout.addView(text);
            setContentView(layout);
        }

        TextView text() {
            return (TextView) layout.getChildAt(0);
        }
    }

    @After
    public void tearDown() {
        // Runs after each test, so no test sees the value of Apptimize.H that an earlier one left.
        Apptimize.H = null;
    }

    /**
     * With explicitOnly true, the filter test expects TestActivity, which carries no annotation,
     * to be left alone; the tracker is read from Apptimize.activityTracker only after setup has
     * run.
     */
    private ActivityTracker start(boolean explicitOnly) {
        ApptimizeOptions options = new ApptimizeOptions();
        options.setExplicitEnablingRequired(explicitOnly);
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key", options);
        return Apptimize.activityTracker;
    }

    private static void idle() {
        // Advances Robolectric's main looper by 100 ms and runs the tasks that fall due in that
        // window; asserts made without this step would run before the posted binding work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // The path the tracker gives a view: the activity's root step, then one step per view from the decor view down.
    private static JSONArray pathOf(Activity activity, View view, int index) throws Exception {
        List<View> chain = new ArrayList<>();
        View decor = activity.getWindow().getDecorView();
        // The view must sit under the decor view, or the walk reaches a null parent; inserting at
        // the front leaves the chain ordered from the top down, for example decor, layout, text.
        for (View v = view; v != decor; v = (View) v.getParent()) {
            chain.add(0, v);
        }
        chain.add(0, decor);
        JSONArray path = new JSONArray();
        // The first step names the activity by its class, with a null id.
        path.put(ViewKeyFactory.create(ActivityTracker.STRINGS[4], activity.getClass(), null).toJson());
        for (View v : chain) {
            // A view's own id wins. Without one, the decor gets 0, the target gets the caller's
            // index and other views get their position among their siblings; an unattached
            // TextView with index 1 thus matches whatever later becomes child 1 of the layout.
            int id = v.getId() != View.NO_ID ? v.getId()
                    : v == decor ? 0 : v == view ? index : ((ViewGroup) v.getParent()).indexOfChild(v);
            path.put(ViewKeyFactory.create(v.getClass(), ViewBinding.STRINGS[26], id).toJson());
        }
        return path;
    }

    // A visual change setting the property named "" (TextViewBindings' names are blank, so this is its text).
    private static JSONObject step(JSONArray path, String value) throws Exception {
        return new JSONObject().put("path", path).put("actions", new JSONArray().put(new Action("", "set", value).toJson()));
    }

    private static void publish(JSONObject... steps) throws Exception {
        // Each step object becomes a PathStep, and the steps are wrapped in a snapshot whose other
        // maps and sets are empty; publish() with no arguments sends an empty step list, which is
        // how a later test removes a change.
        List<PathStep> list = new ArrayList<>();
        for (JSONObject step : steps) {
            list.add(PathStep.fromJson(step));
        }
        ExperimentRoot root = new ExperimentRoot("device", "user", null, "1", 1, null, new HashSet<Long>(),
                new HashSet<Long>(), 0L, false);
        ConfigSnapshot snapshot = new ConfigSnapshot(root, new HashMap<String, Variant>(), new HashMap<String, Variant>(),
                new HashMap<String, Long>(), new HashSet<Long>(), new HashSet<Long>(), new HashSet<String>(), list, "user", true);
        Apptimize.configStore.onResult(1, null, snapshot, Collections.<Integer, Integer>emptyMap());
        // The snapshot is handed over without idling, so this step lets the tracker apply it on
        // the main thread.
        idle();
    }

    private static Map<PropertyKey<?, ?, ?>, Object> overridesOf(View view) {
        // Null means the view was never bound, while an empty map means it was bound but carries
        // no change; the filter test and the removal test tell these two cases apart.
        ViewBinding binding = (ViewBinding) Apptimize.activityTracker.viewFactory.bindings.get(view);
        return binding == null ? null : binding.overrides;
    }

    // The blank setter name of TextViewBindings' text property leaves the TextView's own text: the binding keeps
    // the change against the text key, and the write fails.
    @Test
    public void snapshotChangeBindsTextKeyOnResumeAndOnViewAddedLater() throws Exception {
        start(false);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        TextView text = activity.text();
        TextView later = new TextView(activity);
        // The second step targets index 1, a slot that is still empty, so at first it matches no
        // view.
        publish(step(pathOf(activity, text, 0), "Hello"), step(pathOf(activity, text, 1), "Later"));
        PropertyKey<?, ?, ?> key = Apptimize.activityTracker.viewFactory.getPropertyReader().keyFor(text, "");
        assertEquals(PropertyType.CHARS, key.getType());
        assertEquals(Collections.singletonMap(key, "Hello"), overridesOf(text));
        // Shows that the override is recorded while the text on screen stays the same.
        assertEquals("Original", text.getText().toString());

        // Adding the view makes it child 1 of the layout, so after idling its path equals the
        // index-1 step published earlier.
        activity.layout.addView(later);
        idle();
        assertEquals(Collections.singletonMap(key, "Later"), overridesOf(later));
    }

    @Test
    public void filterLeavesActivityWithoutAnnotationAlone() throws Exception {
        ActivityTracker tracker = start(true);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        publish(step(pathOf(activity, activity.text(), 0), "Hello"));
        // Explicit enabling is on, so the view gets no binding at all, not an empty one.
        assertNull(overridesOf(activity.text()));
        assertEquals(0, tracker.collectActivityData(activity).length());
    }

    // ViewNode and ViewBinding write class, size, path and children under their blank keys: each object keeps
    // only its last value, the decor view's properties (none are registered for it).
    @Test
    public void collectActivityDataSerialisesTheActivityTree() throws Exception {
        ActivityTracker tracker = start(false);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        // Lets the posted binding work finish before the tree is read.
        idle();
        JSONArray data = tracker.collectActivityData(activity);
        assertEquals(1, data.length());
        JSONArray views = data.getJSONObject(0).getJSONArray("");
        assertEquals(1, views.length());
        assertEquals("{\"\":[]}", views.getJSONObject(0).toString());
    }

    @Test
    public void changeRemovedByNextSnapshotIsDropped() throws Exception {
        start(false);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        publish(step(pathOf(activity, activity.text(), 0), "Hello"));
        // One override (the text key) is present before the empty snapshot arrives.
        assertEquals(1, overridesOf(activity.text()).size());
        publish();
        assertTrue(overridesOf(activity.text()).isEmpty());
    }

    @Test
    public void newerOfTwoSnapshotsWhilePausedIsAppliedOnResume() throws Exception {
        start(false);
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        TextView text = controller.get().text();
        JSONArray path = pathOf(controller.get(), text, 0);
        controller.pause();
        // Polls until the dispatcher reports no current activity, capped at 500 rounds of a 100 ms
        // idle plus a 10 ms sleep; publishing earlier could reach the activity while it still
        // counts as current.
        for (int i = 0; i < 500 && Apptimize.activityTracker.dispatcher.getCurrentActivity() != null; i++) {
            idle();
            Thread.sleep(10);
        }
        publish(step(path, "Hello"));
        publish(step(path, "Bye"));
        // Both snapshots arrived while the activity was paused, so on resume only the second one,
        // "Bye", should show up in the overrides.
        controller.resume();
        idle();
        PropertyKey<?, ?, ?> key = Apptimize.activityTracker.viewFactory.getPropertyReader().keyFor(text, "");
        assertEquals(Collections.singletonMap(key, "Bye"), overridesOf(text));
    }

    @Test
    public void matchSetFollowsPathsAndDropsStepsOfOlderVersions() throws Exception {
        // The last argument works as a version here: a has none, b has 1 and c has 2, and a
        // matcher that differs only in that value fails to match, as the final assert of the first
        // block shows.
        ActionList a = new ActionList("", "A", null, null);
        ActionList b = new ActionList("", "B", null, 1);
        ActionList c = new ActionList("", "C", null, 2);
        List<ActionList> ab = new ArrayList<>();
        ab.add(a);
        ab.add(b);
        List<ActionList> abc = new ArrayList<>(ab);
        abc.add(c);
        MatchSet set = MatchSet.empty();
        List<PathStep> steps = new ArrayList<>();
        steps.add(PathStep.fromJson(new JSONObject().put("path", ActionList.serialize(ab))
                .put("actions", new JSONArray().put(new Action("p", "t", 1).toJson()))));
        steps.add(PathStep.fromJson(new JSONObject().put("path", ActionList.serialize(abc))
                .put("actions", new JSONArray().put(new Action("q", "t", 2).toJson()))));
        set.update(steps);
        // update() with two steps still reports version 1.
        assertEquals(1, set.getVersion());
        assertEquals("p", set.matchAgainst(a, null).match(b, null).getItems().get(0).getName());
        assertEquals("q", set.matchAgainst(a, null).match(b, null).match(c, null).getItems().get(0).getName());
        // A B with version 2 matches neither step, so the result is empty.
        assertTrue(set.matchAgainst(a, null).match(new ActionList("", "B", null, 2), null).isEmpty());

        // Only the a-b-c step remains, so the shorter path loses its action "p" while the longer
        // one keeps "q".
        set.update(steps.subList(1, 2));
        assertTrue(set.matchAgainst(a, null).match(b, null).getItems().isEmpty());
        assertEquals("q", set.matchAgainst(a, null).match(b, null).match(c, null).getItems().get(0).getName());
    }

    @Test
    public void moreSpecificStepWins() throws Exception {
        ActionList a = new ActionList("", "A", null, null);
        ActionList exact = new ActionList("", "B", null, 1);
        ActionList any = new ActionList("", "B", null, null);
        MatchSet set = MatchSet.empty();
        List<PathStep> steps = new ArrayList<>();
        // The two paths differ only in the last element: one pins B to version 1 and the other
        // leaves the version null.
        steps.add(PathStep.fromJson(new JSONObject().put("path", new JSONArray().put(a.toJson()).put(exact.toJson()))
                .put("actions", new JSONArray().put(new Action("text", "t", "exact").toJson()))));
        steps.add(PathStep.fromJson(new JSONObject().put("path", new JSONArray().put(a.toJson()).put(any.toJson()))
                .put("actions", new JSONArray().put(new Action("text", "t", "any").toJson()))));
        set.update(steps);
        List<Action> items = set.matchAgainst(a, null).match(exact, null).getItems();
        // Only the last item is checked, so the assert demands that the exact step's action comes
        // after the looser one, not that the looser one is missing.
        assertEquals("exact", items.get(items.size() - 1).getValue());
    }
}
