package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigSnapshot {
    public static final String simpleName;
    private final Map<String, Variant> primaryVariants;
    private final Map<String, Variant> secondaryVariants;
    private final Set<String> tags;
    private final Map<String, Long> variantIds;
    private final String userId;
    private final Set<Long> activeIds;
    private final Set<Long> forcedIds;
    private final boolean upToDate;
    private final List<PathStep> experiments;
    private final ExperimentRoot root;

    private static final String[] lookupKeys;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        lookupKeys = decoded;
        simpleName = ConfigSnapshot.class.getSimpleName();
    }

    // The lookup keys are stored XOR-masked with a repeating five-character key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 72;
                    break;
                case 1:
                    mask = 79;
                    break;
                case 2:
                    mask = 42;
                    break;
                case 3:
                    mask = 40;
                    break;
                default:
                    mask = 46;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public ConfigSnapshot(
        ExperimentRoot root,
        Map<String, Variant> primaryVariants,
        Map<String, Variant> secondaryVariants,
        Map<String, Long> variantIds,
        Set<Long> activeIds,
        Set<Long> forcedIds,
        Set<String> tags,
        List<PathStep> experiments,
        String userId,
        boolean upToDate)
    {
        this.root = root;
        this.primaryVariants = Collections.unmodifiableMap(new HashMap<String, Variant>(primaryVariants));
        this.secondaryVariants = Collections.unmodifiableMap(new HashMap<String, Variant>(secondaryVariants));
        this.variantIds = Collections.unmodifiableMap(new HashMap<String, Long>(variantIds));
        this.activeIds = Collections.unmodifiableSet(new HashSet<Long>(activeIds));
        this.forcedIds  = Collections.unmodifiableSet(new HashSet<Long>(forcedIds));
        this.tags = Collections.unmodifiableSet(new HashSet<String>(tags));
        this.experiments=Collections.unmodifiableList(new ArrayList<PathStep>(experiments));
        this.userId = userId;
        this.upToDate = upToDate;

        EventLogger.logList(lookupKeys[21], this.experiments);

        if (null == root
            || null == primaryVariants
            || null == secondaryVariants
            || null == variantIds
            || null == activeIds
            || null == tags) {
            throw new NullPointerException();
        }
    }

    /**
     * @return The path steps of this config snapshot.
     */
    public List<PathStep> getExperiments(){
        EventLogger.logStack(lookupKeys[20]);
        return experiments;
    }

    /**
     * The experiment root for this snapshot.
     * @return experiment root for this snapshot
     */
    public ExperimentRoot getRoot() {
        return root;
    }

    /**
     * @return primary variant mapping
     */
    public Map<String, Variant> getPrimaryVariants() {
        return primaryVariants;
    }

    /**
     * @return secondary variant mapping
     */
    public Map<String, Variant> getSecondaryVariants() {
        return secondaryVariants;
    }

    /**
     * @return tags associated with this snapshot.
     */
    public Set<String> getTags() {
        return tags;
    }

    /**
     * @return Map of variable names to the ids of their variants.
     */
    public Map<String, Long> getVariantIds() {
        return variantIds;
    }

    /**
     * @return user ID string of this snapshot. May be null.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @return Ids active in this snapshot
     */
    public Set<Long> getActiveIds() {
        return activeIds;
    }

    /**
     * @return Forced ids in this snapshot
     */
    public Set<Long> getForcedIds() {
        return forcedIds;
    }

    /**
     * Compares the provided ConfigSnapshots and calls the provided callbacks for the ways that
     * user participation in experiments has changed between the elder and current configs.
     * Unenrollments from the elder snapshot are reported first, enrollments of the current
     * snapshot after them.
     * @param elder A ConfigSnapshot describing the old experiment data. May be null.
     * @param current A ConfigSnapshot describing the current experiment data. May be null.
     * @param callbacks Object to run callbacks on. Nothing happens if it is null.
     */
     public static void applyChanges(
       ConfigSnapshot elder,
       ConfigSnapshot current,
       EnrollmentListener callbacks) {

        if (null == callbacks) { return; }

        Set<Long> elderActiveIds = new HashSet<Long>();
        if (null != elder) {
            elderActiveIds.addAll(elder.getActiveIds());
        }

        Set<Long> currentActiveIds = new HashSet<Long>();

        Set<String> trackedEnrollments = new HashSet<String>();

        if (null != current) {
            currentActiveIds.addAll(current.getActiveIds());

            ApptimizeConfig root = current.getDataRoot();

            if (null != root) {
                for(Enrollment listener : root.getEnrollments()) {
                    trackedEnrollments.add(listener.getExperimentId());
                }
            }
        }

        List<Enrollment> elderActive =
            (null != elder)
            ? elder.getExperimentsById(elderActiveIds)
            : new ArrayList<Enrollment>();

        Set<String> winnerKeysMatch =
            (null != current)
            ? current.findMatchingKeys()
            : new HashSet<String>();

        List<Enrollment> currentActive =
            (null != current)
            ? current.getExperimentsById(currentActiveIds)
            : new ArrayList<Enrollment>();

        // Dropped experiments
        Set<Long> droppedIds = new HashSet<Long>(elderActiveIds);
        droppedIds.removeAll(currentActiveIds);

        // Experiments of the current snapshot
        Set<String> ongoingIds = new HashSet<String>();
        for(Enrollment v : currentActive) {
            ongoingIds.add(v.getExperimentId());
        }

        // Experiments whose variant changed
        final Set<String> changedIds = new HashSet<String>();

        final Set<String> elderIds = new HashSet<String>();

        for(Enrollment v : elderActive) {
        // Old experiments: first pass
            elderIds.add(v.getExperimentId());

            if (winnerKeysMatch.contains(v.getExperimentName())) {
                // Experiments that are now a winner
                callbacks.onUnenrolled(v, Apptimize.UnenrollmentReason.EXPERIMENT_WINNER_SELECTED);

            } else if (!trackedEnrollments.contains(v.getExperimentId())) {
                // Experiments no longer listed in the current data
                callbacks.onUnenrolled(v, Apptimize.UnenrollmentReason.EXPERIMENT_STOPPED);

            } else if (ongoingIds.contains(v.getExperimentId())) {
                // Still enrolled; only a different variant counts as a change
                if (!currentActiveIds.contains(v.getId())) {
                    callbacks.onUnenrolled(v, Apptimize.UnenrollmentReason.VARIANT_CHANGED);

                    // Store so the new variant is reported in the second pass
                    changedIds.add(v.getExperimentId());
                }

            } else {
                callbacks.onUnenrolled(v, Apptimize.UnenrollmentReason.OTHER);
            }
        }

        final Set<String> ongoingKeys = new HashSet<String>();

        for(Enrollment v : elderActive) {
            ongoingKeys.add(v.getExperimentId());
        }

        for(Enrollment v : currentActive) {
        // New experiments: second pass
            if (ongoingKeys.contains(v.getExperimentId())
                // Changed experiments are reported again here
                && !changedIds.contains(v.getExperimentId())) {

                // This is an ongoing experiment, already known
                continue;
            }

            callbacks.onEnrolled(v);
        }
    }

    /**
     * @return The data of the contained ExperimentRoot if it is an ApptimizeConfig, else null.
     */
    public ApptimizeConfig getDataRoot() {
        ExperimentRoot r = getRoot();
        if (null == r) {
            return null;
        }
        JsonAction e = r.getConfig();
        if (!(e instanceof ApptimizeConfig)) {
            return null;
        }
        return (ApptimizeConfig) e;
    }

    /**
     * Return the Enrollments associated with the specified ids.
     * @param ids ids to look up; may be null
     * @return the enrollments found, empty if there are none
     */
    public List<Enrollment> getExperimentsById(final Set<Long> ids) {
        ArrayList<Enrollment> returnList = new ArrayList<Enrollment>();

        if (null == ids) {
            return returnList;
        }

        ApptimizeConfig root = getDataRoot();
        if (null == root) {
            return returnList;
        }

        for (Long i : ids) {
            Enrollment ex = root.getVariant(i);
            if (null != ex) {
                returnList.add(ex);
            }
        }

        return returnList;
    }

    /**
     * Find the names of feature flags that have at least one variant among the secondary
     * variants of this snapshot.
     *
     * @return Names of all matching feature flags.
     */
    public Set<String> findMatchingKeys() {
        Set<String> result = new HashSet<String>();

        ApptimizeConfig data = getDataRoot();
        if (null == data) {
            return result;
        }

        // Find matching variants
        Collection<Variant> valuesSet = getSecondaryVariants().values();

        // Loop through all winner keys (feature flags)
        for(ExperimentBucket f : data.getFeatureFlags()) {
            if (f.getVariants() == null) {
                continue;
            }

            // Iterate through the variants and see if we have any
            for(Constants v : f.getVariants()) {
                if (valuesSet.contains(v)) {
                    result.add(f.getName());
                    break;
                }
            }
        }

        return result;
    }

    /**
     * @return Whether the config was up to date.
     */
    public boolean isUpToDate() {
        return upToDate;
    }

    /**
     * @return JSON text of the snapshot, or null if it is null or cannot be written.
     */
    public static synchronized String toJsonString(ConfigSnapshot snapshot) {
        if (null == snapshot) {
            return null;
        }

        try {
            return snapshot.toJson().toString();

        } catch (JSONException e) {
            return null;

        }
    }

    /**
     * @return The snapshot read from the JSON text, or null if it cannot be read.
     */
    public static synchronized ConfigSnapshot parse(String json, SdkContext state) {
        try {
            return fromJson(new JSONObject(json), state);

        } catch (JSONException e) {

        } catch (ConfigException e) {

        }

        return null;
    }

    public synchronized JSONObject toJson() throws JSONException {
        final JSONObject result = new JSONObject();

        result.put(lookupKeys[16], root.toJson());

        result.put(lookupKeys[11], primaryVariantsToJson());

        result.put(lookupKeys[15], secondaryVariantsToJson());

        result.put(lookupKeys[18], experimentsToJson());

        result.put(lookupKeys[19], activeIdsToJson());

        result.put(lookupKeys[13], forcedIdsToJson());

        result.put(lookupKeys[12], tagsToJson());

        result.put(lookupKeys[17], userId);

        result.put(lookupKeys[14], upToDate);

        result.put(lookupKeys[10], variantIdsToJson());

        return result;
    }

    private synchronized JSONObject primaryVariantsToJson() throws JSONException {
        if (null == primaryVariants) {
            return null;
        }

        final JSONObject result = new JSONObject();

        for(Map.Entry<String, Variant> entry : primaryVariants.entrySet()) {
            result.put(entry.getKey(), entry.getValue().toJson());
        }

        return result;
    }

    private synchronized JSONObject secondaryVariantsToJson() throws JSONException {
        if (null == secondaryVariants) {
            return null;
        }

        final JSONObject result = new JSONObject();

        for(Map.Entry<String, Variant> entry : secondaryVariants.entrySet()) {
            result.put(entry.getKey(), entry.getValue().toJson());
        }

        return result;
    }

    private synchronized JSONArray experimentsToJson() throws JSONException {
        if (null == experiments) {
            return null;
        }

        final JSONArray result = new JSONArray();

        for(PathStep step : experiments) {
            result.put(step.toJson());
        }

        return result;
    }

    private synchronized JSONArray activeIdsToJson() {
        if (null == activeIds) {
            return null;
        }

        final JSONArray result = new JSONArray();

        for(Long id : activeIds) {
            result.put(id);
        }

        return result;
    }

    private synchronized JSONArray forcedIdsToJson() {
        if (null == forcedIds) {
            return null;
        }

        final JSONArray result = new JSONArray();

        for(Long id : forcedIds) {
            result.put(id);
        }

        return result;
    }

    private synchronized JSONArray tagsToJson() {
        if (null == tags) {
            return null;
        }

        final JSONArray result = new JSONArray();

        for(String tag : tags) {
            result.put(tag);
        }

        return result;
    }

    private synchronized JSONObject variantIdsToJson() throws JSONException {

        if (null == variantIds) {
            return null;
        }

        final JSONObject result = new JSONObject();

        for(Map.Entry<String, Long> entry : variantIds.entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }

        return result;
    }

    public static ConfigSnapshot fromJson(JSONObject j, SdkContext state) throws JSONException, ConfigException {
        if (null == j) {
            return null;
        }

        Map<String, Variant> primaryVariants = null;
        Map<String, Variant> secondaryVariants = null;
        List<PathStep> experiments = null;
        Set<Long> activeIds = null;
        Set<Long> forcedIds = null;
        Set<String> tags = null;
        String userId = null;
        boolean upToDate = false;
        Map<String, Long> variantIds = null;
        ExperimentRoot root = null;

        int version = 0;

        root = parseRoot(j.optJSONObject(lookupKeys[2]), state);

        primaryVariants = parseVariants(j.optJSONObject(lookupKeys[5]), state);
        secondaryVariants = parseVariants(j.optJSONObject(lookupKeys[7]), state);
        experiments = parseExperiments(j.optJSONArray(lookupKeys[9]), state);
        activeIds = parseActiveIds(j.optJSONArray(lookupKeys[1]));
        forcedIds = parseActiveIds(j.optJSONArray(lookupKeys[3]));
        tags = parseTags(j.optJSONArray(lookupKeys[4]));
        userId = j.optString(lookupKeys[8], null);
        upToDate = j.optBoolean(lookupKeys[6], false);
        variantIds = parseVariantIds(j.optJSONObject(lookupKeys[0]));

        return new ConfigSnapshot(
            root,
            primaryVariants,
            secondaryVariants,
            variantIds,
            activeIds,
            forcedIds,
            tags,
            experiments,
            userId,
            upToDate);
    }

    private static ExperimentRoot parseRoot(JSONObject j, SdkContext state) throws JSONException, ConfigException {
        return ExperimentRoot.fromJson(j, state);
    }

    private static Map<String, Variant> parseVariants(JSONObject j, SdkContext state) throws JSONException, ConfigException {
        Map<String, Variant> result = new HashMap<String, Variant>();

        if (null != j) {
            final Iterator<String> keys = j.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                result.put(key, (Variant) Constants.fromJson(j.getJSONObject(key), state));
            }
        }

        return result;
    }

    private static List<PathStep> parseExperiments(JSONArray j, SdkContext state) throws JSONException {
        List<PathStep> result = new ArrayList<PathStep>();

        if (null != j) {
            for(int i = 0; i < j.length(); i++) {
                result.add(PathStep.fromJson(j.getJSONObject(i)));
            }
        }

        return result;
    }

    private static Set<Long> parseActiveIds(JSONArray j) throws JSONException {
        Set<Long> result = new HashSet<Long>();

        if (null != j) {
            for(int i = 0; i < j.length(); i++) {
                result.add(j.getLong(i));
            }
        }

        return result;
    }

    private static Set<String> parseTags(JSONArray j) throws JSONException {
        Set<String> result = new HashSet<String>();

        if (null != j) {
            for(int i = 0; i < j.length(); i++) {
                result.add(j.getString(i));
            }
        }

        return result;
    }

    private static Map<String, Long> parseVariantIds(JSONObject j) {
        Map<String, Long> result = new HashMap<String, Long>();

        if (null != j) {
            final Iterator<String> keys = j.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                result.put(key, j.optLong(key));
            }
        }

        return result;
    }
}
