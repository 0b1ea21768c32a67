/*
 * Holds one experiment configuration parsed from JSON: ordered bucketing criteria, targeting
 * rules, an audience filter and a list of experiments. fromJson builds it and toJson writes it
 * out. The getters expose it as a FilterNode whose conditions come from the targeting rules, whose
 * extra conditions come from the audience filter and whose children are the experiments.
 * computeBucket feeds one digest per criterion into a combined digest and turns its last four
 * bytes into a bucket number. It returns null when there are no criteria or hashing fails with one
 * of the errors it catches.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentConfig implements Resolvable, FilterNode {
    private static final String logTag = ExperimentConfig.class.getSimpleName();

    private static final String[] strings = {
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
    };

    static {
        // the string table is stored XOR-encoded and decoded once at class load
        for (int n = 0; n < strings.length; n++) {
            strings[n] = decode(strings[n]);
        }
    }

    private final List<Criterion> criteria;
    private final RuleSet targeting;
    private final AudienceFilter audience;
    private final List<Experiment2> experiments;
    /**
     * Holds the same objects as experiments, typed as FilterNode so getChildren can return them
     * without casting, and read-only like the other lists.
     */
    private final List<FilterNode> children;

    private ExperimentConfig(List<Criterion> criteria, RuleSet targeting, AudienceFilter audience,
                            List<Experiment2> experiments) {
        this.criteria = Collections.unmodifiableList(criteria);
        this.targeting = targeting;
        this.audience = audience;
        this.experiments = Collections.unmodifiableList(experiments);
        this.children = Collections.unmodifiableList(new ArrayList<FilterNode>(experiments));
    }

    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 117;
                    break;
                default:
                    key = 120;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static ExperimentConfig fromJson(JSONObject json, SdkContext state) throws JSONException, ConfigException {
        List<Criterion> criteria = new ArrayList<>();
        // A missing array leaves criteria empty, and computeBucket then returns null.
        JSONArray variantsJson = json.optJSONArray(strings[8]);
        if (variantsJson != null) {
            for (int i = 0; i < variantsJson.length(); i++) {
                criteria.add(Criterion.fromJson(variantsJson.getJSONObject(i)));
            }
        }

        RuleSet targeting = RuleSet.fromJson(json, state);
        AudienceFilter audience = AudienceFilter.fromJson(json, state);
        List<Experiment2> experiments = new ArrayList<>();

        JSONArray experimentsJson = json.optJSONArray(strings[7]);
        if (experimentsJson != null) {
            for (int i = 0; i < experimentsJson.length(); i++) {
                experiments.add(Experiment2.fromJson(experimentsJson.getJSONObject(i), state));
            }
        }
        return new ExperimentConfig(criteria, targeting, audience, experiments);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();

        // Empty lists are left out of the output entirely rather than written as empty arrays.
        if (!criteria.isEmpty()) {
            JSONArray variantsJson = new JSONArray();
            for (Criterion c : criteria) {
                variantsJson.put(c.toJson());
            }
            result.put(strings[9], variantsJson);
        }

        // Targeting and audience add their own entries directly to result.
        targeting.toJson(result);
        audience.toJson(result);

        if (!experiments.isEmpty()) {
            JSONArray experimentsJson = new JSONArray();
            for (Experiment2 e : experiments) {
                experimentsJson.put(e.toJson());
            }
            result.put(strings[10], experimentsJson);
        }

        return result;
    }

    /**
     * When auxiliaryData is non-null it is hashed in place of userId, and userId is then not used
     * at all.
     */
    public Integer computeBucket(String userId, String auxiliaryData) {
        if (criteria.isEmpty()) {
            Logger.logDebugForced(logTag, strings[15]);
            return null;
        }
        try {
            // hashDigest collects one digest per criterion in list order, so reordering the
            // criteria changes every bucket.
            MessageDigest hashDigest = MessageDigest.getInstance(strings[12]);

            String criterionList = "";
            if (auxiliaryData != null) {
                criterionList = hashSegments(strings[20], auxiliaryData.getBytes(strings[16]), hashDigest);
            }
            else {
                // userId must be an even-length hex string; anything else makes hexToBytes throw
                // IllegalArgumentException, which is caught below and yields null.
                criterionList = hashSegments(userId, hexToBytes(userId), hashDigest);
            }

            byte[] hashBytes = hashDigest.digest();
            // Example: a hash ending in C1 02 03 04 gives 0xC1020304; the 0x3FFFFFFF mask clears
            // the top two bits, leaving 0x01020304 = 16909060. Buckets therefore always lie in 0
            // to 1073741823 and are never negative.
            int hashOffset = hashBytes.length - 4; // last 4 bytes of the hash, read big-endian
            int bucket = ((hashBytes[hashOffset + 3] & 0xff) << 0 | (hashBytes[hashOffset + 2] & 0xff) << 8
                    | (hashBytes[hashOffset + 1] & 0xff) << 16 | (hashBytes[hashOffset + 0] & 0xff) << 24) & 0x3FFFFFFF;
            Logger.logDebugForced(logTag, strings[11] + criterionList + strings[14] + String.valueOf(bucket));
            return bucket;
        }
        catch (NoSuchAlgorithmException e) {
            Logger.logErrorThrowable(logTag, strings[18], e);
        }
        catch (UnsupportedEncodingException e) {
            Logger.logErrorThrowable(logTag, strings[17], e);
        }
        catch (IllegalArgumentException e) {
            Logger.logDebugForced(logTag, strings[13] + e.getMessage());
        }
        catch (ConfigException e) {
            Logger.logDebugForced(logTag, strings[19] + e.getMessage());
        }
        // Every caught failure is logged and reported to the caller as a null bucket.
        return null;
    }

    /**
     * Returns a readable list of what was hashed, for logging; the real hashing happens as a side
     * effect on hashDigest.
     */
    private String hashSegments(String idText, byte[] idBytes, MessageDigest hashDigest)
            throws NoSuchAlgorithmException, UnsupportedEncodingException, ConfigException {
        String criterionList = "";
        MessageDigest criterionDigest = MessageDigest.getInstance(strings[2]);

        for (Criterion variant : criteria) {
            if (variant instanceof ValueCriterion) {
                ValueCriterion c = (ValueCriterion)variant;
                String v = c.getValue();
                criterionDigest.update(v.getBytes(strings[1]));
                // digest() also resets criterionDigest, so each criterion's digest covers only its
                // own bytes.
                hashDigest.update(criterionDigest.digest());
                criterionList = criterionList + v + strings[3];
            }
            else if (variant instanceof HashCriterion) {
                // Every HashCriterion hashes the same id bytes, so two of them contribute
                // identical digests.
                criterionDigest.update(idBytes);
                hashDigest.update(criterionDigest.digest());
                criterionList = criterionList + idText + strings[4];
            }
            else {
                // Any other criterion type aborts the whole computation, and computeBucket turns
                // this into null.
                throw new ConfigException(strings[0] + variant);
            }
        }
        return criterionList;
    }

    private static int hexDigit(char c) {
        // Returns 0 to 15 for a hex digit in either letter case, and -1 for a character that is
        // not a digit in radix 16.
        return Character.digit(c, 16);
    }

    private static byte[] hexToBytes(String s) {
        s = s.replace("", "");
        int len = s.length();
        // Odd lengths are rejected because each byte needs two characters.
        if (len % 2 != 0) {
            throw new IllegalArgumentException(strings[6] + s);
        }

        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int c1 = hexDigit(s.charAt(i));
            int c2 = hexDigit(s.charAt(i + 1));
            if (c1 == -1 || c2 == -1) {
                throw new IllegalArgumentException(strings[5] + s);
            }
            // Example: "0aff" gives 0*16+10 = 10 and 15*16+15 = 255, stored as bytes 0x0A and 0xFF
            // (-1 when read as signed).
            bytes[i / 2] = (byte)(c1 * 16 + c2);
        }
        return bytes;
    }

    @Override
    public List<Condition> getConditions() { return targeting.getCombined(); }

    @Override
    public List<Condition> getExtraConditions() { return audience.getConditions(); }

    @Override
    public boolean accept(Visitor v) { return v.visit(this); }

    @Override
    public List<FilterNode> getChildren() { return children; }
}
