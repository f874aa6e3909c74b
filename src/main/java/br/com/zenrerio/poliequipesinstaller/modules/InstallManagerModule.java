/*
 * Gives React Native JavaScript, as InstallManagerModule, ways to manage other apps on the device.
 * It can check whether a package is installed, read its version code and name, and open its system
 * details screen; these calls answer through callbacks or return nothing. Removing a package or
 * installing an APK starts a system screen for a result, and the listener registered in the
 * constructor settles a promise when that screen returns. The pending promise lives in one shared
 * field, so only one removal or install should run at a time: a new call replaces the promise
 * stored by the one before it.
 */
package br.com.zenrerio.poliequipesinstaller.modules;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallManagerModule extends ReactContextBaseJavaModule {

    private static final String INSTALL_APP_MODULE = "INSTALL_APP_MODULE";
    private static final String INSTALL_APP_MODULE_MESSAGE = "Não foi possivel carregar o módulo de instalação de app.";
    private static final String INSTALL_APP_RESULT_CANCELED = "INSTALL_APP_RESULT_CANCELED";
    private static final String INSTALL_APP_RESULT_CANCELED_MESSAGE = "App não foi instalado";
    private static final String REMOVE_APP_RESULT_CANCELED = "REMOVE_APP_RESULT_CANCELED";
    private static final String REMOVE_APP_RESULT_CANCELED_MESSAGE = "App não removida";

    /**
     * These request codes tell onActivityResult which launched screen a result belongs to, so the
     * two values must stay different.
     */
    private static int COD_REQUEST_ACTIVITY_REMOVE_APP = 1;
    private static int COD_REQUEST_ACTIVITY_INSTALL_APP = 2;

    /**
     * Holds the promise of the pending removal or install. The listener clears it after settling,
     * so a later result with the same code cannot settle that promise a second time.
     */
    private Promise promise;

    public InstallManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Field initializers run after super() and before this line, so the listener is already
        // built when it is registered here.
        reactContext.addActivityEventListener(mActivityEventListener);
    }

    @Override
    public String getName() {
        return "InstallManagerModule";
    }

    /**
     * For the two known request codes, RESULT_OK resolves the promise with true and any other
     * result code rejects it. Results with other request codes are ignored.
     */
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)     {
            if(requestCode == COD_REQUEST_ACTIVITY_REMOVE_APP){
                if (promise != null) {
                    if(resultCode != Activity.RESULT_OK) {
                        promise.reject(REMOVE_APP_RESULT_CANCELED, REMOVE_APP_RESULT_CANCELED_MESSAGE);
                    } else {
                        promise.resolve(true);
                    }

                    promise = null;
                }
            } else if(requestCode == COD_REQUEST_ACTIVITY_INSTALL_APP) {
                if(promise != null) {
                    if(resultCode != Activity.RESULT_OK) {
                        promise.reject(INSTALL_APP_RESULT_CANCELED, INSTALL_APP_RESULT_CANCELED_MESSAGE);
                    } else {
                        promise.resolve(true);
                    }

                    promise = null;
                }
            }
        }

    };

    /**
     * The answer always comes through the success callback as a boolean, and the error callback is
     * never invoked.
     */
    @ReactMethod
    public void isPackakeInstalled(String packagename, Callback successCallback, Callback errorCallback) {
        boolean foundPackage = appInstalledOrNot(packagename);

        successCallback.invoke(foundPackage);
    }

    @ReactMethod
    public void appDetailsSettings(String packagename) {

        // The screen opens only if some activity resolves the intent; otherwise nothing happens
        // and nothing is reported back.
        PackageManager packageManager = this.getReactApplicationContext().getPackageManager();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Activity activity = this.getCurrentActivity();
        // NEW_TASK is needed when there is no current activity and the application context starts
        // the screen. NO_HISTORY keeps the settings screen out of the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setData(Uri.parse("package:" + packagename));

        if (intent.resolveActivity(packageManager) != null) {
            (activity != null ? activity : this.getReactApplicationContext()).startActivity(intent);
        }
    }

    /**
     * The package counts as installed exactly when getPackageInfo does not throw
     * NameNotFoundException.
     */
    private boolean appInstalledOrNot(String packagename) {
        PackageManager packageManager = this.getReactApplicationContext().getPackageManager();

        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);

            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * returnAppInfo returns "" for a missing package instead of throwing, so in that case the
     * success callback receives an empty string.
     */
    @ReactMethod
    public void getAppInfo(String packagename, Callback successCallback, Callback errorCallback) {
        try {
            String appinfo = returnAppInfo(packagename);

            successCallback.invoke(appinfo);
        } catch (Exception e) {
            errorCallback.invoke(e.getMessage().trim());
        }
    }

    /**
     * Builds a JSON text such as {"version_code":12,"version_name":"1.2.0"} for the package, or
     * returns "" when the package is missing or JSON building fails.
     */
    private String returnAppInfo(String packagename) {
        PackageManager pm = this.getReactApplicationContext().getPackageManager();
        PackageInfo appinfo;

        try {
            appinfo = pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);

            try {
                JSONObject info = new JSONObject();

                info.put("version_code", appinfo.versionCode);
                info.put("version_name", appinfo.versionName);

                return info.toString();
            } catch (JSONException e) {
                Log.d("returnAppInfo", e.getMessage().trim());

                return "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("returnAppInfo", e.getMessage().trim());

            return "";
        }
    }

    @ReactMethod
    public void removePackage(String packagename, Promise promise) {
        Activity activity = this.getCurrentActivity();

        this.promise = promise;

        if (activity == null) {
            this.promise.reject(INSTALL_APP_MODULE, INSTALL_APP_MODULE_MESSAGE);
            return;
        }

        // The uninstall screen is given the package URI, and EXTRA_RETURN_RESULT asks it to report
        // back under COD_REQUEST_ACTIVITY_REMOVE_APP.
        Intent intent = new Intent(Intent.ACTION_DELETE);
        Uri packageUri = Uri.parse("package:" + packagename);

        intent.setData(packageUri);
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        activity.startActivityForResult(intent, COD_REQUEST_ACTIVITY_REMOVE_APP);
    }

    @ReactMethod
    public void installAPK(String apkPath, Promise promise) {
        Activity activity = this.getCurrentActivity();

        this.promise = promise;

        if(activity == null) {
            this.promise.reject(INSTALL_APP_MODULE, INSTALL_APP_MODULE_MESSAGE);
            return;
        }
        File file = new File(apkPath);

        if (!file.exists()) {
            this.promise.reject(INSTALL_APP_MODULE, "Arquivo APK não encontrado.");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri fileUri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(
                    this.getReactApplicationContext(),
                    this.getReactApplicationContext().getPackageName() + ".provider",
                    file
            );
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            fileUri = Uri.fromFile(file);
        }
        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        // Rejects the promise at once if no installed activity can handle APK installation;
        // otherwise no result would ever arrive.
        if (intent.resolveActivity(this.getReactApplicationContext().getPackageManager()) == null) {
            this.promise.reject(INSTALL_APP_MODULE, "Nenhum aplicativo pode lidar com a instalação do APK.");
            return;
        }
        // This asks the installer to report back, so onActivityResult receives RESULT_OK or a
        // cancel code.
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);

        activity.startActivityForResult(intent, COD_REQUEST_ACTIVITY_INSTALL_APP);
    }

}
