package com.apptimize;

/**
 * Which event database a store uses.
 */
enum Environment {
    /**
     * Declaration order fixes ordinal(): PRIMARY is 0 and SECONDARY is 1.
     */
    PRIMARY,
    SECONDARY
}
