/*
 * Shortens a finished MP4 by copying its compressed samples into a new file, with no re-encoding.
 * Samples later than duration minus the cut are dropped. The result goes to a ".tmp" file beside
 * the original, which is replaced only when the copy completes and is non-empty; on any failure
 * the original stays as it was.
 */
package app.demon;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/** Cuts media after the recording has finished. */
final class Trim {
    private Trim() {}

    /** Trims a finished MP4 by copying packets; returns false if `f` is left untouched. */
    static boolean cutEnd(File f, long msToCut) {
        // A cut of zero or less, or a missing file, returns without touching anything.
        if (msToCut <= 0 || !f.exists()) return false;
        File out = new File(f.getPath() + ".tmp");
        MediaExtractor ex = new MediaExtractor();
        MediaMuxer mx = null;
        boolean started = false, ok = false;
        try {
            ex.setDataSource(f.getPath());
            int tracks = ex.getTrackCount();
            // Maps each extractor track to its muxer track, with -1 for tracks that are not
            // copied.
            int[] idx = new int[tracks];
            long duration = 0;
            // Starts at 1 MiB and grows to the largest KEY_MAX_INPUT_SIZE reported by any track.
            int buf = 1 << 20;
            mx = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            for (int i = 0; i < tracks; i++) {
                MediaFormat fmt = ex.getTrackFormat(i);
                String mime = fmt.getString(MediaFormat.KEY_MIME);
                idx[i] = -1;
                // Only audio and video tracks are kept; others stay unselected and are never read.
                if (mime == null || (!mime.startsWith("video/") && !mime.startsWith("audio/"))) continue;
                idx[i] = mx.addTrack(fmt);
                ex.selectTrack(i);
                if (fmt.containsKey(MediaFormat.KEY_DURATION))
                    duration = Math.max(duration, fmt.getLong(MediaFormat.KEY_DURATION));
                if (fmt.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                    buf = Math.max(buf, fmt.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
            }
            // Example: a duration of 10,000,000 µs with a 2000 ms cut gives a cutoff of 8,000,000
            // µs.
            long cutoff = duration - msToCut * 1000L; // last kept timestamp, in microseconds
            // At least one second must remain: a 2.5 s clip cut by 2000 ms gives a cutoff of
            // 500,000, which throws and returns false.
            if (duration <= 0 || cutoff < 1_000_000L) throw new IllegalStateException("too short to cut");

            mx.start();
            started = true;
            ByteBuffer sample = ByteBuffer.allocate(buf);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (;;) {
                ((Buffer) sample).clear();
                int n = ex.readSampleData(sample, 0);
                if (n < 0) break;
                long t = ex.getSampleTime();
                int track = ex.getSampleTrackIndex();
                // Late samples are skipped rather than ending the loop, because samples of the
                // tracks come interleaved and an earlier sample of another track may still follow.
                if (t <= cutoff && track >= 0 && idx[track] >= 0) {
                    info.offset = 0;
                    info.size = n;
                    info.presentationTimeUs = t;
                    // Only the sync flag is carried over, as the muxer's key-frame flag.
                    info.flags = (ex.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                            ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    mx.writeSampleData(idx[track], sample, info);
                }
                ex.advance();
            }
            mx.stop();
            // Cleared so that the finally block does not stop the muxer a second time.
            started = false;
            ok = true;
        } catch (Exception e) {
            ok = false;
        } finally {
            try { ex.release(); } catch (Exception ignored) {}
            if (mx != null) {
                // Stops only when start succeeded but the normal stop was not reached.
                if (started) try { mx.stop(); } catch (Exception ignored) {}
                try { mx.release(); } catch (Exception ignored) {}
            }
        }
        // The original is swapped out only after a successful, non-empty copy; otherwise the temp
        // file is removed and false tells the caller that f is unchanged.
        if (ok && out.length() > 0 && f.delete() && out.renameTo(f)) return true;
        out.delete();
        return false;
    }
}
