package com.apptimize;

/**
 * A variable the app declares by name; a variant of a test may give it a value.
 */
public class ApptimizeVar {
    private final String name;

    /**
     * Public, so apps construct vars by name; the name is kept as given.
     */
    public ApptimizeVar(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
