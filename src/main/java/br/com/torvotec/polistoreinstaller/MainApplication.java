/*
 * Sets up the app's React Native host in release mode, with the JavaScript entry module "index"
 * and two native packages: the stock MainReactPackage and InstallManagerPackage. The framework
 * reaches the host through getReactNativeHost.
 */
package br.com.torvotec.polistoreinstaller;

import android.app.Application;

import br.com.zenrerio.poliequipesinstaller.modules.InstallManagerPackage;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    /**
     * Built once per application instance, so every getReactNativeHost call returns this same
     * host.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {

        @Override
        public boolean getUseDeveloperSupport() {
            // False keeps developer support off, so no developer menu is offered.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // The project's package hands AccountModule and InstallManagerModule to JavaScript.
            return Arrays.<ReactPackage>asList(new MainReactPackage(), new InstallManagerPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
