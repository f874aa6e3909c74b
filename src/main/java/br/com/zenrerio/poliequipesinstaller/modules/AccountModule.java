/*
 * Gives React Native JavaScript, under the name AccountModule, a promise-based device identifier.
 * It uses the build serial when one is present and otherwise reads the secure ANDROID_ID setting.
 */
package br.com.zenrerio.poliequipesinstaller.modules;

import android.os.Build;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AccountModule extends ReactContextBaseJavaModule {

    private static final String WRONG_DEVICE_ID = "9774d56d682e549c";
    private static final String UNKNOWN = "unknown";

    public AccountModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AccountModule";
    }

    @ReactMethod
    public void getUuid(Promise promise) {
        String deviceId = Build.SERIAL;
        // Falls back to ANDROID_ID when the serial is not available
        if (deviceId == null || UNKNOWN.equalsIgnoreCase(deviceId) || "".equals(deviceId)) {
            deviceId = Settings.Secure.getString(getReactApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            // One fixed ANDROID_ID value is replaced by "unknown", so callers get the same marker
            // for it as for a missing serial.
            if (WRONG_DEVICE_ID.equals(deviceId)) {
                deviceId = UNKNOWN;
            }
        }
        promise.resolve(deviceId);
    }

}
