package com.apptimize;

import java.util.HashSet;

/**
 * The property types whose values are image URIs.
 */
class SchemeSet extends HashSet<String> {
    private static final String[] TYPES = {""};

    /**
     * Each instance is filled from TYPES; duplicate entries collapse into one.
     */
    SchemeSet() {
        for (String type : TYPES) {
            add(type);
        }
    }
}
