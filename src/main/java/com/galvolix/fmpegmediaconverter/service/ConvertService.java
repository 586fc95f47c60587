/*
 * Runs one ffmpeg command at a time on a worker thread, driven by start and stop intents, and
 * reports progress to static listeners and to a notification. handleIntent reads the command and
 * options from a start intent, then calls startWorker, which blocks on lock until the worker's
 * process has started or failed to start. Shell output passes through the ShellObserver callback
 * into parseProgress, which turns ffmpeg's time= field into a percentage of the given duration.
 * Process exit, a startup failure or a stop intent then leads to a result notification, listener
 * callbacks and stopSelf. The static idle flag and the cancelled field decide which of these paths
 * finishes the run.
 */
package com.galvolix.fmpegmediaconverter.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.galvolix.fmpegmediaconverter.AppResources;
import com.galvolix.fmpegmediaconverter.activity.ConverterActivity;
import com.galvolix.fmpegmediaconverter.util.Logger;
import com.galvolix.fmpegmediaconverter.ffmpeg.Command;
import com.galvolix.fmpegmediaconverter.ffmpeg.FfmpegManager;
import com.galvolix.fmpegmediaconverter.ffmpeg.ShellObserver;
import com.galvolix.fmpegmediaconverter.media.AlarmPlayer;
import com.galvolix.fmpegmediaconverter.media.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The service to convert videos in background using direct ffmpeg command
 */

public class ConvertService extends Service {

    public static final String ACTION_START_SERVICE = "com.galvolix.fmpegmediaconverter.START";
    public static final String ACTION_STOP_SERVICE = "com.galvolix.fmpegmediaconverter.STOP";
    public static final String ARG_COMMAND = "ARG_COMMAND";
    public static final String ARG_OUT_PATH = "ARG_OUT_PATH";
    public static final String ARG_OUT_DURATION = "ARG_OUT_DURATION";
    public static final String ARG_PARENT_CLASS = "ARG_PARENT_CLASS";
    public static final String ARG_PROCESS_TITLE = "ARG_PROCESS_TITLE";
    public static final String ARG_PLAY_END_BEEP = "ARG_PLAY_END_BEEP";
    public static final String ARG_NOTIF_ICON_ID = "ARG_NOTIF_ICON_ID";

    /**
     * Lowercased once, so onOutput can match it against lowercased output lines and ignore case.
     */
    private static final String noSpaceMessage = "No space left on device".toLowerCase();
    /**
     * Static and shared across instances: true while no conversion is active. startWorker clears
     * it once the process has started, and every finish path sets it again.
     */
    private static boolean idle = true;
    /**
     * The last start intent that was accepted, exposed through getLastIntent. Because it is
     * static, it stays readable after the service instance is gone.
     */
    private static Intent lastIntent;
    /**
     * Static and shared by every instance. Listeners are matched by identity, and null entries are
     * skipped wherever the list is notified. Screens add and remove themselves on the main thread
     * while the worker notifies, so each notification walks a snapshot of the list.
     */
    private static List<ProgressListener> listeners = new CopyOnWriteArrayList<ProgressListener>();

    private String outputPath;
    private String processTitle;
    /**
     * Expected output length in milliseconds and the divisor for every percentage; it is 1 when
     * the start intent omits it.
     */
    private long durationMs;
    private FfmpegManager ffmpegRunner;
    private Command command;
    private Thread worker;
    /**
     * Set by stopProcessing. onProcessEnd checks it between steps, so a stopped run is reported as
     * CANCEL and not as success or failure.
     */
    private boolean cancelled;
    /**
     * Whether startForeground has already been called for this run. It decides between
     * startForeground and a plain notify.
     */
    private boolean foreground;
    private Class<?> parentActivity;
    /**
     * Set by callback.onStart on the worker side; destroyed on error or stop.
     */
    private Process process;
    private AlarmPlayer alarmPlayer;
    /**
     * Set when any output line contains the no-space message. It turns a failed run into
     * NO_LEFT_SPACE_ERROR for listeners.
     */
    private boolean noSpaceError = false;
    private boolean playEndBeep;
    private int notifIconId;
    private int launcherIconId;
    
    private RemoteViews remoteViews;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private final IBinder binder = new LocalBinder();
    /**
     * Handshake monitor: startWorker waits on it, and the worker notifies it once the process
     * starts or cannot start.
     */
    private final Object lock = new Object();

    private static final String PROGRESS_CHANNEL_ID = "com.galvolix.fmpegmediaconverter.PROGRESS_CHANNEL_ID";
    private static final String FINISH_CHANNEL_ID = "com.galvolix.fmpegmediaconverter.FINISH_CHANNEL_ID";
    /**
     * Progress and result notifications share this id, so the result replaces the progress entry.
     */
    private static final int NOTIFY_ID = 1;

    public class LocalBinder extends Binder {
    }

    public static interface ProgressListener {
        public void onStatusChanged(ConvertService.Status status);
        public void onTitleChanged(String title);
        public void onProgress(String timeText, int percent, long timeMs);
        public void onSuccess(String outputPath);
    }

    public static enum Status {
        SUCCESS,
        FAIL,
        NO_LEFT_SPACE_ERROR,
        CANCEL,
        PROCESSING
    }

    /**
     * Create the intent of this service to stop processing
     *
     * @param ctx - Current context
     * @return the intent of this service
     */
    public static Intent createStopIntent(Context ctx) {
        Intent intent = new Intent(ctx, ConvertService.class);
        intent.setAction(ACTION_STOP_SERVICE);
        return intent;
    }

    /**
     * Create the intent to start processing
     *
     * @param ctx - Current context
     * @param args - The arguments to use for processing
     * @return - the intent of this service
     */
    public static Intent createStartIntent(Context ctx, Bundle args) {
        Intent intent = new Intent(ctx, ConvertService.class);
        intent.setAction(ACTION_START_SERVICE);
        if(args != null)
            intent.putExtras(args);
        return intent;
    }

    public static Intent getLastIntent() {
        return lastIntent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused. Clients drive the service through intents and the static listener
        // list.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a running conversion when the service goes away. If idle, it only sets cancelled.
        stopProcessing();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Notifications are cleared only when no run is active, so a conversion in progress keeps
        // its foreground notification.
        if(idle)
            getNotificationManager().cancelAll();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            handleIntent(intent);
        }
        // The system will not recreate the service with a null intent after killing it; a null
        // intent is ignored above anyway.
        return Service.START_NOT_STICKY;
    }

    private void handleIntent(final Intent intent) {
        String action = intent.getAction();
        if(ACTION_START_SERVICE.equals(action)) {
            // A start intent that arrives while a run is active is dropped silently.
            if(idle) {
                command = intent.getParcelableExtra(ARG_COMMAND);

                // Without a command there is nothing to run, so listeners get FAIL and the service
                // stops before any state is changed.
                if(command == null) {
                    for(ProgressListener l : listeners) {
                        if(l!=null)
                            l.onStatusChanged(Status.FAIL);
                    }
                    stopSelf();
                    return;
                }

                playEndBeep = intent.getBooleanExtra(ARG_PLAY_END_BEEP,true);
                outputPath = intent.getStringExtra(ARG_OUT_PATH);
                // With the default of 1 ms, any reported time above 1 ms is capped at 100%.
                durationMs = intent.getLongExtra(ARG_OUT_DURATION, 1);
                parentActivity = (Class<?>) intent.getSerializableExtra(ARG_PARENT_CLASS);
                processTitle = intent.getStringExtra(ARG_PROCESS_TITLE);
                notifIconId = intent.getIntExtra(ARG_NOTIF_ICON_ID,0);
                // Looked up by name; getIdentifier yields 0 if no such mipmap exists.
                launcherIconId = getResources().getIdentifier("ic_launcher", "mipmap", getPackageName());

                if(TextUtils.isEmpty(processTitle))
                    processTitle = getString(AppResources.ResString.fmc_notif_ticker_processing);

                // Per-run state is reset here, otherwise a percent or time text left from the
                // previous run could suppress the first update of this one.
                lastIntent = intent;
                noSpaceError = false;
                lastPercent = -1;
                lastTimeText = "";

                for(ProgressListener l : listeners) {
                    if(l!=null)
                        l.onTitleChanged(processTitle);
                }

                startWorker();
            }
        } else if(ACTION_STOP_SERVICE.equals(action)) {
            stopProcessing();
        }
    }

    /**
     * Synchronized on this, the same monitor parseProgress holds. PROCESSING refreshes the
     * progress view only while a run is active; any other status leaves the foreground, marks the
     * service idle and shows the result.
     */
    private void updateNotification(Status status, int percent) {
        synchronized (this) {
            if(remoteViews == null)
                remoteViews = new RemoteViews(getPackageName(), AppResources.ResLayout.fmc_notification_progress);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android O and later the channel must exist before a notification is posted to
                // it: progress uses one channel, results the other.
                createChannel(status==Status.PROCESSING? PROGRESS_CHANNEL_ID : FINISH_CHANNEL_ID);
            }
            if(status == Status.PROCESSING) {
                if(!idle)
                    updateProgress(percent);
            } else {
                stopForeground(true);
                foreground = false;
                idle = true;
                showResultNotification(status);
            }
        }
    }

    private int lastPercent = -1;
    private String lastTimeText = "";
    /**
     * A repeated percent is skipped, so the notification is rebuilt only when the integer value
     * changes.
     */
    public void updateProgress(int percent) {
            if(percent!=lastPercent) {
                lastPercent = percent;

                // Whenever the service is not in the foreground, a fresh builder is made and
                // foreground is reset. The build below therefore goes through startForeground
                // instead of notify.
                if(!foreground || notificationBuilder ==null){
                    notificationBuilder = new NotificationCompat.Builder(this, PROGRESS_CHANNEL_ID)
                            .setContent(remoteViews)
                            .setSmallIcon(notifIconId);
                    foreground = false;
                }

                //create the pending intent
                final Intent notificationIntent = new Intent(this, ConverterActivity.class);
                notificationIntent.putExtra("fromNotification", true);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(ConverterActivity.class);
                stackBuilder.addNextIntent(notificationIntent);
                // Request code 1 with FLAG_UPDATE_CURRENT makes every update reuse and refresh the
                // same pending intent.
                PendingIntent pendingIntent = stackBuilder.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);

                remoteViews.setViewVisibility(AppResources.ResId.progress_content, View.VISIBLE);
                remoteViews.setViewVisibility(AppResources.ResId.finishing_content, View.INVISIBLE);
                notificationBuilder.setContentIntent(pendingIntent);
                notificationBuilder.setTicker(processTitle);

                remoteViews.setTextViewText(AppResources.ResId.title, processTitle);
                remoteViews.setTextViewText(AppResources.ResId.summary, getString(AppResources.ResString.fmc_notif_summary_progress));
                remoteViews.setImageViewResource(AppResources.ResId.small_icon_container, launcherIconId);
                remoteViews.setTextViewText(AppResources.ResId.tv_convert_current, "" + percent + "%");
                // The bar's maximum is fixed at 100, so percent maps directly onto it.
                remoteViews.setProgressBar(AppResources.ResId.progress_bar, 100, percent, false);
                remoteViews.setTextViewText(AppResources.ResId.tv_convert_total, "" + 100 + "%");
                remoteViews.setTextViewText(AppResources.ResId.process_title, processTitle);

                Notification progressNotif = null;
                try{
                    progressNotif = notificationBuilder.build();

                    // The first successful build promotes the service to the foreground; later
                    // builds only replace the notification with the same id.
                    if(!foreground) {
                        Logger.info("ProcessNotification::", "startForeground: " + percent);
                        startForeground(NOTIFY_ID, progressNotif);
                        foreground = true;
                    }
                    else {
                        Logger.info("ProcessNotification::", "notify: " + percent);
                        getNotificationManager().notify(NOTIFY_ID, progressNotif);
                    }
                }
                catch (Throwable t){
                    // notification failures are ignored
                }
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel(String channel_id) {
        NotificationChannel channel= getNotificationManager().getNotificationChannel(channel_id);
        if (channel==null) {
            boolean progressChannel = PROGRESS_CHANNEL_ID.equals(channel_id);

            String channelName = progressChannel ? getString(AppResources.ResString.fmc_main_channel_name) : getString(AppResources.ResString.fmc_secondary_channel_name);
            final NotificationChannel notificationChannel = new NotificationChannel(channel_id,
                    channelName,
                    progressChannel ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Posts the final notification on the finish channel, reusing remoteViews with the progress
     * section hidden. SUCCESS opens a chooser to view outputPath; FAIL and CANCEL reopen
     * parentActivity.
     */
    public void showResultNotification(Status status) {
        try {
            notificationBuilder = new NotificationCompat.Builder(this, FINISH_CHANNEL_ID).setContent(remoteViews).setSmallIcon(notifIconId);

            Intent destIntent = new Intent(this, parentActivity);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntent(destIntent);
            PendingIntent parentPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent playIntent = FileHelper.createViewIntent(this, outputPath);
            PendingIntent playPendingIntent = PendingIntent.getActivity(this, 0,
                    Intent.createChooser(playIntent, getString(AppResources.ResString.fmc_open_using)),
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            remoteViews.setViewVisibility(AppResources.ResId.progress_content, View.INVISIBLE);
            remoteViews.setViewVisibility(AppResources.ResId.finishing_content, View.VISIBLE);
            remoteViews.setImageViewResource(AppResources.ResId.small_icon_container, launcherIconId);
            switch (status) {
                case SUCCESS:
                    notificationBuilder.setTicker(getString(AppResources.ResString.fmc_notif_ticker_completed));
                    remoteViews.setTextViewText(AppResources.ResId.title, getString(AppResources.ResString.fmc_convert_process_completed));
                    remoteViews.setTextViewText(AppResources.ResId.summary, getString(AppResources.ResString.fmc_notif_summary_click_to_play));
                    notificationBuilder.setContentIntent(playPendingIntent);
                    break;

                case FAIL:
                    notificationBuilder.setTicker(getString(AppResources.ResString.fmc_notif_ticker_failed));
                    remoteViews.setTextViewText(AppResources.ResId.title, getString(AppResources.ResString.fmc_notif_title_failed));
                    remoteViews.setTextViewText(AppResources.ResId.summary, getString(AppResources.ResString.fmc_notif_summary_click_here));
                    notificationBuilder.setContentIntent(parentPendingIntent);
                    break;

                case CANCEL:
                    notificationBuilder.setTicker(getString(AppResources.ResString.fmc_notif_ticker_canceled));
                    remoteViews.setTextViewText(AppResources.ResId.title, getString(AppResources.ResString.fmc_notif_title_canceled));
                    remoteViews.setTextViewText(AppResources.ResId.summary, getString(AppResources.ResString.fmc_notif_summary_click_here));
                    notificationBuilder.setContentIntent(parentPendingIntent);
                    break;
            }
            // The result notification dismisses itself when tapped.
            notificationBuilder.setAutoCancel(true);
            getNotificationManager().notify(NOTIFY_ID, notificationBuilder.build());
        }
        catch (Throwable t) {
            // notification failures are ignored
        }
    }

    public static boolean isRunning() {
        return !idle;
    }

    /**
     * Adds by identity, so the same object is never added twice. Objects that are not a
     * ProgressListener, including null, fail the instanceof test and are skipped.
     */
    public static void addListener(Object asListener) {
        if(!hasListener(asListener) && asListener instanceof ProgressListener)
            listeners.add((ProgressListener) asListener);
    }

    /**
     * Only ffmpeg status lines starting with frame= or size= count. Example: "frame= 100
     * time=00:01:30.50" gives 90500 ms; with durationMs 181000 that is 50%. Past 100% the value is
     * capped and the time text becomes the formatted duration. A time text equal to the last one
     * is logged and dropped.
     */
    private void parseProgress(String output) {
        synchronized (this){
            if(output!=null) {
                String line = output.toLowerCase().trim();
                if(!line.startsWith("frame=") && !line.startsWith("size="))
                    return;

                // The lookbehind skips "time=" and captures any spaces, digits, colons and dots
                // that follow; the later trim removes the spaces.
                Pattern p = Pattern.compile("(?<=time=)[ ]*[\\d:.]*");
                Matcher m = p.matcher(line);
                if(m.find()) {
                    String timeText = m.group().trim();
                    double millis = parseTimeMillis(timeText);
                    if(millis<0)
                        return;
                    // Double division: a durationMs of zero with a positive time gives Infinity,
                    // which the cap below turns into 100.
                    double percent = (millis / durationMs)*100.0f;
                    if(percent > 100) {
                        percent = 100;
                        timeText = FileHelper.formatTime("HH:mm:ss.SS",durationMs);
                    }
                    if(!(percent<0) && !timeText.equalsIgnoreCase(lastTimeText)) {
                        lastTimeText = timeText;
                        updateNotification(Status.PROCESSING, (int) percent);
                        for(ProgressListener l : listeners) {
                            if(l!=null)
                                l.onProgress(timeText,(int) percent, durationMs);
                        }
                    }
                    else
                        Logger.info("shell:no change:",lastTimeText + ", " + timeText);
                }
            }
        }
    }

    /**
     * Matches by identity. The copy-on-write iterator walks a snapshot, so removing inside the
     * loop does not disturb the iteration.
     */
    public static void removeListener(Object listener) {
        Iterator<ProgressListener> iterator = listeners.iterator();
        while(iterator.hasNext()) {
            ProgressListener l = iterator.next();
            if(l == listener) {
                listeners.remove(l);
                Logger.info("Unregister::","removed");
            }
        }
        Logger.info("Unregister::","finished: " + listeners.size());
    }

    public static boolean hasListener(Object listener) {
        for(ProgressListener l : listeners) {
            if(l == listener)
                return true;
        }
        return false;
    }

    /**
     * Splits on colons and needs at least three fields; fields after the third are ignored.
     * "00:01:30.50" becomes 0 + 60 + 30.5 = 90.5 s, which is 90500 ms. Fewer fields, or an empty
     * or non-numeric field, returns -1, which parseProgress drops.
     */
    private double parseTimeMillis(String s) {
        double millis = -1;
        if(s == null)
            s = "";
        String[] times = s.split(":");
        if(times.length >= 3){
            try {
                double hor = Double.parseDouble(times[0]) * 60 * 60;
                double min = Double.parseDouble(times[1]) * 60;
                double sec = Double.parseDouble(times[2]);
                millis = (hor+min+sec) * 1000;
            } catch(NumberFormatException ex) {
                // unparsable time, keep -1
            }
        }
        return millis;
    }

    /**
     * Finishes a run from callback.onExit or from a worker startup failure. cancelled is checked
     * after each slow step because stopProcessing may run at the same time and then owns the
     * CANCEL report.
     */
    private void onProcessEnd(boolean hasError) {
        if(cancelled)
            return;

        if(hasError) {
            if(process!=null)
                process.destroy();
        }

        if(cancelled)
            return;

        try {
            // A bounded wait of up to 200 ms, so a worker that hangs cannot stall the finish.
            worker.join(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if(cancelled)
            return;

        idle = true;
        if(hasError) {
            updateNotification(Status.FAIL, -1);
            // A failed run's output file is deleted; a successful one is handed to
            // FileHelper.scanFile.
            FileHelper.deleteFile(outputPath);
        }else {
            updateNotification(Status.SUCCESS, -1);
            FileHelper.scanFile(this, outputPath);
        }
        
        playEndAlert();
        for(ProgressListener l : listeners) {
            if(l!=null)
                if(hasError)
                    l.onStatusChanged(noSpaceError ? Status.NO_LEFT_SPACE_ERROR : Status.FAIL);
                else
                    l.onSuccess(outputPath);
        }

        stopSelf();
    }

    /**
     * Bridges the ffmpeg process to the service: onStart stores the process and wakes startWorker,
     * onOutput feeds non-blank lines to the no-space check and parseProgress, and onExit treats
     * any nonzero exit code as an error.
     */
    private ShellObserver callback = new ShellObserver() {
        @Override
        public void onStart(Process process) {
            ConvertService.this.process = process;
            try
            {
                // notifyAll must hold the monitor of lock; without it the call would throw
                // IllegalMonitorStateException.
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
            catch (IllegalMonitorStateException illegalMonitorStateException)
            {
            }
        }

        @Override
        public void onOutput(String line) {
            if(!TextUtils.isEmpty(line) && !TextUtils.isEmpty(line.trim())) {
                Logger.info("Shell::",line);
                if(line.toLowerCase().contains(noSpaceMessage)) {
                    noSpaceError = true;
                }
                parseProgress(line);
            }
        }

        @Override
        public void onExit(int exitCode) {
            ConvertService.this.onProcessEnd(exitCode != 0);
        }
    };

    /**
     * Runs on the thread that handled the intent and blocks it until the worker signals. Holding
     * lock from before start until wait means the worker's notifyAll, which needs the same lock,
     * can only run once this thread is waiting, so the wake-up cannot be missed. Requires
     * outputPath to be set.
     */
    private void startWorker() {
        synchronized (lock) {
            ensureOutputDir();
            worker = new Thread(conversionTask);
            worker.start();

            // wait until the process has started or failed to start
            try {
                lock.wait();
            } catch (InterruptedException e) {

            }

            // The run counts as active only after the wake-up, so a stop request before this point
            // finds the service idle.
            idle = false;
            cancelled = false;
        }
    }

    private void initAlarmPlayer() {
        if(alarmPlayer == null)
            alarmPlayer = new AlarmPlayer(this);
    }

    private NotificationManager getNotificationManager() {
        if(notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager;
    }
    
    /**
     * Sets cancelled first so a run that is ending stops reporting. The repeated idle checks
     * return early if another path has already finished the run. Otherwise it destroys the
     * process, interrupts and briefly joins the worker, deletes the partial output and reports
     * CANCEL.
     */
    private void stopProcessing() {
        cancelled = true;

        if(idle)
            return;

        if(process!=null)
            process.destroy();

        if(idle)
            return;

        if(worker!=null){
            worker.interrupt();
            try { worker.join(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if(idle)
            return;

        worker = null;
        process = null;

        FileHelper.deleteFile(outputPath);

        updateNotification(Status.CANCEL,-1);
        idle = true;
        for(ProgressListener l : listeners)
        {
            if(l!=null)
                l.onStatusChanged(Status.CANCEL);
        }
        stopSelf();
    }
    
    private void playEndAlert() {
        if(playEndBeep) {
            initAlarmPlayer();
            alarmPlayer.setSoundEnabled(true);
            alarmPlayer.setVibrateEnabled(true);
            alarmPlayer.setCloseOnComplete(true);
            alarmPlayer.refresh();
            alarmPlayer.playAlert();
        }
    }

    /**
     * Creates the parent folder of outputPath: "/sdcard/out/a.mp4" gives "/sdcard/out". A path
     * without a slash is treated as the folder itself. Requires outputPath to be non-null.
     */
    private void ensureOutputDir() {
        String path = outputPath;
        int index = path.lastIndexOf("/");
        if(index!=-1)
            path = path.substring(0,index);

        if (!TextUtils.isEmpty(path) && !new File(path).exists()) {
            Logger.info("Create dir::",""+new File(path).mkdirs());
        }
    }

    /**
     * Gets FfmpegManager on the first run and keeps it in ffmpegRunner for later runs. If it
     * cannot be obtained, or if run throws, the task wakes startWorker and ends the run as a
     * failure.
     */
    Runnable conversionTask = new Runnable() {
        @Override
        public void run() {
            if(ffmpegRunner==null) {
                try
                {
                    ffmpegRunner = FfmpegManager.getInstance(ConvertService.this);
                }
                catch(Throwable ex)
                {
                    try
                    {
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                    catch (IllegalMonitorStateException illegalMonitorStateException)
                    {
                    }
                    onProcessEnd(true);
                    return;
                }
            }
            try
            {
                ffmpegRunner.run(command, callback);
            }
            catch(Throwable ex)
            {
                // A command that fails before its process starts never reaches onStart, so
                // startWorker is woken here.
                synchronized (lock) {
                    lock.notifyAll();
                }
                onProcessEnd(true);
            }
        }
    };
}
