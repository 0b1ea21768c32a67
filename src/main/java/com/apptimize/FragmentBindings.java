package com.apptimize;

/**
 * Registers the fragment properties; the code names none of them, so none are registered.
 */
class FragmentBindings {
    static void register(PropertyReader reader, ImageLoader imageLoader) {
    }
}
