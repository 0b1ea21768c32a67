package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public interface TriggerNode {
   void collect(Set<TriggerNode> nodes);
   MatchSet getMatches();
   List<PathSegment> getChildren();
   void propagate(boolean parentMatched, Set<TriggerNode> nodes);
   JSONObject toJson();
}
