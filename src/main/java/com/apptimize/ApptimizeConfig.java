/*
 * Parses a JSON configuration object into an immutable snapshot, writes it back to JSON, and
 * serves as the root node of a filter tree. fromJson accepts only version 4 and requires a
 * non-empty name, a revision and at least one non-empty tag. Experiments, feature flags, bindings,
 * custom settings and hidden keys are optional arrays that become empty lists when absent. The
 * indexed data (variants by id, enrollments, observers, actions and the store) is built lazily.
 * The first getter that needs it runs a visitor walk over this config and its children and then
 * builds the store.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance is either fully parsed through fromJson or created empty by the public
 * constructor, whose list getters then return null.
 */
public class ApptimizeConfig extends JsonAction implements Resolvable, FilterNode {

    private final int version;
    private final String name;
    private final int revision;
    private final List<String> hiddenKeys;
    private final List<String> tags;
    private final RuleSet conditions;
    private final AudienceFilter audience;
    private final List<ExperimentConfig> experiments;
    private final List<ExperimentBucket> featureFlags;
    private final List<Binding> bindings;
    private final List<CustomSetting> customSettings;

    /**
     * Read and set only inside the synchronized ensureLoaded, so the index walk runs at most once
     * per instance.
     */
    private boolean initialized = false;
    /**
     * These four collections are package-visible and mutable, and getters hand them out directly
     * rather than copying. Callers reach them only through getters that first run ensureLoaded.
     */
    final Map<Long, Enrollment> variantsById = new HashMap<Long, Enrollment>();
    List<Enrollment> enrollments = new ArrayList<Enrollment>();
    List<ConfigObserver> observers = new ArrayList<ConfigObserver>();
    List<PathStep> actions = new ArrayList<PathStep>();
    /**
     * Stays null until ensureLoaded has built it.
     */
    private ConfigIndex store;

    /**
     * Version and revision are -1 and every reference field is null, so getKeys, getBindings and
     * similar getters return null on this instance.
     */
    public ApptimizeConfig(){
        super();
        this.version = -1;
        this.name = null;
        this.revision = -1;
        this.hiddenKeys = null;
        this.tags = null;
        this.conditions = null;
        this.audience = null;
        this.experiments = null;
        this.featureFlags = null;
        this.bindings = null;
        this.customSettings = null;
    }

    /**
     * Copying each list and wrapping the copy keeps the parser's lists from reaching the snapshot.
     * Every list argument must be non-null, which fromJson guarantees by always passing its own
     * lists.
     */
    private ApptimizeConfig(int version, String name, int revision, List<String> hiddenKeys, List<String> tags, RuleSet conditions,
                            AudienceFilter audience, List<ExperimentConfig> experiments, List<ExperimentBucket> featureFlags, List<Binding> bindings, List<CustomSetting> customFunctions) {
        this.version = version;
        this.name = name;
        this.revision = revision;
        this.hiddenKeys = Collections.unmodifiableList(new ArrayList<String>(hiddenKeys));
        this.tags = Collections.unmodifiableList(new ArrayList<String>(tags));
        this.conditions = conditions;
        this.audience = audience;
        this.experiments = Collections.unmodifiableList(new ArrayList<ExperimentConfig>(experiments));
        this.featureFlags = Collections.unmodifiableList(new ArrayList<ExperimentBucket>(featureFlags));
        this.bindings = Collections.unmodifiableList(new ArrayList<Binding>(bindings));
        this.customSettings = Collections.unmodifiableList(new ArrayList<CustomSetting>(customFunctions));
    }

    /**
     * Any missing required key, wrong type or failed validation ends the parse with an exception,
     * and no partly built config is returned.
     */
    public static ApptimizeConfig fromJson(JSONObject o, SdkContext state) {
        try {
            // getInt throws if the key is absent or not numeric, so a missing version fails before
            // the equality check.
            int version = o.getInt(strings[6]);
            // Only exactly 4 is accepted. A value of 3 or 5 is rejected with a ConfigException.
            if (version != 4) {
                throw new ConfigException(strings[11]);
            }

            String name = o.getString(strings[4]);
            // getString already throws on a missing key, so in practice this rejects an empty
            // name.
            if (name == null || "".equals(name)) {
                throw new ConfigException(strings[3]);
            }

            int revision = o.getInt(strings[2]);

            List<String> hiddenKeys = new ArrayList<String>();
            // Hidden keys are optional. A missing array leaves the list empty instead of failing.
            JSONArray hiddenKeysA = o.optJSONArray(strings[12]);
            if (hiddenKeysA != null) {
                int i = 0;
                while (i != hiddenKeysA.length()) {
                    hiddenKeys.add(hiddenKeysA.getString(i));
                    i++;
                }
            }

            List<String> tags = new ArrayList<String>();
            // Unlike hidden keys, the tag array is required, and getJSONArray throws when it is
            // absent.
            JSONArray tagsA = o.getJSONArray(strings[10]);
            int i = 0;
            while (i != tagsA.length()) {
                String tag = tagsA.getString(i);
                // Each tag is checked as it is read. For ["a", ""], "a" is added and the second
                // element throws, so no config is produced.
                if (tag == null || "".equals(tag)) {
                    throw new ConfigException(strings[9]);
                }
                tags.add(tag);
                i++;
            }

            // An array that is present but empty passes the loop and is rejected here, which
            // guarantees getKeys returns at least one tag.
            if (tags.size() == 0) {
                throw new ConfigException(strings[7]);
            }

            // Both are read from the same top-level object o rather than from nested objects,
            // which mirrors toJson writing them back into o.
            RuleSet conditions = RuleSet.fromJson(o, state);
            AudienceFilter audience = AudienceFilter.fromJson(o, state);

            List<ExperimentConfig> experiments = new ArrayList<ExperimentConfig>();
            JSONArray exps = o.optJSONArray(strings[8]);
            if (exps != null) {
                i = 0;
                while (i != exps.length()) {
                    // getJSONObject throws if an element is not an object. A single bad entry
                    // therefore fails the whole config.
                    experiments.add(ExperimentConfig.fromJson(exps.getJSONObject(i), state));
                    i++;
                }
            }

            List<ExperimentBucket> featureFlags = new ArrayList<ExperimentBucket>();
            JSONArray featureFlagArr = o.optJSONArray(strings[5]);
            if (featureFlagArr != null) {
                i = 0;
                while (i != featureFlagArr.length()) {
                    featureFlags.add(ExperimentBucket.fromJson(featureFlagArr.getJSONObject(i), state));
                    i++;
                }
            }

            List<Binding> bindings = new ArrayList<Binding>();
            JSONArray bindingsA = o.optJSONArray(strings[0]);
            if (bindingsA != null) {
                i = 0;
                while (i != bindingsA.length()) {
                    bindings.add(Binding.fromJson(bindingsA.getJSONObject(i), state));
                    i++;
                }
            }

            List<CustomSetting> customFunctions = new ArrayList<CustomSetting>();
            JSONArray customFunctionArr = o.optJSONArray(strings[1]);
            if (customFunctionArr != null) {
                // Same optional-array pattern as above, written as a for loop. It reuses i, which
                // the tag loop left at the tag count.
                for (i=0; i<customFunctionArr.length(); i++) {
                    customFunctions.add(CustomSetting.fromJson(customFunctionArr.getJSONObject(i), state));
                }
            }

            return new ApptimizeConfig(version, name, revision, hiddenKeys, tags, conditions, audience,
                    experiments, featureFlags, bindings, customFunctions);
        } catch (Throwable t) {
            // rethrow never returns normally. Writing throw lets the method end without a return
            // value.
            throw rethrow(t);
        }
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put(strings[21], version);
            o.put(strings[15], name);
            o.put(strings[18], revision);
            // Optional arrays are written only when non-empty, so an absent key and an empty array
            // both come back from fromJson as an empty list.
            if (!hiddenKeys.isEmpty()) {

                JSONArray hiddenKeysA = new JSONArray();
                for (String n : hiddenKeys) {
                    hiddenKeysA.put(n);
                }
                o.put(strings[13], hiddenKeysA);
            }
            // Tags are always written because fromJson requires the array and at least one entry.
            JSONArray ea = new JSONArray();
            for (String n : tags) {
                ea.put(n);
            }
            o.put(strings[17], ea);

            // The rule set and audience add their own fields directly to o instead of to a nested
            // object.
            conditions.toJson(o);
            audience.toJson(o);
            if (!experiments.isEmpty()) {

                JSONArray exps = new JSONArray();
                for (ExperimentConfig svs : experiments) {
                    exps.put(svs.toJson());
                }
                o.put(strings[20], exps);
            }

            if (!featureFlags.isEmpty()) {
                JSONArray exps = new JSONArray();
                for (ExperimentBucket svs : featureFlags) {
                    exps.put(svs.toJson());
                }
                o.put(strings[19], exps);
            }

            if (!bindings.isEmpty()) {
                JSONArray just = new JSONArray();
                for (Binding b : bindings) {
                    just.put(b.toJson());
                }
                o.put(strings[16], just);
            }

            if (!customSettings.isEmpty()) {
                JSONArray just = new JSONArray();
                for (CustomSetting cf : customSettings) {
                    just.put(cf.toJson());
                }
                o.put(strings[14], just);
            }

            return o;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public int getRevision() {
        return revision;
    }

    @Override
    public List<String> getKeys() {
        return tags;
    }

    @Override
    public List<Condition> getConditions() {
        // Delegates to the rule set's combined list. That list's contents depend on RuleSet.
        return conditions.getCombined();
    }

    @Override
    public List<Condition> getExtraConditions() {
        return audience.getConditions();
    }

    public List<CustomSetting> getCustomSettings() {
        return customSettings;
    }

    public List<ExperimentBucket> getFeatureFlags() {
        return featureFlags;
    }

    /**
     * initialized is set before the walk and Java monitors are re-entrant, so a nested call on the
     * same thread during the walk returns at once instead of starting a second walk. If the walk
     * throws, the flag stays true and store remains null.
     */
    private synchronized void ensureLoaded() {
        if (!initialized) {
            initialized = true;
            final StoreBuilder db = StoreBuilder.create();
            // The indexer receives this config and the builder, and the search visitor drives it
            // over this node and its children before build is called.
            accept(new NodeSearchVisitor(new ConfigIndexer(this, db)));
            store = db.build();
        }
    }

    /**
     * Returns null for an id that has no entry in the map.
     */
    public Enrollment getVariant(long id) {
        ensureLoaded();
        return variantsById.get(id);
    }

    @Override
    public List<PathStep> getActions() {
        ensureLoaded();
        return actions;
    }

    public List<Binding> getBindings() {
        return bindings;
    }

    public List<Enrollment> getEnrollments() {
        ensureLoaded();
        return enrollments;
    }

    public List<ConfigObserver> getObservers() {
        ensureLoaded();
        return observers;
    }

    public ConfigIndex getStore() {
        ensureLoaded();
        return store;
    }

    @Override
    public boolean accept(Visitor visitor) {
        // Double dispatch: the visitor decides what to do with this node and the result is
        // returned unchanged.
        return visitor.visit(this);
    }

    @Override
    public List<FilterNode> getChildren() {
        List<FilterNode> combinedList = new ArrayList<FilterNode>();
        combinedList.addAll(this.experiments);
        combinedList.addAll(this.featureFlags);
        combinedList.addAll(this.bindings);
        combinedList.addAll(this.customSettings);
        return Collections.unmodifiableList(combinedList);
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Key names and messages indexed by fromJson and toJson. The static initializer below fills it
     * once when the class loads.
     */
    private static final String[] strings;
    static {
        String[] strs = new String[22];
        int stri = 0;
        String s = "";
        int i = -1;
        // Each outer pass converts s to characters, transforms them and stores the result. The
        // first pass (i is -1) takes the default branch and fills slot 0, each case k fills slot
        // k+1, and case 20 fills slot 21 and publishes the array, so all 22 slots are written in
        // order.
        decode:
        while (true) {
            int current = i;
            char[] chars = s.toCharArray();
            int len = chars.length;
            int pos = 0;
            int pass;
            if (len == 1) {
                pass = 0;
            } else {
                pass = 1;
            }
            while (true) {
                if (pass == 0) {
                    char[] buf = chars;
                    int at = pos;
                    while (true) {
                        char ch = buf[at];
                        int key;
                        // The value XORed into each character depends on that character's position
                        // modulo 5.
                        switch (pos % 5) {
                            case 0:
                                key = 111;
                                break;
                            case 1:
                                key = 29;
                                break;
                            case 2:
                                key = 96;
                                break;
                            case 3:
                                key = 10;
                                break;
                            default:
                                key = 18;
                                break;
                        }
                        buf[at] = (char) (ch ^ key);
                        pos++;
                        if (len != 0) {
                            break;
                        }
                        buf = chars;
                        at = len;
                    }
                    pass = 1;
                    continue;
                }
                // Once every character has been processed, the text is interned and stored at
                // stri, and the switch picks the next slot and pass.
                if (len <= pos) {
                    String str2 = new String(chars).intern();
                    switch (current) {
                        case 0:
                            strs[stri] = str2;
                            stri = 2;
                            s = "";
                            i = 1;
                            continue decode;
                        case 1:
                            strs[stri] = str2;
                            stri = 3;
                            s = "";
                            i = 2;
                            continue decode;
                        case 2:
                            strs[stri] = str2;
                            stri = 4;
                            s = "";
                            i = 3;
                            continue decode;
                        case 3:
                            strs[stri] = str2;
                            stri = 5;
                            s = "";
                            i = 4;
                            continue decode;
                        case 4:
                            strs[stri] = str2;
                            stri = 6;
                            s = "";
                            i = 5;
                            continue decode;
                        case 5:
                            strs[stri] = str2;
                            stri = 7;
                            s = "";
                            i = 6;
                            continue decode;
                        case 6:
                            strs[stri] = str2;
                            stri = 8;
                            s = "";
                            i = 7;
                            continue decode;
                        case 7:
                            strs[stri] = str2;
                            stri = 9;
                            s = "";
                            i = 8;
                            continue decode;
                        case 8:
                            strs[stri] = str2;
                            stri = 10;
                            s = "";
                            i = 9;
                            continue decode;
                        case 9:
                            strs[stri] = str2;
                            stri = 11;
                            s = "";
                            i = 10;
                            continue decode;
                        case 10:
                            strs[stri] = str2;
                            stri = 12;
                            s = "";
                            i = 11;
                            continue decode;
                        case 11:
                            strs[stri] = str2;
                            stri = 13;
                            s = "";
                            i = 12;
                            continue decode;
                        case 12:
                            strs[stri] = str2;
                            stri = 14;
                            s = "";
                            i = 13;
                            continue decode;
                        case 13:
                            strs[stri] = str2;
                            stri = 15;
                            s = "";
                            i = 14;
                            continue decode;
                        case 14:
                            strs[stri] = str2;
                            stri = 16;
                            s = "";
                            i = 15;
                            continue decode;
                        case 15:
                            strs[stri] = str2;
                            stri = 17;
                            s = "";
                            i = 16;
                            continue decode;
                        case 16:
                            strs[stri] = str2;
                            stri = 18;
                            s = "";
                            i = 17;
                            continue decode;
                        case 17:
                            strs[stri] = str2;
                            stri = 19;
                            s = "";
                            i = 18;
                            continue decode;
                        case 18:
                            strs[stri] = str2;
                            stri = 20;
                            s = "";
                            i = 19;
                            continue decode;
                        case 19:
                            strs[stri] = str2;
                            stri = 21;
                            s = "";
                            i = 20;
                            continue decode;
                        case 20:
                            strs[stri] = str2;
                            strings = strs;
                            break decode;
                        default:
                            strs[stri] = str2;
                            stri = 1;
                            s = "";
                            i = 0;
                            continue decode;
                    }
                }
                pass = 0;
            }
        }
    }
}
