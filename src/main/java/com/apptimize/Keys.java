package com.apptimize;

/**
 * The kind of event SetValueHandler sends; only the constant it uses.
 */
enum Keys {
    labelSet
}
