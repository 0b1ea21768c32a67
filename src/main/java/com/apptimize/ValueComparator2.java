/*
 * Compares values for equality, treating numbers whose difference is below 1e-4 as equal.
 * deepEquals recurses through maps and lists, while mapsEqual handles one level of a string-keyed
 * map. Both read BreakFlags.breakEarly once on entry, and when it is set they stop after the first
 * entry that matches.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Equality helpers that compare numbers with a small tolerance.
 */
public class ValueComparator2 {

    // tolerance used when comparing two numbers
  private static double EPSILON = 1e-4;

    /**
     * Checks identity, then nulls, then numbers by tolerance, then maps over the union of their
     * keys, then lists by size and position, and otherwise falls back to equals. Integer 1 and
     * Double 1.00005 differ by 5e-5, so they count as equal. A key mapped to null on one side and
     * absent on the other compares null with null and passes.
     */
    public static boolean deepEquals(Object expected, Object actual) {
        boolean breakEarly = BreakFlags.breakEarly;
        if (expected == actual) {
            return true;
        }
        if (expected == null || actual == null) {
            return false;
        }
        if (expected instanceof Number && actual instanceof Number) {
            return numbersEqual((Number)expected, (Number)actual);
        }
        if (expected instanceof Map && actual instanceof Map) {
            Map expectedMap = (Map)expected;
            Map actualMap = (Map)actual;
            Set k = new HashSet();
            k.addAll(expectedMap.keySet());
            k.addAll(actualMap.keySet());
            for (Object i : k) {
                if (!deepEquals(expectedMap.get(i), actualMap.get(i))) {
                    return false;
                }
                // With breakEarly set, only the first key in the HashSet's unspecified iteration
                // order is compared.
                if (breakEarly) {
                    break;
                }
            }
            return true;
        }
        if (expected instanceof List && actual instanceof List) {
            List expectedList = (List)expected;
            List actualList = (List)actual;
            if (expectedList.size() != actualList.size()) {
                return false;
            }
            for (int i = 0; i < expectedList.size(); i++) {
                if (!deepEquals(expectedList.get(i), actualList.get(i))) {
                    return false;
                }
                if (breakEarly) {
                    break;
                }
            }
            return true;
        }
        return expected.equals(actual);
    }

  /**
   * True when both references are the same (including both null). If o1 is null and o2 is not, the
   * result is false.
   */
  public static boolean equalsNullSafe(Object o1, Object o2) {
    return ( o1 == o2 || ( o1 != null && o1.equals(o2) ) );
  }

  /**
   * Compares two maps that contain Object values.
   */
  public static boolean mapsEqual(Map<String, Object> m1, Map<String, Object> m2) {
    // Both maps must be non-null and have identical key sets. A null value matches only null,
    // numbers use the tolerance, and other values use equals.
    boolean breakEarly = BreakFlags.breakEarly;
    if (!m1.keySet().equals(m2.keySet())) {
      return false;
    }
    for (String k : m1.keySet()) {
      Object v1 = m1.get(k);
      Object v2 = m2.get(k);
      if (v1 == null || v2 == null) {
        if (v1 != v2) {
          return false;
        }
        continue;
      } else if (v1 instanceof Number && v2 instanceof Number) {
        if (!numbersEqual((Number)v1, (Number)v2)) {
          return false;
        }
      } else if (!v1.equals(v2)) {
        return false;
      }
      if (breakEarly) {
        break;
      }
    }
    return true;
  }

  /**
   * Both sides are converted to double, so very large long values can lose precision. For example,
   * 0.1 and 0.10009 are equal, but 0.1 and 0.1002 are not.
   */
  public static boolean numbersEqual(Number x1, Number x2) {
    return Math.abs(x1.doubleValue() - x2.doubleValue()) < EPSILON;
  }
}
