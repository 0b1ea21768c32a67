package com.apptimize;

/**
 * Payload of a HOOKS_UNSUPPORTED event: why hooking falls back.
 */
class FallbackReason {
    final String tag;

    FallbackReason(String tag) {
        this.tag = tag;
    }

    /**
     * The event payload's text is the tag itself.
     */
    @Override
    public String toString() {
        return tag;
    }
}
