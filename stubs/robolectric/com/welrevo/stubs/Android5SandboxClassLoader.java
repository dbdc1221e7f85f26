/*
 * Stand-in plumbing for the tests and the example, not part of the product: Robolectric's sandbox
 * loads every class that android-all holds from android-all, so SDK 35's android.os.BatteryStats
 * and com.android.internal.os.PowerProfile would hide the vendor's Android 5 forms in
 * stubs/framework. This sandbox class loader, found through java.util.ServiceLoader, defines those
 * two classes (with their nested classes) from the class path's bytes instead.
 */
package com.welrevo.stubs;

import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.ClassInstrumentor;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.pluginapi.Sdk;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Named;

public class Android5SandboxClassLoader extends AndroidSandbox.SdkSandboxClassLoader {
    private static final String[] FROM_STUBS = {
            "android.os.BatteryStats", "com.android.internal.os.PowerProfile"};

    @Inject
    public Android5SandboxClassLoader(InstrumentationConfiguration config,
            @Named("runtimeSdk") Sdk runtimeSdk, ClassInstrumentor classInstrumentor) {
        super(config, runtimeSdk, classInstrumentor);
    }

    @Override
    public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isFromStubs(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) {
                return loaded;
            }
            try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) {
                    throw new ClassNotFoundException(name);
                }
                byte[] bytes = in.readAllBytes();
                return defineClass(name, bytes, 0, bytes.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }

    private static boolean isFromStubs(String name) {
        for (String stub : FROM_STUBS) {
            if (name.equals(stub) || name.startsWith(stub + "$")) {
                return true;
            }
        }
        return false;
    }
}
