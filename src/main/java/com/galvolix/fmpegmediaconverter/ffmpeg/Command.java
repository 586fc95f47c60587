package com.galvolix.fmpegmediaconverter.ffmpeg;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The list is handed over without copying: the builder, this command and getArgs() all share one
 * list, so anything that changes it changes the command.
 */
public class Command implements Parcelable {

    private List<String> args;

    public static class Builder {
        private List<String> args = new ArrayList<String>();

        /**
         * Adds a plain argument.
         *
         * <p>Example: <pre>cmd.addArgument(" 1.png");</pre>
         *
         * Note that extra white spaces are dropped
         *
         * @param argument the argument to add
         */
        public Builder addArgument(String argument) {

            if (argument != null) {
                // Null arguments are skipped. Other arguments are trimmed, so " 1.png" is stored
                // as "1.png".
                this.args.add(argument.trim());
            }

            return this;
        }

        /**
         * Adds an option, prefixed with "-" if it has none.
         *
         * <p>Example: <pre>cmd.addOption("an");</pre>
         *
         * Note that extra white spaces are dropped
         *
         * @param option the option to add
         */
        public Builder addOption(String option) {

            if (option != null) {
                option = option.trim();
                if (!option.startsWith("-")) {
                    option = "-" + option;
                }

                this.args.add(option.trim());
            }

            return this;
        }

        /**
         * Adds an option, prefixed with "-" if it has none, followed by its value.
         *
         * <p>Example: <pre>cmd.addOptionWithValue("b:a", "192k");</pre>
         *
         * Note that extra white spaces are dropped
         *
         * @param option the option to add
         * @param value  the value to add after the option
         */
        public Builder addOptionWithValue(String option, String value) {

            if (option != null) {
                option = option.trim();
                if (!option.startsWith("-")) {
                    option = "-" + option;
                }

                this.args.add(option.trim());
                // A null value is still added, so the option keeps its slot pair and the list can
                // hold null.
                this.args.add(value != null ? value.trim() : null);
            }

            return this;
        }

        /**
         * Creates a {@link Command} object bases on the arguments supplied
         *
         * @return the command object
         */
        public Command build() {

            // The builder's own list is passed on, so calling add methods after build() also
            // alters the built command.
            return new Command(this.args);
        }
    }




    private Command(List<String> args) {
        this.args = args;
    }

    public List<String> getArgs() {
        return args;
    }

    protected Command(Parcel in) {
        // Reads back exactly the list written by writeToParcel, in the same order.
        this.args = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(this.args);
    }

    public static final Creator<Command> CREATOR = new Creator<Command>() {

        @Override
        public Command createFromParcel(Parcel in) {
            return new Command(in);
        }

        @Override
        public Command[] newArray(int size) {
            return new Command[size];
        }
    };
}
