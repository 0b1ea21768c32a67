/*
 * Builds the SDK context around one EventDispatcher shared with ApptimizeCore. Installing shared
 * services and initializing PreferenceStore both take the finished context, so they must come
 * after construction.
 */
package com.apptimize;

final class CoreFactory extends BreakFlags<SdkContext> {
    @Override
    public SdkContext compute() {
        EventDispatcher dispatcher = new EventDispatcher();

        SdkContext core = new SdkContext(
                dispatcher,
                new SdkSettings(),
                new ApptimizeCore(dispatcher));
        SharedServices.install(core.getServices());
        PreferenceStore.init(core);
        return core;
    }
}
