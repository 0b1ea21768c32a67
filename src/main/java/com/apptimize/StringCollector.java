/*
 * Walks filter nodes and gathers into one deduplicating set the keys their conditions report for
 * the given LoadOptions. Only nodes that are Resolvable or ConditionFilter contribute, and
 * Resolvable nodes add their extra conditions too. The set accumulates across every visit made by
 * one instance and is read back with getCollected. A failing key lookup is logged and makes visit
 * return true; otherwise visit returns false.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class StringCollector extends VisitorBase {
    /**
     * Passed to every Condition.keys call.
     */
    private final LoadOptions options;
    /**
     * The HashSet drops duplicate keys coming from different conditions or nodes.
     */
    private final Set<String> collected = new HashSet<String>();
    /**
     * Three warning messages, one for each exception type caught in visit.
     */
    private static final String[] messages;

    static {
        // Fills the three slots in order: step -1 takes the default branch for slot 0, step 0
        // fills slot 1, and step 1 fills slot 2 and assigns the table to messages.
        String[] table = new String[3];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int next = -1;
        outer: while (true) {
            int step = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char[] buffer = chars;
            int phase;
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        // A per-character key chosen by position modulo 5 and XORed in place.
                        switch (pos % 5) {
                            case 0:
                                key = 39;
                                break;
                            case 1:
                                key = 7;
                                break;
                            case 2:
                                key = 40;
                                break;
                            case 3:
                                key = 24;
                                break;
                            default:
                                key = 94;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if ((end = end) != 0) {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    phase = 1;
                    continue;
                }
                if ((end = end) <= pos) {
                    String decoded = new String(buffer).intern();
                    int at = end;
                    switch (step) {
                        case 0:
                            target[index] = decoded;
                            target = table;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue outer;
                        case 1:
                            target[index] = decoded;
                            messages = table;
                            break outer;
                        default:
                            target[index] = decoded;
                            target = table;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue outer;
                    }
                }
                phase = 0;
            }
        }
    }

    public StringCollector(LoadOptions options) {
        this.options = options;
    }

    /**
     * Returns the live set rather than a copy, so later visits keep changing what the caller
     * holds.
     */
    Set<String> getCollected() {
        return collected;
    }

    @Override
    public boolean visit(FilterNode filterNode) {
        List<Condition> conditions;
        // When singlePass is set, each loop below stops after its first condition, so only a
        // node's first regular and first extra condition contribute. For example, conditions a and
        // b with keys x and y yield just x.
        boolean stopEarly = RuntimeFlags.singlePass;
        // Other node types contribute nothing and return false, like a normal visit.
        if (!(filterNode instanceof Resolvable) && !(filterNode instanceof ConditionFilter)) {
            return false;
        }
        try {
            // A node that is both Resolvable and ConditionFilter is treated as Resolvable.
            if (filterNode instanceof Resolvable) {
                conditions = ((Resolvable) filterNode).getConditions();
            } else {
                conditions = ((ConditionFilter) filterNode).getConditions();
            }
            for (Condition condition : conditions) {
                this.collected.addAll(condition.keys(this.options));
                if (stopEarly) {
                    break;
                }
            }
            if (filterNode instanceof Resolvable) {
                for (Condition condition2 : ((Resolvable) filterNode).getExtraConditions()) {
                    this.collected.addAll(condition2.keys(this.options));
                    if (stopEarly) {
                        break;
                    }
                }
            }
            return false;
        } catch (MalformedURLException e) {
            // Keys gathered before the throw stay in the set; the node's remaining conditions are
            // skipped and true is returned.
            Logger.logWarningThrowable(LogTags.TAG, messages[1], e);
            return true;
        } catch (UnsupportedEncodingException e2) {
            Logger.logWarningThrowable(LogTags.TAG, messages[2], e2);
            return true;
        } catch (ConfigException configException) {
            Logger.logWarningThrowable(LogTags.TAG, messages[0], configException);
            return true;
        }
    }
}
