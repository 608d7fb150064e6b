package com.melvarex.stubs.shadows;

import android.provider.Settings;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * STAND-IN for the device's Settings.Secure.ANDROID_ID, which Robolectric's emulated device does
 * not have (it answers null, and WebserviceProxy cannot encode a null uuId, so every web service
 * call would fail). Sets a fixed id before each test's application starts; Robolectric resets the
 * settings after each test. Found through META-INF/services in src/test/resources.
 */
public class DeviceIdPlugin implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5e7a1c0d2b3f4a69");
    }
}
