/*
 * A Robolectric runner for the app's tests. It stops Robolectric from instrumenting
 * org.apache.http, so those classes load from the httpclient dependency. It also provides
 * signPackage, which puts a certificate on the package's stored PackageInfo.
 */
package jp.co.telvitro.android.quake;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runner that leaves org.apache.http to httpclient (android-all carries a clashing
 * part of it), with the setup a device's installer would give the app.
 */
public class QuakeTestRunner extends RobolectricTestRunner {
    public QuakeTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from the default configuration so every other instrumentation choice stays as
        // Robolectric sets it, then excludes only this one package.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .build();
    }

    /** Signs the installed package with a certificate the app does not know. */
    public static void signPackage(Context context) {
        // Changing the internal package info means later package lookups in the same test see the
        // new signatures. It has to run before any code that reads them.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[] { new Signature("0123456789abcdef") };
    }
}
