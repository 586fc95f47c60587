/*
 * Checks that Command.Builder turns option names, values and arguments into the list ffmpeg
 * receives, and that the list comes back unchanged after the command is written to a Parcel and
 * read through CREATOR.
 */
package com.galvolix.fmpegmediaconverter.ffmpeg;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    @Test
    public void builderMakesFfmpegArgumentsThatSurviveAParcel() {
        // The expected list shows the rules: a leading dash is added only where it is missing,
        // values and arguments are trimmed, and a null argument is dropped.
        Command command = new Command.Builder()
                .addOptionWithValue("i", " in.mp4 ")
                .addOption("an")
                .addOptionWithValue("-b:v", "800k")
                .addArgument(null)
                .addArgument(" out.mp4")
                .build();
        assertEquals(Arrays.asList("-i", "in.mp4", "-an", "-b:v", "800k", "out.mp4"), command.getArgs());

        Parcel parcel = Parcel.obtain();
        command.writeToParcel(parcel, 0);
        // Reading starts at the current position, which writing left at the end, so the parcel
        // must be rewound first.
        parcel.setDataPosition(0);
        assertEquals(command.getArgs(), Command.CREATOR.createFromParcel(parcel).getArgs());
        parcel.recycle();
    }
}
