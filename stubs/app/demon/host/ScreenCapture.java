// Stand-in for the phone's screen capture, which Robolectric (the app's host here) lacks:
// Robolectric shadows for the screen-capture consent, the projection, its virtual display, the
// frames an ImageReader gets from it and the recorder's file. Used by the tests and the start.
package app.demon.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class ScreenCapture {
    /** The colour of the stand-in screen that every display shows. */
    public static int screen = 0xFF2E7D32;

    /** What the recorder writes: frames of this many bytes, 30 a second. */
    static final int FRAME_BYTES = 1000, FRAME_US = 1_000_000 / 30;

    private ScreenCapture() {}

    /** The consent: a granted one gives a projection. */
    @Implements(MediaProjectionManager.class)
    public static class Manager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK || data == null) return null;
            return Shadow.newInstanceOf(MediaProjection.class);
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        private MediaProjection.Callback callback;
        private Handler handler;

        @Implementation
        protected void registerCallback(MediaProjection.Callback c, Handler h) {
            callback = c;
            handler = h;
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi,
                int flags, Surface surface, VirtualDisplay.Callback cb, Handler h) {
            VirtualDisplay vd = Shadow.newInstanceOf(VirtualDisplay.class);
            vd.setSurface(surface);
            return vd;
        }

        /** As the system does, a stopped projection tells its callback. */
        @Implementation
        protected void stop() {
            MediaProjection.Callback c = callback;
            callback = null;
            if (c == null) return;
            if (handler == null) c.onStop();
            else handler.post(c::onStop);
        }
    }

    /** Shows the stand-in screen into the surface it is handed. */
    @Implements(VirtualDisplay.class)
    public static class Display {
        @Implementation
        protected void setSurface(Surface s) {
            if (s == null) return;
            Canvas c = s.lockCanvas(null);
            c.drawColor(screen);
            s.unlockCanvasAndPost(c);
        }

        /** Holds nothing that the system would free. */
        @Implementation
        protected void release() {
        }
    }

    /** A frame from the stand-in display: one RGBA plane with the screen's pixels. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject Image image;

        @Implementation
        protected Image.Plane[] getPlanes() {
            Bitmap bm = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
            bm.eraseColor(screen);
            // The plane reads in native order, as this host's Bitmap takes its pixels
            ByteBuffer b = ByteBuffer.allocate(bm.getByteCount()).order(ByteOrder.nativeOrder());
            bm.copyPixelsToBuffer(b);
            b.rewind();
            Object plane = ReflectionHelpers.callConstructor(
                    ReflectionHelpers.loadClass(Image.class.getClassLoader(),
                            "android.media.ImageReader$SurfaceImage$SurfacePlane"),
                    ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, image.getWidth() * 4),
                    ClassParameter.from(int.class, 4),
                    ClassParameter.from(ByteBuffer.class, b));
            return new Image.Plane[]{(Image.Plane) plane};
        }
    }

    /** The recorder: on stop its file gets a frame for each 1/30 s recorded. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        private long started;

        @Override
        @Implementation
        protected void start() {
            super.start();
            started = SystemClock.uptimeMillis();
        }

        @Override
        @Implementation
        protected void stop() {
            int frames = (int) ((SystemClock.uptimeMillis() - started) * 1000 / FRAME_US);
            super.stop();
            byte[] frame = new byte[FRAME_BYTES];
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                for (int i = 0; i < frames; i++) {
                    Arrays.fill(frame, (byte) i);
                    out.write(frame);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Reads a recorder's file back: one H.264 track, a frame a sample, key frames each second. */
    @Implements(MediaExtractor.class)
    public static class Extractor {
        private byte[] data = new byte[0];
        private int next = -1;

        @Implementation
        protected void setDataSource(String path) throws IOException {
            data = Files.readAllBytes(Paths.get(path));
        }

        @Implementation
        protected int getTrackCount() {
            return 1;
        }

        @Implementation
        protected MediaFormat getTrackFormat(int i) {
            MediaFormat f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360);
            f.setLong(MediaFormat.KEY_DURATION, (long) frames() * FRAME_US);
            f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, FRAME_BYTES);
            return f;
        }

        private int frames() {
            return data.length / FRAME_BYTES;
        }

        @Implementation
        protected void selectTrack(int i) {
            next = 0;
        }

        @Implementation
        protected int readSampleData(ByteBuffer buf, int offset) {
            if (next < 0 || next >= frames()) return -1;
            buf.position(offset);
            buf.put(data, next * FRAME_BYTES, FRAME_BYTES);
            buf.flip();
            return FRAME_BYTES;
        }

        @Implementation
        protected long getSampleTime() {
            return next < 0 || next >= frames() ? -1 : (long) next * FRAME_US;
        }

        @Implementation
        protected int getSampleTrackIndex() {
            return next < 0 || next >= frames() ? -1 : 0;
        }

        @Implementation
        protected int getSampleFlags() {
            return next % 30 == 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
        }

        @Implementation
        protected boolean advance() {
            if (next < 0 || next >= frames()) return false;
            next++;
            return next < frames();
        }
    }
}
