package com.apptimize;

import java.util.List;

/**
 * A node whose targeting conditions decide whether it applies.
 */
interface Resolvable {
    List<Condition> getConditions();

    List<Condition> getExtraConditions();
}
