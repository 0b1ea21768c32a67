package com.apptimize;

/**
 * Settings of one SDK instance.
 */
class SdkSettings {
}
