/*
 * A foreground service that runs one screen-capture session from a MediaProjection grant. In a
 * picture session an ImageReader keeps the newest mirrored frame, and each shot request saves it
 * as a PNG after a delay. In a video session a three-second countdown leads into MediaRecorder
 * writing an MP4. The START, SHOT, STOP and END actions drive it, both from the caller and from
 * the notification's buttons. START must come first, because any other action reaching an instance
 * that is not the static live one just stops it. The state field moves IDLE → COUNT → REC → SAVING
 * → IDLE, and end() tears everything down.
 */
package app.demon;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class CaptureService extends Service {

    /**
     * Intent actions, dispatched in onStartCommand and also wrapped into notification
     * PendingIntents by act().
     */
    static final String A_START = "app.demon.START";
    static final String A_SHOT = "app.demon.SHOT";
    static final String A_STOP = "app.demon.STOP";
    static final String A_END = "app.demon.END";

    static final String X_CODE = "code", X_DATA = "data", X_PKG = "pkg";
    /**
     * A true X_AUTO extra makes the session a video session (endAfter) instead of a picture
     * session.
     */
    static final String X_MIC = "", X_AUTO = "auto";

    static final int IDLE = 0, COUNT = 1, REC = 2, SAVING = 3;

    private static final String CHANNEL = "session";
    private static final int NOTE_ID = 7001, DONE_ID = 7002;
    private static final int COUNTDOWN = 3;
    /**
     * Milliseconds between a shot request and the frame being grabbed in doShot.
     */
    private static final long SHOT_DELAY = 1900L;

    /**
     * The instance holding the running session, or null between sessions; it is volatile because
     * other threads read it.
     */
    static volatile CaptureService live;
    /**
     * Optional callback run by changed() after every visible change of session, state or saved
     * files.
     */
    static volatile Runnable onChanged;

    private int state = IDLE;
    private String pkg = "";
    private int shots;

    private MediaProjection proj;
    private ImageReader reader;
    private VirtualDisplay vd;
    private HandlerThread thread;
    /**
     * Newest frame from the reader, guarded by lock; the reader thread replaces it, doShot reads
     * it and end closes it.
     */
    private Image held;
    private final Object lock = new Object();
    /**
     * The video size is the screen size scaled down by measure() so its short side fits the
     * quality setting.
     */
    private int width, height, dpi, videoWidth, videoHeight;

    private MediaRecorder rec;
    private File recFile;
    private int countLeft;
    /**
     * Wall-clock start of recording, used as the notification chronometer base.
     */
    private long recStartWall;
    /**
     * ending makes end() tear down only once per instance.
     */
    private boolean mic, endAfter, ending;

    int state() {
        return state;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as an unknown action.
        String action = intent == null ? null : intent.getAction();
        if (A_START.equals(action)) {
            start(intent);
        } else if (live != this) {
            stopSelf();
        } else if (A_SHOT.equals(action)) {
            shot();
        } else if (A_STOP.equals(action)) {
            stopRec();
        } else if (A_END.equals(action)) {
            end();
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        return START_NOT_STICKY;
    }

    private void start(Intent intent) {
        // A running session keeps its own app, mic and mode.
        if (live == null) {
            pkg = intent.getStringExtra(X_PKG) == null ? "" : intent.getStringExtra(X_PKG);
            // The microphone is used only if it was requested and RECORD_AUDIO is granted, so
            // startFg never claims the microphone type without permission.
            mic = intent.getBooleanExtra(X_MIC, false)
                    && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
            endAfter = intent.getBooleanExtra(X_AUTO, false);
        }
        makeChannel();
        try {
            // The service is put in the foreground before the projection is requested, because
            // recent Android versions require a running media projection foreground service for
            // that call.
            startFg(note());
        } catch (RuntimeException e) {
            fail(e.getMessage());
            return;
        }
        if (live != null) return;

        int code = intent.getIntExtra(X_CODE, 0);
        Intent data = intent.getParcelableExtra(X_DATA);
        if (data == null) {
            fail("no permission");
            return;
        }
        try {
            MediaProjectionManager mgr =
                    (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            proj = mgr.getMediaProjection(code, data);
            proj.registerCallback(new MediaProjection.Callback() {
                // If the system or the user stops the projection, the session ends through end()
                // posted to Lib.MAIN.
                @Override public void onStop() { Lib.MAIN.post(CaptureService.this::end); }
            }, Lib.MAIN);

            measure();
            if (endAfter) {
                // Video session: the recorder surface is attached once the countdown ends
                vd = proj.createVirtualDisplay("demon", videoWidth, videoHeight, dpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, null, null, null);
            } else {
                thread = new HandlerThread("demon-pictures");
                thread.start();
                // Three buffers; one stays in held, so acquireLatestImage still has room to pick
                // up newer frames.
                reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3);
                reader.setOnImageAvailableListener(r -> {
                    Image im = null;
                    // Acquire failures, such as all buffers being checked out, just skip this
                    // frame.
                    try { im = r.acquireLatestImage(); } catch (Exception ignored) {}
                    if (im == null) return;
                    // Keep only the newest frame for the next picture
                    synchronized (lock) {
                        // Closing the previous frame returns its buffer to the reader; without it
                        // the three buffers would run out and no new frames would arrive.
                        if (held != null) held.close();
                        held = im;
                    }
                }, new Handler(thread.getLooper()));
                vd = proj.createVirtualDisplay("demon", width, height, dpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        reader.getSurface(), null, null);
            }
        } catch (Exception e) {
            fail(e.getMessage());
            return;
        }
        // live is set only after setup succeeded, so a failure above goes through fail() and end()
        // with live still null.
        live = this;
        if (endAfter) beginCount();
        else refreshNote();
        changed();
    }

    private void startFg(Notification n) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int t = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
            // On Q and later the type flags must match what is captured, so the microphone type is
            // added only for mic sessions.
            if (mic) t |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            startForeground(NOTE_ID, n, t);
        } else {
            startForeground(NOTE_ID, n);
        }
    }

    /**
     * Reads the real screen size, including system bars, and derives the video size. For example,
     * with quality 720 on a 1080×2400 screen, scale = 720/1080 ≈ 0.667, giving 720×1600. With
     * quality 1440 the scale clamps to 1, and the video stays 1080×2400.
     */
    private void measure() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect r = wm.getMaximumWindowMetrics().getBounds();
            width = r.width();
            height = r.height();
        } else {
            DisplayMetrics m = new DisplayMetrics();
            wm.getDefaultDisplay().getRealMetrics(m);
            width = m.widthPixels;
            height = m.heightPixels;
        }
        dpi = getResources().getDisplayMetrics().densityDpi;
        float scale = (float) Store.quality(this) / Math.min(width, height);
        scale = Math.min(1f, scale);
        videoWidth = even(Math.round(width * scale));
        videoHeight = even(Math.round(height * scale));
    }

    // Video encoders need even dimensions
    private static int even(int v) {
        // Clearing the low bit rounds down to even, and the minimum is 2. For example, 1561 →
        // 1560, and 1 → 0 → 2.
        return Math.max(2, v & ~1);
    }

    private void fail(final String why) {
        // Shows the reason, or "?" when the exception had no message, then tears the session down.
        Lib.MAIN.post(() -> Toast.makeText(getApplicationContext(),
                getString(R.string.rec_failed, why == null ? "?" : why),
                Toast.LENGTH_LONG).show());
        endAfter = false;
        end();
    }

    private void shot() {
        // Ignored during countdown, recording or saving; picture sessions stay IDLE, so only they
        // take shots.
        if (state != IDLE) return;
        // Each tap schedules its own doShot, so taps within the delay each produce a picture.
        Lib.MAIN.postDelayed(this::doShot, SHOT_DELAY);
    }

    private void doShot() {
        // Rechecked, because the session may have ended or changed during the delay.
        if (live != this || state != IDLE) return;
        Bitmap bm = null;
        synchronized (lock) {
            // The conversion happens under lock so the listener or end() cannot close the Image
            // mid-copy. The frame stays held, so a shot with no newer frame reuses it.
            if (held != null) bm = toBitmap(held);
        }
        if (bm == null) return;
        buzz();
        shots++;
        refreshNote();
        final Bitmap pic = bm;
        // The target file is chosen here, and the PNG is encoded and written on Lib.BG.
        final File f = Store.newFile(this, pkg, false);
        Lib.BG.execute(() -> {
            try (FileOutputStream out = new FileOutputStream(f)) {
                pic.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                // A failed write removes the partial file.
                f.delete();
            }
            pic.recycle();
            Lib.MAIN.post(CaptureService.this::changed);
        });
    }

    private static Bitmap toBitmap(Image im) {
        Image.Plane p = im.getPlanes()[0];
        ByteBuffer b = p.getBuffer();
        // The row stride in bytes divided by the pixel stride gives the pixels per row, including
        // padding. For example, width 1080 with a stride of 4352 bytes at 4 bytes per pixel gives
        // 1088, so an 1088-wide bitmap is filled and then cropped to 1080.
        int rowPixels = p.getRowStride() / p.getPixelStride();
        Bitmap raw = Bitmap.createBitmap(rowPixels, im.getHeight(), Bitmap.Config.ARGB_8888);
        // Rewinds so the copy starts at the first pixel.
        b.rewind();
        raw.copyPixelsFromBuffer(b);
        if (rowPixels == im.getWidth()) return raw;
        // Row padding: crop to the real image width
        Bitmap cropped = Bitmap.createBitmap(raw, 0, 0, im.getWidth(), im.getHeight());
        raw.recycle();
        return cropped;
    }

    private void beginCount() {
        if (state != IDLE) return;
        state = COUNT;
        // Ticks show 3, 2 and 1 one second apart; tick(0) then starts recording.
        tick(COUNTDOWN);
    }

    private void tick(int left) {
        // A pending tick exits if the session ended or the state left COUNT; end() during COUNT
        // resets the state to IDLE.
        if (live != this || state != COUNT) return;
        if (left <= 0) {
            startRec();
            return;
        }
        countLeft = left;
        refreshNote();
        Lib.MAIN.postDelayed(() -> tick(left - 1), 1000L);
    }

    private void startRec() {
        MediaRecorder r = null;
        try {
            recFile = Store.newFile(this, pkg, true);
            r = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? new MediaRecorder(this) : new MediaRecorder();
            // MediaRecorder requires sources before the output format, and encoders, sizes and
            // rates after it; reordering makes these calls throw.
            if (mic) r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            r.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (mic) {
                r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                r.setAudioEncodingBitRate(128000);
                r.setAudioSamplingRate(44100);
            }
            r.setVideoSize(videoWidth, videoHeight);
            r.setVideoFrameRate(30);
            // Four bits per pixel, clamped to 2–12 Mbit/s. For example, 720×1600 gives 4,608,000,
            // and 1080×2400 gives 10,368,000.
            long bps = (long) videoWidth * videoHeight * 4;
            r.setVideoEncodingBitRate((int) Math.max(2_000_000L, Math.min(12_000_000L, bps)));
            r.setOutputFile(recFile.getAbsolutePath());
            r.prepare();
            // The video display was created without a surface; the recorder's input surface is
            // attached after prepare() and before start().
            vd.setSurface(r.getSurface());
            r.start();
            rec = r;
            recStartWall = System.currentTimeMillis();
            state = REC;
            buzz();
        } catch (Exception e) {
            // On any failure the recorder is released, the file removed, and fail() ends the
            // session.
            if (r != null) {
                try { r.release(); } catch (Exception ignored) {}
            }
            if (recFile != null) recFile.delete();
            state = IDLE;
            fail(e.getMessage());
            return;
        }
        refreshNote();
        changed();
    }

    private void stopRec() {
        if (state != REC) return;
        // SAVING blocks new shots and countdowns and makes end() wait for finished().
        state = SAVING;
        refreshNote();
        final MediaRecorder r = rec;
        final File f = recFile;
        // rec is cleared so that the recorder belongs to the worker task alone.
        rec = null;
        Lib.BG.execute(() -> {
            boolean ok = true;
            try {
                // stop() throws when no valid data was recorded, so that recording counts as
                // failed.
                r.stop();
            } catch (RuntimeException e) {
                ok = false;
            }
            try {
                r.release();
            } catch (RuntimeException ignored) {
            }
            // Failed or empty files are deleted. Otherwise Store.trimSeconds seconds are cut from
            // the end; for example, 2 becomes 2000 ms for Trim.cutEnd.
            if (!ok || f.length() == 0) {
                f.delete();
            } else {
                int cut = Store.trimSeconds(CaptureService.this);
                if (cut > 0) Trim.cutEnd(f, cut * 1000L);
            }
            // Checked on the worker after trimming, so only an existing file is reported.
            final boolean saved = f.exists();
            Lib.MAIN.post(() -> finished(saved ? f : null));
        });
    }

    private void finished(File f) {
        // Results arriving after the session is gone are dropped.
        if (live != this) return;
        buzz();
        state = IDLE;
        if (f != null) postDone(f);
        changed();
        // Every recording ends the session, whether or not a file was saved.
        end();
    }

    private void end() {
        if (ending) return;
        // An end during recording first stops the recorder; finished() calls end() again once
        // saving is done.
        if (state == REC) {
            endAfter = true;
            stopRec();
            return;
        }
        if (state == SAVING) {
            endAfter = true;
            return;
        }
        ending = true;
        // The display is released before the reader, so nothing is written into a closed surface;
        // the projection stops after that.
        try { if (vd != null) vd.release(); } catch (Exception ignored) {}
        try { if (reader != null) reader.close(); } catch (Exception ignored) {}
        synchronized (lock) {
            if (held != null) {
                try { held.close(); } catch (Exception ignored) {}
                held = null;
            }
        }
        try { if (proj != null) proj.stop(); } catch (Exception ignored) {}
        // quitSafely lets callbacks already queued on the picture thread run first.
        if (thread != null) thread.quitSafely();
        live = null;
        state = IDLE;
        stopForeground(true);
        stopSelf();
        changed();
    }

    @Override
    public void onDestroy() {
        // If destroyed while still live, the flags are reset; forcing IDLE makes end() skip the
        // stop and wait branches and tear down at once.
        if (live == this) {
            ending = false;
            endAfter = false;
            state = IDLE;
            end();
        }
        super.onDestroy();
    }

    private void changed() {
        // The volatile callback is read once, so it cannot change between the null check and the
        // call.
        Runnable r = onChanged;
        if (r != null) r.run();
    }

    private void makeChannel() {
        NotificationManager mgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Low importance keeps the ongoing notification silent; recreating the channel on each
        // START is allowed.
        NotificationChannel ch = new NotificationChannel(CHANNEL,
                getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW);
        ch.setDescription(getString(R.string.channel_note));
        mgr.createNotificationChannel(ch);
    }

    private PendingIntent act(String action, int code) {
        Intent i = new Intent(this, CaptureService.class).setAction(action);
        // The request codes keep each body target and button as a separate PendingIntent.
        return PendingIntent.getService(this, code, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification.Action action(int title, String action, int code) {
        return new Notification.Action.Builder(
                Icon.createWithResource(this, R.drawable.ic_rec),
                getString(title), act(action, code)).build();
    }

    private PendingIntent open() {
        Intent i = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 0, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Built from the current state. In the countdown, tapping the body ends the session; while
     * recording, it stops the recording; when ready, it takes a picture. While saving there are no
     * buttons, and the body opens MainActivity.
     */
    private Notification note() {
        String who = Apps.label(this, pkg);
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_rec)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(open());
        switch (state) {
            case COUNT:
                b.setContentTitle(getString(R.string.n_count, countLeft))
                        .setContentText(getString(R.string.n_count_text))
                        .setContentIntent(act(A_END, 12));
                b.addAction(action(R.string.a_end, A_END, 5));
                break;
            case REC:
                b.setContentTitle(getString(R.string.n_rec, who))
                        .setContentText(getString(R.string.n_rec_text))
                        .setUsesChronometer(true)
                        .setWhen(recStartWall)
                        .setShowWhen(true)
                        .setContentIntent(act(A_STOP, 13));
                b.addAction(action(R.string.a_stop, A_STOP, 4));
                break;
            case SAVING:
                b.setContentTitle(getString(R.string.n_saving));
                break;
            default:
                b.setContentTitle(getString(R.string.n_ready, who))
                        .setContentText(shots > 0
                                ? getString(R.string.n_shots_text, shots)
                                : getString(R.string.n_ready_text))
                        .setContentIntent(act(A_SHOT, 11));
                b.addAction(action(R.string.a_picture, A_SHOT, 1));
                b.addAction(action(R.string.a_end, A_END, 5));
                break;
        }
        return b.build();
    }

    private void refreshNote() {
        NotificationManager mgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mgr.notify(NOTE_ID, note());
    }

    /**
     * DONE_ID differs from NOTE_ID, so this notice survives stopForeground removing the session
     * notification.
     */
    private void postDone(File f) {
        Notification n = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_rec)
                .setAutoCancel(true)
                .setContentIntent(open())
                .setContentTitle(getString(R.string.n_done))
                .setContentText(Apps.label(this, pkg))
                .build();
        NotificationManager mgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mgr.notify(DONE_ID, n);
    }

    private void buzz() {
        try {
            Vibrator v = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? ((VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator()
                    : (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // A 70 ms pulse; a missing vibrator or a failure is ignored.
            v.vibrate(VibrationEffect.createOneShot(70, VibrationEffect.DEFAULT_AMPLITUDE));
        } catch (Exception ignored) {
        }
    }

}
