/*
 * Exposes this package's layout, view id, string and style resource ids as static fields grouped
 * in nested holder classes, so the converter screen and service read every id through one class.
 * Each field copies its value from the generated R class when its holder class is first loaded.
 * Nothing here holds resource contents, only the integer ids, which callers resolve through a
 * Context or a view.
 */
package com.galvolix.fmpegmediaconverter;

/**
 * This package's resource ids under the names the converter screen and service read. R fields of
 * a library are not final, so neither are these constants compile-time: compare them with if, not
 * switch.
 */
public final class AppResources {

    /**
     * Layout ids read from R.layout. The fields of a holder class are assigned the first time any
     * one of them is read.
     */
    public static final class ResLayout {
        public static final int fmc_activity_converter = R.layout.fmc_activity_converter;
        public static final int fmc_notification_progress = R.layout.fmc_notification_progress;
    }

    /**
     * View ids found inside those layouts. If an id is renamed or dropped in the XML, the R
     * reference here no longer builds, so this list is where such a change first shows.
     */
    public static final class ResId {
        public static final int toolbar = R.id.toolbar;
        public static final int progress_bar = R.id.progress_bar;
        public static final int tv_convert_current = R.id.tv_convert_current;
        public static final int tv_convert_total = R.id.tv_convert_total;
        public static final int time_converted = R.id.time_converted;
        public static final int process_title = R.id.process_title;
        public static final int progress_content = R.id.progress_content;
        public static final int finishing_content = R.id.finishing_content;
        public static final int convert_options = R.id.convert_options;
        public static final int success_options = R.id.success_options;
        public static final int btn_cancel = R.id.btn_cancel;
        public static final int btn_run_in_background = R.id.btn_run_in_background;
        public static final int btn_close = R.id.btn_close;
        public static final int btn_play = R.id.btn_play;
        public static final int btn_share = R.id.btn_share;
        public static final int native_parent = R.id.native_parent;
        public static final int title = R.id.title;
        public static final int summary = R.id.summary;
        public static final int small_icon_container = R.id.small_icon_container;
    }

    /**
     * String resource ids only. Whoever reads them turns them into text through a Context, so the
     * strings themselves can change without touching this class.
     */
    public static final class ResString {
        public static final int fmc_title = R.string.fmc_title;
        public static final int fmc_converting = R.string.fmc_converting;
        public static final int fmc_process_one_file = R.string.fmc_process_one_file;
        public static final int fmc_invalid_command = R.string.fmc_invalid_command;
        public static final int fmc_convert_process_completed = R.string.fmc_convert_process_completed;
        public static final int fmc_convert_process_failed = R.string.fmc_convert_process_failed;
        public static final int fmc_no_left_space_title = R.string.fmc_no_left_space_title;
        public static final int fmc_no_left_space_error_msg = R.string.fmc_no_left_space_error_msg;
        public static final int fmc_unable_share = R.string.fmc_unable_share;
        public static final int fmc_share_using = R.string.fmc_share_using;
        public static final int fmc_open_using = R.string.fmc_open_using;
        public static final int fmc_main_channel_name = R.string.fmc_main_channel_name;
        public static final int fmc_secondary_channel_name = R.string.fmc_secondary_channel_name;
        public static final int fmc_notif_ticker_processing = R.string.fmc_notif_ticker_processing;
        public static final int fmc_notif_ticker_completed = R.string.fmc_notif_ticker_completed;
        public static final int fmc_notif_ticker_failed = R.string.fmc_notif_ticker_failed;
        public static final int fmc_notif_ticker_canceled = R.string.fmc_notif_ticker_canceled;
        public static final int fmc_notif_title_failed = R.string.fmc_notif_title_failed;
        public static final int fmc_notif_title_canceled = R.string.fmc_notif_title_canceled;
        public static final int fmc_notif_summary_progress = R.string.fmc_notif_summary_progress;
        public static final int fmc_notif_summary_click_to_play = R.string.fmc_notif_summary_click_to_play;
        public static final int fmc_notif_summary_click_here = R.string.fmc_notif_summary_click_here;
    }

    /**
     * An AppCompat theme id, reached through this package's own R class, which carries it.
     */
    public static final class ResStyle {
        public static final int Theme_AppCompat_Light_Dialog_MinWidth = R.style.Theme_AppCompat_Light_Dialog_MinWidth;
    }
}
