package com.apptimize;

/**
 * A named value of the load options; its name also picks the key format of a remote value.
 */
class KeyOperand extends Operand {
    final String key;

    KeyOperand(String key) {
        super(key);
        this.key = key;
    }

    @Override
    Object valueFor(LoadOptions options) {
        ValueLookup lookup = options.valueLookup();
        // A missing key gives null, the same as a key stored with a null value.
        return lookup.hasKey(key) ? lookup.get(key) : null;
    }

    @Override
    boolean exists(LoadOptions options) {
        return false;
    }
}
