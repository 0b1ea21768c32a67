/*
 * Tests config parsing and condition evaluation against a context that setup builds again for each
 * test. Conditions evaluate to TRUE, FALSE or null for unknown, and AND and OR combine these three
 * values. Strings compare without regard to case, both for constants and for user attributes.
 * Variant values are looked up per experiment name, and an experiment without a bucket is skipped.
 * StringCollector goes through a condition's operands and stops the walk on a key it refuses.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private SdkContext state;

    @Before
    public void setUp() {
        // The static is cleared so that setup builds a new context instead of reusing the one left
        // by an earlier test.
        Apptimize.H = null;
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key");
        state = Apptimize.H;
    }

    // The blank string tables make every Condition key "": parse can only build conditions without operand.
    private static Condition cond(OperandKind kind, Operand operand, Operator op, Object value) throws Exception {
        Constructor<Condition> c = Condition.class.getDeclaredConstructor(
                OperandKind.class, Operand.class, Operator.class, Object.class, SdkContext.class);
        c.setAccessible(true);
        // The constructor is private, so it is opened by reflection. The context argument is left
        // null.
        return c.newInstance(kind, operand, op, value, null);
    }

    private static LoadOptions options(Map<String, Object> values) {
        // Only the values map changes between tests, and the other arguments stay fixed.
        return new LoadOptions(values, null, null, null, null, 7, -1);
    }

    /**
     * Takes key, value pairs, so values("age", 30) gives {age=30}. The keys must be Strings, and
     * an odd count fails on the missing value.
     */
    private static Map<String, Object> values(Object... kv) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    @Test
    public void configJsonIsReadAsFarAsBlankKeysLetIt() throws Exception {
        try {
            // 3 is refused with a ConfigException, while 4 below passes that check and then fails
            // as a JSONException.
            JsonAction.fromJson(new JSONObject().put("", 3), state);
            fail();
        } catch (ConfigException expected) {
        }
        try {
            // version 4 passes; the tags live under the same blank key, which holds the number
            JsonAction.fromJson(new JSONObject().put("", 4), state);
            fail();
        } catch (JSONException expected) {
        }
        JSONObject experiment = new JSONObject("{\"ranges\":[[0,100],[200,300]],"
                + "\"variants\":[{\"id\":5,\"name\":\"v\",\"experimentId\":\"e1\",\"experimentName\":\"exp\","
                + "\"variables\":[{\"name\":\"color\",\"value\":\"red\"}]}],\"unconditional\":[]}");
        Experiment2 parsed = Experiment2.fromJson(experiment, state);
        // The second range [200,300] is read back with a max of 300.
        assertEquals(300, parsed.getAllocation().getRanges().get(1).getMax());
        // Parsing, serialising, parsing again and serialising again gives the original string, so
        // no field is lost or reordered.
        assertEquals(experiment.toString(), Experiment2.fromJson(parsed.toJson(), state).toJson().toString());
    }

    @Test
    public void ruleSetReadsBothListsFromTheBlankKey() throws Exception {
        RuleSet rules = RuleSet.fromJson(new JSONObject().put("", new JSONArray().put(new JSONObject())), state);
        // A one-element array yields two combined rules, and the first one evaluates to unknown
        // when no values are given.
        assertEquals(2, rules.getCombined().size());
        assertNull(rules.getCombined().get(0).evaluate(options(values())));
        JSONObject out = new JSONObject();
        rules.toJson(out);
        // Writing the set back produces a single-element array.
        assertEquals(1, out.getJSONArray("").length());
    }

    @Test
    public void conditionWithAnOperandCannotBeParsedUnderBlankKeys() throws Exception {
        try {
            Condition.parse(new JSONObject().put("", "="), state);
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void conditionIsTrueFalseOrUnknown() throws Exception {
        Condition equal = cond(OperandKind.UNTYPED, new KeyOperand("age"), Operator.EQUALS, 30);
        Condition greater = cond(OperandKind.UNTYPED, new KeyOperand("age"), Operator.GREATER, 18);
        Condition in = cond(OperandKind.LIST, new KeyOperand("level"), Operator.IN, Arrays.<Object>asList(1, 2));
        assertEquals(Boolean.TRUE, equal.evaluate(options(values("age", 30))));
        assertEquals(Boolean.FALSE, equal.evaluate(options(values("age", 31))));
        // A missing key gives null (unknown), not FALSE.
        assertNull(equal.evaluate(options(values())));
        assertEquals(Boolean.TRUE, greater.evaluate(options(values("age", 30))));
        assertEquals(Boolean.FALSE, greater.evaluate(options(values("age", 10))));
        assertEquals(Boolean.TRUE, in.evaluate(options(values("level", 2))));
        assertEquals(Boolean.FALSE, in.evaluate(options(values("level", 3))));

        List<Condition> both = Arrays.asList(greater, in);
        Condition and = cond(OperandKind.ARRAY, null, Operator.AND, both);
        Condition or = cond(OperandKind.ARRAY, null, Operator.OR, both);
        assertEquals(Boolean.TRUE, and.evaluate(options(values("age", 30, "level", 1))));
        assertEquals(Boolean.FALSE, and.evaluate(options(values("age", 30, "level", 5))));
        // AND with age TRUE and level missing gives null: one unknown part with no FALSE part
        // makes the whole unknown.
        assertNull(and.evaluate(options(values("age", 30))));
        // OR with age TRUE and level unknown gives TRUE, because a true part decides the result.
        assertEquals(Boolean.TRUE, or.evaluate(options(values("age", 30))));
        // With age 3 the first part is FALSE and the second unknown, so OR gives null.
        assertNull(or.evaluate(options(values("age", 3))));

        Condition noOperand = cond(OperandKind.UNTYPED, null, Operator.EQUALS, 30);
        // Without an operand the result is unknown, even though the value would match.
        assertNull(noOperand.evaluate(options(values("age", 30))));
        // A condition without an operand still serialises to one entry.
        assertEquals(1, Condition.toJsonArrayFor(Arrays.asList(noOperand), options(values())).length());
    }

    @Test
    public void constantStringsCompareCaseInsensitively() throws Exception {
        Condition c = cond(OperandKind.UNTYPED, new ConstantOperand("Blue"), Operator.EQUALS, "blue");
        assertEquals(Boolean.TRUE, c.evaluate(options(values())));
    }

    @Test
    public void userAttributeStringsCompareCaseInsensitively() throws Exception {
        Apptimize.setUserAttribute("plan", "Gold");
        // This call passes no values map, only user attributes taken from the event recorder.
        LoadOptions user = new LoadOptions(null, null, null, null, state.getEventRecorder().getAll(), 7, -1);
        assertEquals(Boolean.TRUE, cond(OperandKind.UNTYPED, new KeyOperand("plan"), Operator.EQUALS, "gold")
                .evaluate(user));
        assertEquals(Boolean.FALSE, cond(OperandKind.UNTYPED, new KeyOperand("plan"), Operator.EQUALS, "silver")
                .evaluate(user));
        // NOT_EQUALS "GOLD" is FALSE because "Gold" counts as equal when case is ignored.
        assertEquals(Boolean.FALSE, cond(OperandKind.UNTYPED, new ExpressionOperand("plan", state),
                Operator.NOT_EQUALS, "GOLD").evaluate(user));
    }

    private static Enrollment variant(long id, String experiment, Object value) throws Exception {
        // Builds a single-variable variant, with no context, for the given experiment name.
        return Enrollment.fromJson(new JSONObject().put("id", id).put("experimentName", experiment)
                .put("variables", new JSONArray().put(new JSONObject().put("name", "").put("value", value))), null);
    }

    @Test
    public void variantValueIsFoundPerExperiment() throws Exception {
        ExperimentVisitor visitor = new ExperimentVisitor(options(values()), "00ff", null);
        variant(1, "a", "first").accept(visitor);
        variant(2, "b", "second").accept(visitor);
        // The later variant of "b" does not hide the one of "a", because lookups go by experiment
        // name.
        assertEquals("second", visitor.findValue("b", "x"));
        assertEquals("first", visitor.findValue("a", "x"));
        // An experiment that was never visited gives null.
        assertNull(visitor.findValue("c", "x"));
    }

    @Test
    public void experimentWithoutBucketIsSkipped() throws Exception {
        // the blank digest name gives no bucket: the experiment's variants are not entered
        JSONObject json = new JSONObject().put("", new JSONArray().put(new JSONObject()
                .put("value", "salt").put("variants", new JSONArray().put(variant(3, "a", 1).toJson()))));
        ExperimentConfig experiment = ExperimentConfig.fromJson(json, state);
        // computeBucket finds no bucket, which is why the walk below enters no variant.
        assertNull(experiment.computeBucket("00ff", null));
        ExperimentVisitor visitor = new ExperimentVisitor(options(values()), "00ff", null);
        // NodeSearchVisitor wraps the collecting visitor while it walks the experiment.
        experiment.accept(new NodeSearchVisitor(visitor));
        assertNull(visitor.findValue("a", "x"));
    }

    /**
     * A minimal filter node holding one condition, with no children and no extra conditions. Its
     * accept never stops a walk.
     */
    private static class Node implements FilterNode, Resolvable {
        final List<Condition> conditions;

        Node(Condition condition) {
            conditions = Collections.singletonList(condition);
        }

        public boolean accept(Visitor visitor) {
            return false;
        }

        public List<FilterNode> getChildren() {
            return Collections.emptyList();
        }

        public List<Condition> getConditions() {
            return conditions;
        }

        public List<Condition> getExtraConditions() {
            return Collections.emptyList();
        }
    }

    @Test
    public void keysOfConditionsAreCollected() throws Exception {
        StringCollector collector = new StringCollector(options(values()));
        Condition local = cond(OperandKind.UNTYPED, new ConstantOperand("x"), Operator.EQUALS, "x");
        // A constant operand adds no key, and visit returns false, so the walk would go on.
        assertFalse(collector.visit(new Node(local)));
        assertTrue(collector.getCollected().isEmpty());
        // a remote key without a key format is refused: the walk stops
        Condition remote = cond(OperandKind.UNTYPED, new KeyOperand("k"), Operator.EQUALS, "x");
        assertTrue(collector.visit(new Node(remote)));
        assertTrue(collector.getCollected().isEmpty());
    }
}
