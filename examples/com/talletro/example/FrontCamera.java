/*
 * Plays a front camera in Robolectric runs. register adds a camera with fixed characteristics to
 * the shadow CameraManager. listenerOf pulls the frame listener out of a Camera2Proxy once the app
 * has started the camera, and deliver hands that listener a frame through a mocked ImageReader.
 * frame rotates an upright 720x1280 bitmap into a 1280x720 YUV_420_888 image, with the chroma
 * either in separate U and V planes or interleaved in one array that two buffers view.
 */
package com.talletro.example;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.util.Range;
import android.util.Size;

import com.miverix.palm.Camera2Proxy;

import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

/**
 * The phone's front camera, played by the run: a 1280x720 YUV_420_888 camera registered in
 * Robolectric's camera service, and frames made from a picture, handed to the frame listener the
 * app gave the camera.
 */
public final class FrontCamera {
    public static final int WIDTH = 1280;
    public static final int HEIGHT = 720;

    /** How the chroma of a frame is laid out. */
    public enum Layout { PLANAR, SEMI_PLANAR }

    private FrontCamera() {
    }

    /**
     * Registers camera "1" with a 4000x3000 active array and a single output size, WIDTH x HEIGHT,
     * so any stream the app sets up must be 1280x720. The context must hand out Robolectric's
     * shadowed CameraManager, and the camera exists only after this has run.
     */
    public static void register(Context context) {
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(cc);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(50, 3200));
        shadow.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 100_000_000L));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-4, 4));
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(WIDTH, HEIGHT)).build());
        shadow.set(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES, new int[] {0, 1});
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {0, 1, 4});
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("1", cc);
    }

    /** The listener the app handed the camera's ImageReader. */
    public static ImageReader.OnImageAvailableListener listenerOf(Object proxy) throws ReflectiveOperationException {
        // Reads a private Camera2Proxy field by reflection. It throws NoSuchFieldException if the
        // field is absent and IllegalArgumentException if proxy is not a Camera2Proxy, and it
        // returns null if the proxy has not set the field yet.
        Field field = Camera2Proxy.class.getDeclaredField("imageAvailableListener");
        field.setAccessible(true);
        return (ImageReader.OnImageAvailableListener) field.get(proxy);
    }

    /** One frame reaches the listener, as when the reader has an image ready. */
    public static void deliver(ImageReader.OnImageAvailableListener listener, Image image) {
        // Every other reader method returns Mockito defaults, so only acquireLatestImage yields
        // the frame; the listener runs synchronously on the calling thread.
        ImageReader reader = mock(ImageReader.class);
        when(reader.acquireLatestImage()).thenReturn(image);
        listener.onImageAvailable(reader);
    }

    /**
     * A sensor frame of an upright (portrait, 720x1280) picture: the sensor is turned 90 degrees,
     * so picture pixel (x, y) lands at frame row x, column WIDTH - 1 - y. Full-range BT.601;
     * rows padded by rowPadding bytes.
     */
    public static Image frame(Bitmap picture, Layout layout, int rowPadding) {
        // Each luma row is WIDTH bytes plus rowPadding unused ones; a padding of 16 gives a stride
        // of 1296.
        int yStride = WIDTH + rowPadding;
        int cw = WIDTH / 2, ch = HEIGHT / 2;
        byte[] y = new byte[yStride * HEIGHT];
        int[] pixels = new int[HEIGHT * WIDTH];
        // Reads 720 pixels per row for 1280 rows, so a smaller bitmap makes getPixels throw.
        picture.getPixels(pixels, 0, HEIGHT, 0, 0, HEIGHT, WIDTH);
        float[] u = new float[cw * ch];
        float[] v = new float[cw * ch];
        for (int row = 0; row < HEIGHT; row++) {
            for (int col = 0; col < WIDTH; col++) {
                // Frame pixel (row 0, col 0) reads pixels[1279 * 720], the picture's bottom-left
                // corner, and moving right along a frame row walks up the picture's left column.
                int c = pixels[(WIDTH - 1 - col) * HEIGHT + row];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                y[row * yStride + col] = (byte) Math.round(0.299f * r + 0.587f * g + 0.114f * b);
                // Each pixel of a 2x2 block adds a quarter to one shared index, so u and v end as
                // block averages; frame pixels (2,2), (2,3), (3,2) and (3,3) all feed index 1 *
                // 640 + 1 = 641.
                int ci = (row / 2) * cw + col / 2;
                u[ci] += (-0.168736f * r - 0.331264f * g + 0.5f * b) / 4;
                v[ci] += (0.5f * r - 0.418688f * g - 0.081312f * b) / 4;
            }
        }
        Image.Plane[] planes = new Image.Plane[3];
        planes[0] = new Plane(ByteBuffer.wrap(y), yStride, 1);
        if (layout == Layout.PLANAR) {
            int stride = cw + rowPadding;
            byte[] ub = new byte[stride * ch];
            byte[] vb = new byte[stride * ch];
            for (int i = 0; i < cw * ch; i++) {
                ub[(i / cw) * stride + i % cw] = chroma(u[i]);
                vb[(i / cw) * stride + i % cw] = chroma(v[i]);
            }
            planes[1] = new Plane(ByteBuffer.wrap(ub), stride, 1);
            planes[2] = new Plane(ByteBuffer.wrap(vb), stride, 1);
        } else {
            // Semi-planar layout: one array of 360 rows, each WIDTH + rowPadding bytes long. The U
            // of sample i sits at (i / 640) * stride + 2 * (i % 640), and its V is the byte after.
            int stride = WIDTH + rowPadding;
            byte[] uv = new byte[stride * ch];
            for (int i = 0; i < cw * ch; i++) {
                uv[(i / cw) * stride + 2 * (i % cw)] = chroma(u[i]);
                uv[(i / cw) * stride + 2 * (i % cw) + 1] = chroma(v[i]);
            }
            // Both buffers share uv with a pixel stride of 2 and are uv.length - 1 bytes long. U
            // covers uv[0] to uv[length - 2], and slice makes V start at uv[1].
            planes[1] = new Plane(ByteBuffer.wrap(uv, 0, uv.length - 1).slice(), stride, 2);
            planes[2] = new Plane(ByteBuffer.wrap(uv, 1, uv.length - 1).slice(), stride, 2);
        }
        return new Frame(planes);
    }

    /**
     * Adds 128 to the signed chroma and clamps it. A pure blue block averages u = 127.5, which
     * rounds to 256 and clamps to 255; a grey block gives 128.
     */
    private static byte chroma(float value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value + 128)));
    }

    /**
     * Fixed format and size, with zero timestamp, transform and scaling mode. close does nothing,
     * so one Frame can be delivered over and over, as HumanityJs.step does.
     */
    private static final class Frame extends Image {
        private final Plane[] planes;

        Frame(Plane[] planes) {
            this.planes = planes;
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return WIDTH;
        }

        @Override
        public int getHeight() {
            return HEIGHT;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }

    private static final class Plane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        Plane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
