/*
 * Registers the project's native modules with React Native: createNativeModules builds one
 * AccountModule and one InstallManagerModule around the given context, and no view managers are
 * added.
 */
package br.com.zenrerio.poliequipesinstaller.modules;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Hands AccountModule and InstallManagerModule to React Native.
 */
public class InstallManagerPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call makes new module instances, so two React contexts never share a module object.
        return Arrays.<NativeModule>asList(new AccountModule(reactContext), new InstallManagerModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
