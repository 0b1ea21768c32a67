/*
 * Holds a list of rule nodes that form a tree keyed by action-list segments; it serves both as a
 * rule store and as the result of matching. update inserts each step's segment path under a new
 * version number, then keeps only the nodes whose applyGeneration accepts that version. match
 * expands every node into its splitter's child nodes, and matchAgainst scores each child against a
 * segment, keeps non-negative scores added to the parent's score, and sorts them with
 * SpecificityComparator. The static flag is shared by all instances; when it is true, each loop
 * stops after its first element.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MatchSet {

    /**
     * Inverted by update whenever UpdateRequest.level is non-zero.
     */
    public static boolean flag;
     private List<RuleNode> entries;
     /**
      * Accumulated score per node. It is null for sets from empty() and the one-argument
      * constructor, and filled for sets produced by matchAgainst or expandChildren.
      */
     private Map<RuleNode, Integer> counts;
     /**
      * Counts update calls; each call's value is the generation stamped on the paths it inserts
      * and then used for pruning.
      */
     private int version;

    private MatchSet(List<RuleNode> entries, Map<RuleNode, Integer> counts) {
        this.entries = entries;
        this.counts = counts;
        this.version = 0;
    }

    private MatchSet(List<RuleNode> entries) {
        this(entries, null);
    }

    public static MatchSet empty() {
        return new MatchSet(new ArrayList());
    }

    public boolean isEmpty() {
        return this.entries.isEmpty();
    }

    public int getVersion() {
        return this.version;
    }

    public Integer getFirstValue() {
        // Generation of the first entry, or null for an empty set; after matchAgainst, this is the
        // entry the comparator sorts first.
        return this.isEmpty() ? null : this.entries.get(0).generation;
    }

    /**
     * Concatenates each node's items in entry order, so after matching, the actions of
     * higher-ranked nodes come first.
     */
    public List<Action> getItems() {
        boolean stop = flag;
        ArrayList items = new ArrayList();
        Iterator iterator = this.entries.iterator();

        while(iterator.hasNext()) {
            RuleNode node = (RuleNode)iterator.next();
            items.addAll(node.items);
            if(stop) {
                break;
            }
        }

        return items;
    }

    /**
     * Keeps the items that are instances of type, including subclasses, in their original order.
     */
    private <T extends Action> List<T> filterByType(Class<T> type) {
        boolean stop = flag;
        ArrayList filtered = new ArrayList();
        Iterator iterator = this.getItems().iterator();

        while(iterator.hasNext()) {
            Action condition = (Action)iterator.next();
            if(type.isInstance(condition)) {
                filtered.add(type.cast(condition));
            }

            if(stop) {
                break;
            }
        }

        return filtered;
    }

    public List<ClickCondition> getCommands() {
        return this.filterByType(ClickCondition.class);
    }

    public List<RouteCondition> getRoutes() {
        return this.filterByType(RouteCondition.class);
    }

    /**
     * Walks segments from index. If an entry's source equals segments[index], the path continues
     * in that node's collect at index + 1; otherwise a new node is created from this segment, the
     * remaining segments, the conditions and the generation. Example: for [A, B, C] with an
     * existing A entry, A's collect receives index 1; with no A entry, a new node is built from A
     * and [B, C]. index must be a valid position in segments.
     */
    final void insertPath(List<ActionList> segments, List<Action> conditions, int index, int generation) {
        boolean stop = flag;
        ActionList segment = segments.get(index);
        Iterator iterator = this.entries.iterator();

        while(iterator.hasNext()) {
            RuleNode node = (RuleNode)iterator.next();
            if(node.source.equals(segment)) {
                node.collect(segments, conditions, index + 1, generation);
                // Only the first equal entry takes the path, so no duplicate top-level node is
                // added.
                return;
            }

            if(stop) {
                break;
            }
        }

        List rest = segments.subList(index + 1, segments.size());
        this.entries.add(RuleNode.create(rest, conditions, segment, generation));
    }

    private void insertPathFrom(List<ActionList> segments, List<Action> conditions, int generation) {
        this.insertPath(segments, conditions, 0, generation);
    }

    /**
     * Keeps only the nodes whose applyGeneration accepts generation and drops the rest; returns
     * whether any node was kept.
     */
    private boolean retainMatching(int generation) {
        boolean stop = flag;
        ArrayList kept = new ArrayList();
        boolean matched = false;

        boolean hasNext;
        boolean applied;
        Iterator iterator = this.entries.iterator();
        RuleNode node;
        do {
            hasNext = iterator.hasNext();
            if(!hasNext) {
                break;
            }

            node = (RuleNode)iterator.next();
            applied = node.applyGeneration(generation);
            if(applied) {
                kept.add(node);
                matched = true;
            }
        } while(!stop);

        // Swaps in a new list instead of removing in place, so the iteration above is not
        // disturbed.
        this.entries = kept;
        return matched;
    }

    public void update(List<PathStep> steps) {
        boolean stop = flag;
        // Incremented before insertion so that every path added by this call carries the new
        // version, which retainMatching then uses as the generation to keep.
        ++this.version;
        Iterator iterator = steps.iterator();

        boolean hasNext;
        PathStep step;
        do {
            hasNext = iterator.hasNext();
            if(!hasNext) {
                break;
            }

            step = (PathStep)iterator.next();
            this.insertPathFrom(step.segments, step.actions, this.version);
        } while(!stop);

        // Runs only after all steps are inserted; its result is ignored here.
        this.retainMatching(this.version);
        // Because flag is static, inverting it changes how loops run in every MatchSet from then
        // on.
        if(UpdateRequest.level != 0) {
            flag = !stop;
        }

    }

    public MatchSet matchAgainst(ActionList segment, ViewContext context) {
        boolean stop = flag;
        ArrayList matches = new ArrayList();
        HashMap scores = new HashMap();
        if(!this.entries.isEmpty()) {
            Iterator iterator = this.entries.iterator();

            boolean hasNext;
            do {
                hasNext = iterator.hasNext();
                if(!hasNext) {
                    break;
                }

                RuleNode node = (RuleNode)iterator.next();
                int base = 0;
                // Sets without counts start every node at 0; otherwise the node's stored score is
                // added. A node missing from a non-null counts map makes intValue throw
                // NullPointerException.
                if(this.counts != null) {
                    base = this.counts.get(node).intValue();
                }

                int score = node.source.match(segment, context);
                // A negative score means no match. Example: a stored score of 3 plus a match score
                // of 2 records 5 for the node.
                if(score >= 0) {
                    matches.add(node);
                    scores.put(node, Integer.valueOf(base + score));
                }
            } while(!stop);

            // Ordering comes from SpecificityComparator using the combined scores.
            Collections.sort(matches, new SpecificityComparator(this, scores));
        }

        // The returned set carries the scores, so a later match can build on them.
        return new MatchSet(matches, scores);
    }

    private MatchSet expandChildren() {
        boolean stop = flag;
        ArrayList children = new ArrayList();
        HashMap childCounts = new HashMap();
        if(!this.entries.isEmpty()) {
            Iterator iterator = this.entries.iterator();

            boolean hasNext;
            RuleNode node;
            do {
                hasNext = iterator.hasNext();
                if(!hasNext) {
                    break;
                }

                node = (RuleNode)iterator.next();
                Iterator childIterator = node.splitter.entries.iterator();

                while(childIterator.hasNext()) {
                    RuleNode child = (RuleNode)childIterator.next();
                    children.add(child);
                    // Each child inherits its parent's score. counts is read directly here, so a
                    // set with entries must have a counts map, or this throws
                    // NullPointerException.
                    childCounts.put(child, this.counts.get(node));
                    if(stop) {
                        break;
                    }
                }

            } while(!stop);
        }

        return new MatchSet(children, childCounts);
    }

    /**
     * Each call moves one level deeper in the tree, adding this level's scores to those inherited
     * from the parents.
     */
    public MatchSet match(ActionList segment, ViewContext context) {
        return this.expandChildren().matchAgainst(segment, context);
    }

    /**
     * Package-level access to the private retainMatching.
     */
    static boolean retainMatching(MatchSet matchSet, int generation) {
        return matchSet.retainMatching(generation);
    }
}
