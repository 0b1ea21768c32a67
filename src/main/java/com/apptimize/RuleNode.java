/*
 * A node in a tree of action lists. collect walks a path of ActionLists: it stores the actions at
 * this node once the path is used up, and otherwise hands the rest of the path to splitter. Each
 * node remembers the generation of the actions it last stored. applyGeneration drops actions from
 * other generations and prunes the splitter the same way.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class RuleNode {
  private static final String[] strings = new String[] { "", "" };

  static {
    // the string table is stored XOR-encoded and decoded once at class load
    for (int n = 0; n < strings.length; n++) {
      strings[n] = decode(strings[n]);
    }
  }

  ActionList source;

  MatchSet splitter;

  List<Action> items;

  int generation;

  public RuleNode(ActionList actionList) {
    this.source = actionList;
    this.items = new ArrayList<Action>();
    this.splitter = MatchSet.empty();
  }

  private static String decode(String value) {
    char[] chars = value.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 101;
          break;
        case 1:
          key = 93;
          break;
        case 2:
          key = 116;
          break;
        case 3:
          key = 106;
          break;
        default:
          key = 11;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public static RuleNode create(List<ActionList> actions, List<Action> items, ActionList source,
      int index) {
    RuleNode result = new RuleNode(source);
    // The index argument becomes the generation, and the walk always starts at path position 0.
    result.collect(actions, items, 0, index);
    return result;
  }

  private void appendItems(List<Action> items, int generation) {
    EventLogger.logWithStack(strings[0], generation);
    for (Action part : items) {
      EventLogger.logWithStack(strings[1], part.getName());
    }
    // Example: a stored generation of 3 with an incoming 5 replaces the list with a copy, while an
    // incoming 3 appends, so actions from the same generation accumulate.
    if (this.generation < generation) {
      this.items = new ArrayList<Action>(items);
    } else {
      this.items.addAll(items);
    }
  }

  public void collect(List<ActionList> actions, List<Action> items, int index, int generation) {
    if (index == actions.size()) {
      appendItems(items, generation);
      this.generation = generation;
    } else {
      this.splitter.insertPath(actions, items, index, generation);
    }
  }

  public boolean applyGeneration(int generation) {
    boolean result = false;
    if (generation == this.generation) {
      result = true;
    } else if (!this.items.isEmpty()) {
      this.items = new ArrayList<Action>();
    }
    // retainMatching runs before the ||, so the splitter is pruned even when this node already
    // matches.
    boolean result1 = MatchSet.retainMatching(this.splitter, generation) || result;

    if (result1)
      this.generation = generation;

    return result1;
  }
}
