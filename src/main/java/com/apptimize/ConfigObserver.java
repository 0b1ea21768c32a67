package com.apptimize;

/**
 * A config node that watches the app for the moment its conditions hold.
 */
interface ConfigObserver {
}
