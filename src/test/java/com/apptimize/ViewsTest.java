package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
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

    public static class TestActivity extends Activity {
        LinearLayout layout;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            layout = new LinearLayout(this);
            TextView text = new TextView(this);
            text.setText("Original");
            text.setTextColor(Color.BLACK);
            layout.addView(text);
            setContentView(layout);
        }

        TextView text() {
            return (TextView) layout.getChildAt(0);
        }
    }

    @After
    public void tearDown() {
        Apptimize.H = null;
    }

    private ActivityTracker start(boolean explicitOnly) {
        ApptimizeOptions options = new ApptimizeOptions();
        options.setExplicitEnablingRequired(explicitOnly);
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key", options);
        PropertyReader reader = Apptimize.activityTracker.dataManager.getPropertyReader();
        reader.register(PropertyKey.create("text", PropertyType.CHARS, new StringCharSequenceConverter(),
                MethodSetter.of(TextView.class, CharSequence.class, "setText")));
        reader.register(PropertyKey.create("color", PropertyType.COLOR, new ColorConverter(),
                MethodSetter.of(TextView.class, ColorStateList.class, "setTextColor", "getTextColors")));
        return Apptimize.activityTracker;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // The path the tracker gives a view: the activity's root step, then one step per view from the decor view down.
    private static JSONArray pathOf(Activity activity, View view, int index) throws Exception {
        List<View> chain = new ArrayList<>();
        View decor = activity.getWindow().getDecorView();
        for (View v = view; v != decor; v = (View) v.getParent()) {
            chain.add(0, v);
        }
        chain.add(0, decor);
        JSONArray path = new JSONArray();
        path.put(ViewKeyFactory.create(ViewNode.ACTIVITY, activity.getClass(), null).toJson());
        for (View v : chain) {
            int id = v.getId() != View.NO_ID ? v.getId()
                    : v == decor ? 0 : v == view ? index : ((ViewGroup) v.getParent()).indexOfChild(v);
            path.put(ViewKeyFactory.create(v.getClass(), "", id).toJson());
        }
        return path;
    }

    private static JSONObject step(JSONArray path, Action... actions) throws Exception {
        JSONArray json = new JSONArray();
        for (Action action : actions) {
            json.put(action.toJson());
        }
        return new JSONObject().put("path", path).put("actions", json);
    }

    private static void publish(JSONObject... steps) throws Exception {
        List<PathStep> list = new ArrayList<>();
        for (JSONObject step : steps) {
            list.add(PathStep.fromJson(step));
        }
        ExperimentRoot root = new ExperimentRoot("device", "user", null, "1", 1, null, new HashSet<Long>(),
                new HashSet<Long>(), 0L, false);
        ConfigSnapshot snapshot = new ConfigSnapshot(root, new HashMap<String, Variant>(), new HashMap<String, Variant>(),
                new HashMap<String, Long>(), new HashSet<Long>(), new HashSet<Long>(), new HashSet<String>(), list, "user", true);
        Apptimize.configStore.onResult(1, null, snapshot, Collections.<Integer, Integer>emptyMap());
        idle();
    }

    @Test
    public void snapshotChangeSetsTextAndColorOnResumeAndOnViewAddedLater() throws Exception {
        start(false);
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        TestActivity activity = controller.get();
        TextView text = activity.text();
        TextView later = new TextView(activity);
        publish(step(pathOf(activity, text, 0), new Action("text", "set", "Hello"), new Action("color", "set", Color.RED)),
                step(pathOf(activity, text, 1), new Action("text", "set", "Later")));
        idle();
        assertEquals("Hello", text.getText().toString());
        assertEquals(Color.RED, text.getCurrentTextColor());

        activity.layout.addView(later);
        idle();
        assertEquals("Later", later.getText().toString());
    }

    @Test
    public void filterLeavesActivityWithoutAnnotationAlone() throws Exception {
        ActivityTracker tracker = start(true);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        publish(step(pathOf(activity, activity.text(), 0), new Action("text", "set", "Hello")));
        assertEquals("Original", activity.text().getText().toString());
        assertEquals(0, tracker.collectActivityData(activity).length());
    }

    @Test
    public void collectActivityDataSerialisesTheActivityTree() throws Exception {
        ActivityTracker tracker = start(false);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        idle();
        JSONArray data = tracker.collectActivityData(activity);
        assertEquals(1, data.length());
        JSONObject root = data.getJSONObject(0);
        assertEquals(TestActivity.class.getName(), root.getString("class"));
        assertEquals(ViewKeyFactory.create(ViewNode.ACTIVITY, TestActivity.class, null).toJson().toString(),
                root.getJSONArray("path").getJSONObject(0).toString());
        assertEquals(1, root.getJSONArray("views").length());
        assertTrue(root.getJSONArray("views").getJSONObject(0).length() > 0);
    }

    @Test
    public void changeRemovedByNextSnapshotRestoresOwnValue() throws Exception {
        start(false);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        publish(step(pathOf(activity, activity.text(), 0), new Action("text", "set", "Hello")));
        assertEquals("Hello", activity.text().getText().toString());
        publish();
        assertEquals("Original", activity.text().getText().toString());
    }

    @Test
    public void matchSetFollowsPathsAndDropsStepsOfOlderVersions() throws Exception {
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
        assertEquals(1, set.getVersion());
        assertEquals("p", set.matchAgainst(a, null).match(b, null).getItems().get(0).getName());
        assertEquals("q", set.matchAgainst(a, null).match(b, null).match(c, null).getItems().get(0).getName());
        assertTrue(set.matchAgainst(a, null).match(new ActionList("", "B", null, 2), null).isEmpty());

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
        steps.add(PathStep.fromJson(new JSONObject().put("path", new JSONArray().put(a.toJson()).put(exact.toJson()))
                .put("actions", new JSONArray().put(new Action("text", "t", "exact").toJson()))));
        steps.add(PathStep.fromJson(new JSONObject().put("path", new JSONArray().put(a.toJson()).put(any.toJson()))
                .put("actions", new JSONArray().put(new Action("text", "t", "any").toJson()))));
        set.update(steps);
        List<Action> items = set.matchAgainst(a, null).match(exact, null).getItems();
        assertEquals("exact", items.get(items.size() - 1).getValue());
    }
}
