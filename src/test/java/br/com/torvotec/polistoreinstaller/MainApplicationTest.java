/*
 * Tests the app's native modules under Robolectric, reaching them as React Native does.
 * createModules takes the packages from the application's ReactNativeHost, builds their modules
 * against a ReactApplicationContext and picks out AccountModule and InstallManagerModule by name.
 * Each test calls a module method with a capturing promise or callback and checks the shared
 * settled field. Tests that need a foreground activity call reactContext.onHostResume first, and
 * results of started activities are passed back through reactContext.onActivityResult, so the
 * order is: call, resume, then result.
 */
package br.com.torvotec.polistoreinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.shell.MainReactPackage;

import br.com.zenrerio.poliequipesinstaller.modules.AccountModule;
import br.com.zenrerio.poliequipesinstaller.modules.InstallManagerModule;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Plays React Native's part: the modules come from the application's packages, as on a device. */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    private final MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
    private final ReactApplicationContext reactContext = new ReactApplicationContext(application);
    /**
     * A created, started and resumed activity, which onHostResume later hands to the context as
     * its current activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Map<String, NativeModule> modules = new HashMap<>();
    private AccountModule account;
    private InstallManagerModule installManager;
    /**
     * Holds the last value a promise or callback settled with: the resolved value, or "code:
     * message" for a rejection. Null means nothing has settled since the last reset.
     */
    private Object settled;

    @Before
    @SuppressWarnings("unchecked")
    public void createModules() throws Exception {
        ReactNativeHost host = ((ReactApplication) application).getReactNativeHost();
        // getPackages is protected on ReactNativeHost, so it is called through reflection to get
        // the same list the framework would use.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(host)) {
            // Skipping MainReactPackage leaves only the project's modules, stored under their
            // getName() values. If a name differs from the lookups below, the matching field stays
            // null and its tests fail with a NullPointerException.
            if (!(reactPackage instanceof MainReactPackage)) {
                reactPackage.createNativeModules(reactContext).forEach(module -> modules.put(module.getName(), module));
            }
        }
        account = (AccountModule) modules.get("AccountModule");
        installManager = (InstallManagerModule) modules.get("InstallManagerModule");
        // Installs a test package with versionCode 12 and versionName "1.2", so lookups have one
        // package that exists, while "com.example.missing" is never installed.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.app";
        info.versionCode = 12;
        info.versionName = "1.2";
        shadowOf(application.getPackageManager()).installPackage(info);
    }

    private Promise promise() {
        // Cleared first, so a value left by an earlier call cannot pass the next assertion.
        settled = null;
        // Resolve stores its first argument, and reject is overridden to store "code: message", so
        // both outcomes can be compared as strings.
        return new PromiseImpl(args -> settled = args[0], null) {
            @Override
            public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
                settled = code + ": " + message;
            }
        };
    }

    /**
     * Registers a system activity whose filter matches the action, the scheme and, when type is
     * non-null, the MIME type, so the shadow package manager can resolve an implicit intent of
     * that shape.
     */
    private void addActivity(String action, String scheme, String type) throws Exception {
        ComponentName component = new ComponentName("com.android.system", action);
        IntentFilter filter = type == null ? new IntentFilter(action) : new IntentFilter(action, type);
        // Implicit intents passed to startActivity carry CATEGORY_DEFAULT, so a filter without
        // that category would not match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void startsMainActivityFromTheLauncher() {
        // The launch intent comes from the manifest's launcher entry, so this checks that
        // MainActivity is that entry.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void getUuidGivesTheSerial() {
        // Build.SERIAL is static and final, so it is overwritten through reflection.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "R58M123");
        account.getUuid(promise());
        assertEquals("R58M123", settled);
    }

    @Test
    public void getUuidFallsBackToAndroidId() {
        // When the serial reads "unknown", the module is expected to use ANDROID_ID. For the
        // second ID value set below, it is expected to report "unknown" instead.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "unknown");
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        account.getUuid(promise());
        assertEquals("a1b2c3", settled);
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        account.getUuid(promise());
        assertEquals("unknown", settled);
    }

    @Test
    public void isPackakeInstalledTellsInstalledFromMissing() {
        // This method takes plain callbacks rather than a Promise, and the first callback's
        // argument is recorded.
        installManager.isPackakeInstalled("com.example.app", args -> settled = args[0], null);
        assertEquals(true, settled);
        installManager.isPackakeInstalled("com.example.missing", args -> settled = args[0], null);
        assertEquals(false, settled);
    }

    @Test
    public void getAppInfoGivesVersionsOrEmpty() {
        // The expected result is a JSON string with both versions for an installed package, and an
        // empty string for a missing one.
        installManager.getAppInfo("com.example.app", args -> settled = args[0], null);
        assertEquals("{\"version_code\":12,\"version_name\":\"1.2\"}", settled);
        installManager.getAppInfo("com.example.missing", args -> settled = args[0], null);
        assertEquals("", settled);
    }

    @Test
    public void appDetailsSettingsOpensTheDetailsScreen() throws Exception {
        addActivity(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package", null);
        // With no resumed activity, the start is expected on the application context. After
        // onHostResume it goes through the current activity with a package: URI.
        installManager.appDetailsSettings("com.example.app");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(application).getNextStartedActivity().getAction());
        reactContext.onHostResume(activity);
        installManager.appDetailsSettings("com.example.app");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.example.app", started.getDataString());
    }

    @Test
    public void removePackageSettlesWithTheUninstallerResult() {
        // Before any activity is resumed, removal is expected to reject with the
        // INSTALL_APP_MODULE code.
        installManager.removePackage("com.example.app", promise());
        assertEquals("INSTALL_APP_MODULE: Não foi possivel carregar o módulo de instalação de app.", settled);
        reactContext.onHostResume(activity);
        installManager.removePackage("com.example.app", promise());
        // The uninstaller is started for a result, so the promise stays open until
        // onActivityResult arrives.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DELETE, started.getAction());
        assertEquals("package:com.example.app", started.getDataString());
        // The test uses request code 1 for removals: RESULT_OK resolves with true and
        // RESULT_CANCELED rejects.
        reactContext.onActivityResult(activity, 1, Activity.RESULT_OK, null);
        assertEquals(true, settled);
        installManager.removePackage("com.example.app", promise());
        reactContext.onActivityResult(activity, 1, Activity.RESULT_CANCELED, null);
        assertEquals("REMOVE_APP_RESULT_CANCELED: App não removida", settled);
    }

    @Test
    public void installApkSettlesWithTheInstallerResult() throws Exception {
        // The file does not exist yet, so the first call covers the missing-APK rejection.
        File apk = new File(application.getFilesDir(), "app.apk");
        reactContext.onHostResume(activity);
        installManager.installAPK(apk.getPath(), promise());
        assertEquals("INSTALL_APP_MODULE: Arquivo APK não encontrado.", settled);
        assertTrue(apk.createNewFile());
        installManager.installAPK(apk.getPath(), promise());
        // The file now exists but no activity handles APKs yet, so the rejection comes from the
        // missing handler.
        assertEquals("INSTALL_APP_MODULE: Nenhum aplicativo pode lidar com a instalação do APK.", settled);
        addActivity(Intent.ACTION_VIEW, "content", "application/vnd.android.package-archive");
        installManager.installAPK(apk.getPath(), promise());
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("content://br.com.torvotec.polistoreinstaller.provider/files/app.apk", started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The test uses request code 2 for installs, and the resolve and cancel cases mirror the
        // removal test.
        reactContext.onActivityResult(activity, 2, Activity.RESULT_OK, null);
        assertEquals(true, settled);
        installManager.installAPK(apk.getPath(), promise());
        reactContext.onActivityResult(activity, 2, Activity.RESULT_CANCELED, null);
        assertEquals("INSTALL_APP_RESULT_CANCELED: App não foi instalado", settled);
    }
}
