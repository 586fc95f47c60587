/*
 * Under Robolectric, NativeLoader's static initializer does nothing, extraction always returns 0
 * after writing each zip entry directly under extractPath, and any os.arch not matched falls back
 * to armeabi-v7a.
 */
package com.galvolix.fmpegmediaconverter.ffmpeg.archextractor;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the native library "extrnative" behind NativeLoader, which is not built here.
 * Registered in robolectric.properties. It loads no library, unzips the asset with Java and
 * names the host's ABI the way Android names it.
 */
@Implements(NativeLoader.class)
public class ShadowNativeLoader {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int extractFromAssets(AssetManager assetManager, String zipPath, String extractPath) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(assetManager.open(zipPath))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                try (OutputStream out = new FileOutputStream(new File(extractPath, entry.getName()))) {
                    for (int n; (n = zip.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
            }
        }
        return 0;
    }

    @Implementation
    protected static String getCPUABI() {
        String arch = System.getProperty("os.arch", "");
        if (arch.equals("amd64") || arch.equals("x86_64")) return "x86_64";
        if (arch.matches("i[3-6]86|x86")) return "x86";
        if (arch.equals("aarch64")) return "arm64-v8a";
        return "armeabi-v7a";
    }
}
