/*
 * Describes one step of a view path by kind, class name, optional owner name and optional id, and
 * converts single steps and whole paths to JSON. match scores a step of a change against a step of
 * a live view. Kind and class must match, and each of owner and id that is set on this step must
 * also match and adds one point, so more specific steps score higher.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One step of a view path: the kind of node, its class, the class it belongs to and its id.
 */
public class ActionList {
    private static final String KIND = "kind";
    private static final String CLASS = "class";
    private static final String OWNER = "owner";
    private static final String ID = "id";

    final String kind;
    final String className;
    final String ownerName;
    final Integer id;

    ActionList(String kind, String className, String ownerName, Integer id) {
        this.kind = kind;
        this.className = className;
        this.ownerName = ownerName;
        this.id = id;
    }

    static ActionList fromJson(JSONObject json) throws JSONException {
        // optString with a null default and the has check keep an absent owner or id null instead
        // of empty or zero, so match treats them as wildcards.
        return new ActionList(json.getString(KIND), json.getString(CLASS), json.optString(OWNER, null),
                json.has(ID) ? Integer.valueOf(json.getInt(ID)) : null);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KIND, kind);
        json.put(CLASS, className);
        json.put(OWNER, ownerName);
        json.put(ID, id);
        return json;
    }

    /**
     * Scores how well this step of a visual change fits the given step of a view: below 0 when it doesn't.
     */
    int match(ActionList segment, ViewContext context) {
        // Example: a step with owner "A" and id 7 scores 2 against a segment where both are equal.
        // A step with neither set scores 0 against any segment of the same kind and class. Any
        // mismatch gives -1.
        if (!kind.equals(segment.kind) || !className.equals(segment.className)) {
            return -1;
        }
        int score = 0;
        if (ownerName != null) {
            if (!ownerName.equals(segment.ownerName)) {
                return -1;
            }
            score++;
        }
        if (id != null) {
            if (!id.equals(segment.id)) {
                return -1;
            }
            score++;
        }
        return score;
    }

    static JSONArray serialize(List<ActionList> path) throws JSONException {
        JSONArray array = new JSONArray();
        for (ActionList segment : path) {
            array.put(segment.toJson());
        }
        return array;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ActionList)) {
            return false;
        }
        ActionList other = (ActionList) o;
        return kind.equals(other.kind) && className.equals(other.className)
                && ValueComparator2.equalsNullSafe(ownerName, other.ownerName) && ValueComparator2.equalsNullSafe(id, other.id);
    }

    @Override
    public int hashCode() {
        // Combines kind, class and id with the factor 31; equal steps, which also share the owner,
        // always hash alike.
        return (kind.hashCode() * 31 + className.hashCode()) * 31 + (id == null ? 0 : id.hashCode());
    }

    @Override
    public String toString() {
        return kind + ':' + className + (ownerName == null ? "" : "@" + ownerName) + (id == null ? "" : "#" + id);
    }
}
