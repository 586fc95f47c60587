/*
 * Callback base with empty hooks; subclasses override only those needed.
 */
package com.galvolix.fmpegmediaconverter.ffmpeg;

public class ShellObserver {

    public void onStart(Process process) {

    }

    public void onOutput(String output) {

    }

    public void onExit(int code) {

    }

}
