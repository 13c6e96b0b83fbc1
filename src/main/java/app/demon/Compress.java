package app.demon;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Makes a smaller copy of a video before it is shared, when the file is
 *  over {@code LIMIT} bytes.  The copy is re-encoded with the
 *  {@code androidx.media3} Transformer at a bit rate aimed at
 *  {@code TARGET} bytes; if the result is still over the limit, the
 *  picture is made smaller and the bit rate lowered, up to
 *  {@code MAX_TRIES} tries. */
final class Compress {
    /** Files above this size are shrunk; the encoder aims at
     *  {@code TARGET}, a little under it. */
    static final long LIMIT = 11_000_000L;
    /**
     * The 1.5 MB gap under LIMIT is room for the encoder to overshoot; a result still over LIMIT
     * starts another try.
     */
    static final long TARGET = 9_500_000L;

    /** Short side the picture drops to when the bit rate is low. */
    static final int SMALL_SHORT_SIDE = 540;
    /** Lowest video bit rate we allow. */
    static final int MIN_VIDEO_BPS = 150 * 1000;
    /** Audio bit rate set aside when budgeting the video bits. */
    static final int AUDIO_BPS = 64 * 1000;
    /** At most four tries in all (the first plus three retries). */
    static final int MAX_TRIES = 4;

    private Compress() { }

    /** Whether this film must be made smaller before it is sent. */
    static boolean needed(Context c, Store.Item it) {
        // All three must hold, and the size test is strict: a file of exactly LIMIT bytes is sent
        // as it is.
        return it.video && Store.shareSmall(c) && it.file.length() > LIMIT;
    }

    /** The video bit rate that should make a file hit TARGET bytes:
     *  budget in bits-per-second = bits left for the picture once the
     *  sound takes its part.  Capped so a stupidly high rate is not
     *  asked of the encoder for a tiny clip. */
    static int videoBitrate(long durationMs, boolean hasAudio) {
        // Unknown or zero length gets the floor rate, which also avoids dividing by zero.
        if (durationMs <= 0) return MIN_VIDEO_BPS;
        // Bits over seconds: a 60 s clip gives 76,000,000 * 1000 / 60,000 = 1,266,666 bps. The
        // product fits a long.
        long bits = TARGET * 8 * 1000 / durationMs;
        bits -= hasAudio ? AUDIO_BPS : 0;
        // Floor 150 kbps, cap 50 Mbps, so the cast cannot overflow. A two-hour clip computes about
        // 10 kbps and is raised to the floor, so it can land over TARGET.
        return (int) Math.max(MIN_VIDEO_BPS, Math.min(bits, 50L * 1000 * 1000));
    }

    /** The short side to encode at: {@code SMALL_SHORT_SIDE} when the
     *  bit rate is low and the frame is larger than that, otherwise
     *  the frame's own short side. */
    static int targetShortSide(int bps, int shortSide) {
        // The threshold is 1.5 Mbps: a 60 s clip at about 1.2 Mbps from 1080p encodes at 540.
        if (bps < MIN_VIDEO_BPS * 10 && shortSide > SMALL_SHORT_SIDE) {
            return SMALL_SHORT_SIDE;
        }
        return shortSide;
    }

    /** Where the shrunken copy is written. */
    static File dir(Context c) {
        File base = c.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable; app-internal
        // storage is used then.
        if (base == null) base = c.getFilesDir();
        File d = new File(base, "share_tmp");
        // The mkdirs result is not checked; a failure shows up later when the encoder writes.
        d.mkdirs();
        return d;
    }

    /** Removes leftover shrink files from earlier runs. */
    static void clean(Context c) {
        // Every file in share_tmp is deleted, including a copy handed to done by an earlier job.
        File[] kept = dir(c).listFiles();
        if (kept != null) {
            for (File f : kept) f.delete();
        }
    }

    /** Lets the job be cancelled from the UI thread. */
    static final class Job {
        /**
         * Replaced on every try; cancel reaches the current one.
         */
        private Transformer transformer;
        private volatile boolean stopped;
        /**
         * Reset at the start of each try and set by both end callbacks; it ends the progress loop.
         */
        private volatile boolean finished;

        /** Stops the encoder; the callbacks then stay quiet. */
        void cancel() {
            // Set before cancelling so any callback the cancel triggers sees it and stays quiet.
            stopped = true;
            if (transformer != null) transformer.cancel();
        }
    }

    interface Listener {
        /** @p progress is 0..100 */
        void progress(int progress);
        /**
         * Each try writes the same file in share_tmp, so it is gone after the next clean.
         */
        void done(File smallFile);
        void failed(String messageForUser);
    }

    /** Starts shrinking @p src; all callbacks arrive on the main
     *  thread. */
    static Job start(Context c, File src, Listener l) {
        Job job = new Job();
        final Handler main = new Handler(Looper.getMainLooper());

        long dur;
        int w, h;
        boolean hasAudio, turned;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(src.getPath());
            // A missing key gives null, String.valueOf turns it into "null", and the parse then
            // throws, which is reported as unreadable.
            dur = Long.parseLong(String.valueOf(
                    mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            w = Integer.parseInt(String.valueOf(
                    mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
            h = Integer.parseInt(String.valueOf(
                    mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
            // The key holds "yes" when there is sound and null otherwise.
            hasAudio = "yes".equals(mmr.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
            // A quarter turn shows the stored frame on its side: its width and height swap.
            String rotation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            turned = "90".equals(rotation) || "270".equals(rotation);
        } catch (Exception e) {
            // Posted even on the main thread, so the caller holds the Job before any callback
            // arrives.
            main.post(() -> l.failed("unreadable video"));
            return job;
        } finally {
            // release can itself throw on some API levels; that must not hide the result.
            try { mmr.release(); } catch (Exception ignore) { }
        }
        final int bps = videoBitrate(dur, hasAudio);
        final int shortSide = Math.min(w, h);
        final int longSide = Math.max(w, h);
        // Whether the picture, as shown, is at least as tall as it is wide.
        final boolean upright = turned ? w >= h : h >= w;
        clean(c);
        final File out = new File(dir(c),
                src.getName().replaceAll("\\.mp4$", "") + "_small.mp4");
        // Building the Transformer on the main thread makes its listener run on the main looper. A
        // cancel before this runs starts nothing.
        main.post(() -> {
            if (job.stopped) return;
            run(c, src, out, job, main, l, 1, bps,
                    targetShortSide(bps, shortSide), shortSide, longSide, upright);
        });
        return job;
    }

    /** One try more drastically smaller. */
    static int shrink(int shortSide) {
        // Three quarters, rounded down to even, never under 240: 720 gives 540, 540 gives 404.
        return Math.max(240, shortSide * 3 / 4 & ~1);
    }

    /** The bit rate a retry should ask for, given the size the last
     *  try produced at @p bps: scaled towards TARGET with a 15 %
     *  safety margin.  Never above the rate that just produced the
     *  too-big file. */
    static int retryBitrate(int bps, long gotBytes) {
        // An empty result gives no size to scale from; the rate is kept and no division by zero
        // happens.
        if (gotBytes <= 0) return bps;
        // With 1,200,000 bps and 12,000,000 bytes got: 1.2M * 9.5/12 * 0.85 = 807,500 bps.
        return (int) Math.max(MIN_VIDEO_BPS,
                Math.min(bps, (long) (bps * (double) TARGET
                        / gotBytes * 0.85)));
    }

    private static void run(Context c, File src, File out, Job job, Handler main,
                            Listener l, int attempt, int bps, int targetShort,
                            int shortSide, int longSide, boolean upright) {
        try {
            // A half-written file from the previous try is cleared.
            out.delete();
            List<Effect> videoEffects = new ArrayList<>();

            // Scales only when the target is smaller; shortSide > 0 keeps the division safe.
            if (targetShort < shortSide && shortSide > 0) {
                // Presentation sets only the height: the scaled long
                // side for an upright clip, else the target short side.
                // The long side keeps the aspect and is kept even.
                float k = targetShort / (float) shortSide;
                // For 1920x1080 at 540: k = 0.5, newLong = round(480) * 2 = 960.
                int newLong = Math.max(2, Math.round(longSide * k / 2f) * 2);
                videoEffects.add(Presentation.createForHeight(
                        upright ? newLong : targetShort));
            }

            // No audio effects; the sound is only re-encoded to AAC.
            EditedMediaItem item = new EditedMediaItem.Builder(
                    MediaItem.fromUri(Uri.fromFile(src)))
                    .setEffects(new Effects(
                            Collections.emptyList(), videoEffects))
                    .build();
            // Cleared before the new Transformer exists so the new progress loop does not stop at
            // once.
            job.finished = false;
            job.transformer = new Transformer.Builder(c)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .setEncoderFactory(new DefaultEncoderFactory.Builder(c)
                            .setRequestedVideoEncoderSettings(
                                    new VideoEncoderSettings.Builder()
                                            .setBitrate(bps)
                                            .setBitrateMode(MediaCodecInfo
                                                    .EncoderCapabilities.BITRATE_MODE_CBR)
                                            .build())
                            .setEnableFallback(true)
                            .build())
                    .addListener(new Transformer.Listener() {
                        @Override
                        public void onCompleted(Composition cmp, ExportResult r) {
                            // Set first so the progress loop also stops for a cancelled job.
                            job.finished = true;
                            if (job.stopped) return;
                            long got = out.length();
                            if (got <= 0) {
                                l.failed("empty result");
                            } else if (got > LIMIT && attempt < MAX_TRIES) {
                                // Still over: shrink the picture again
                                // and ask for a rate steered at the
                                // reached size.
                                int next = Math.min(shrink(targetShort),
                                        targetShortSide(1, shortSide));
                                int nextBps = retryBitrate(bps, got);
                                // The next try starts after this callback has returned.
                                main.post(() -> {
                                    if (job.stopped) return;
                                    run(c, src, out, job, main, l, attempt + 1,
                                            nextBps, next, shortSide, longSide, upright);
                                });
                            } else {
                                // The last try is handed over even if it is still above LIMIT.
                                l.done(out);
                            }
                        }
                        @Override
                        public void onError(Composition cmp, ExportResult r,
                                            ExportException e) {
                            job.finished = true;
                            // The partial output is removed even when cancelled.
                            out.delete();
                            if (!job.stopped) {
                                l.failed(e.getMessage() != null
                                        ? e.getMessage() : "could not make the smaller copy");
                            }
                        }
                    })
                    .build();
            job.transformer.start(item, out.getPath());

            // Report 0..100 to the UI thread every 400 ms while running.
            final ProgressHolder holder = new ProgressHolder();
            // Ties this loop to this try; once a retry replaces the Transformer, the old loop ends
            // and only one polls.
            final Transformer mine = job.transformer;
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (job.stopped || job.finished
                            || job.transformer != mine) return;
                    // The holder is filled only when progress is available; otherwise nothing is
                    // reported this tick.
                    if (mine.getProgress(holder)
                            == Transformer.PROGRESS_STATE_AVAILABLE) {
                        l.progress(holder.progress);
                    }
                    main.postDelayed(this, 400);
                }
            }, 400);
        } catch (Exception e) {
            // Reported directly, on the main thread that run is posted to.
            l.failed(e.getMessage() != null
                    ? e.getMessage() : "could not make the smaller copy");
        }
    }
}
