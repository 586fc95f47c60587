/*
 * Declares two native functions from the extrnative library. The static initializer loads and logs
 * that library once, when the class is first used, so it is in place before either function runs.
 */
package com.galvolix.fmpegmediaconverter.ffmpeg.archextractor;

import android.content.res.AssetManager;

import com.galvolix.fmpegmediaconverter.util.Logger;

public class NativeLoader {

    public static native int extractFromAssets(AssetManager assetManager, String zipPath, String extractPath);
    public static native String getCPUABI();

    static {
        System.loadLibrary("extrnative");
        Logger.info("ExtractNativeLoad::", "loaded");
    }
}
