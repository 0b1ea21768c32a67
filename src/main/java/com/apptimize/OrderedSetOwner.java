package com.apptimize;

/**
 * The owner OrderedSet keeps. Nothing in the SDK creates an OrderedSet or calls a member on its owner.
 */
interface OrderedSetOwner {
}
