package com.apptimize;

/**
 * Groups of user attributes in the attribute chain.
 */
enum Namespace {
    DEFAULT
}
