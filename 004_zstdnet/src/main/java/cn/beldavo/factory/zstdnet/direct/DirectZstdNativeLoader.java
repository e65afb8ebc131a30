/*
 * Loads the zstd-jni native library on Android-like runtimes where it is not already loaded. It
 * picks a bundled library for the CPU's ABI, copies it to a temp file, points the ZstdNativePath
 * property at that file and calls Native.load(). Only the first qualifying call tries this, and
 * any failure is silently ignored.
 */
package cn.beldavo.factory.zstdnet.direct;

import com.github.luben.zstd.util.Native;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

final class DirectZstdNativeLoader {
    private static final AtomicBoolean ATTEMPTED = new AtomicBoolean();

    private DirectZstdNativeLoader() {
    }

    static void prepare() {
        // The compare-and-set runs last, so the single attempt is used up only on Android while
        // the library is unloaded; later calls return even if that attempt failed.
        if (Native.isLoaded() || !isAndroid() || !ATTEMPTED.compareAndSet(false, true))
            return;
        String abi = abi();
        // An unrecognised architecture ends the attempt with nothing loaded.
        if (abi == null)
            return;
        String resource = "/zstdnet/android/" + abi + "/libzstd-jni-1.5.7-7.so";
        try (InputStream input = DirectZstdNativeLoader.class.getResourceAsStream(resource)) {
            if (input == null)
                return;
            File file = File.createTempFile("zstdnet-android-" + abi + "-", ".so");
            file.deleteOnExit();
            try (FileOutputStream output = new FileOutputStream(file)) {
                input.transferTo(output);
            }
            // The path is set before Native.load() so the load uses the extracted file.
            System.setProperty("ZstdNativePath", file.getAbsolutePath());
            Native.load();
        } catch (Throwable ignored) {
        }
    }

    private static boolean isAndroid() {
        return lower(System.getProperty("os.version")).contains("android")
                || lower(System.getProperty("java.vm.name")).contains("android")
                || System.getenv("POJAV_LAUNCHER") != null || System.getenv("FCL_VERSION") != null;
    }

    private static String abi() {
        String arch = lower(System.getProperty("os.arch"));
        // The exact "arm64" check comes before the generic "arm" prefix, so "arm64" maps to
        // arm64-v8a while "armv7l" maps to armeabi-v7a.
        return arch.equals("aarch64") || arch.equals("arm64") ? "arm64-v8a"
                : arch.startsWith("arm") ? "armeabi-v7a"
                : arch.equals("x86_64") || arch.equals("amd64") ? "x86_64"
                : arch.equals("x86") || arch.equals("i386") || arch.equals("i686") ? "x86" : null;
    }

    private static String lower(String value) { return value == null ? "" : value.toLowerCase(Locale.ROOT); }
}
