/*
 * Interface for nodes that can add their descendants to a set, expose their match state and
 * ancestry, sync, and serialize to JSON.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public interface TriggerNode {
   void collectDescendants(Set<TriggerNode> nodes);
   MatchSet getState();
   List<ActionList> getAncestry();
   void sync(boolean force, Set<TriggerNode> alreadyBound);
   JSONObject toJson() throws JSONException;
}
