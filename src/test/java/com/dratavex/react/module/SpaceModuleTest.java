/*
 * Exercises SpaceModule through a JsHost under Robolectric: storage and app queries, the bundle-id
 * check, video rotation, image compression, marker combining, EXIF orientation and the WebView
 * debug switch. Platform pieces are faked with ShadowStatFs, ShadowMediaExtractor and
 * ShadowMediaCodec, a SecurityManager that intercepts System.exit and a static Mockito mock of
 * WebView. save and photo supply image files and bitmaps, and assertColour compares pixels loosely
 * because JPEG encoding and scaling shift colours.
 */
package com.dratavex.react.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Sets the screen at 720x1280 px (360x640 dp at density 2), the size that the expected results in
 * combinesAPhotoWithAMarker are worked out from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SpaceModuleTest {
    private final JsHost host = new JsHost();
    private final SpaceModule module = host.module("SpaceModule");

    /**
     * Each call leaves a new temp file whose suffix matches the format; quality goes straight to
     * Bitmap.compress.
     */
    private File save(Bitmap bitmap, Bitmap.CompressFormat format, int quality) throws IOException {
        File file = File.createTempFile("image", format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, quality, out);
        }
        return file;
    }

    /** A photo whose top half is blue and bottom half green. */
    private static Bitmap photo(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.GREEN);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // Painting green first and then blue over rows 0 to height/2 gives the two halves; for a
        // 60x40 photo the split falls at row 20.
        canvas.drawRect(0, 0, width, height / 2f, blue);
        return bitmap;
    }

    private static void assertColour(int expected, Bitmap bitmap, int x, int y) {
        int pixel = bitmap.getPixel(x, y);
        String at = x + "," + y + ": " + Integer.toHexString(pixel);
        // Alpha is not compared and each channel may be off by up to 39, so a slightly shifted
        // blue still passes after JPEG compression.
        assertTrue(at, Math.abs(Color.red(pixel) - Color.red(expected)) < 40);
        assertTrue(at, Math.abs(Color.green(pixel) - Color.green(expected)) < 40);
        assertTrue(at, Math.abs(Color.blue(pixel) - Color.blue(expected)) < 40);
    }

    @Test
    public void givesStorageNameAndVersion() {
        // Registers 100 total, 20 free and 10 available blocks; with the shadow's 4096-byte block
        // the expected size is 10 × 4096 = 40960, given as a string.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 10);
        assertEquals(String.valueOf(10L * 4096), JsHost.calledBack(module::getSDAvailableSize));
        assertEquals("Dratavex", JsHost.calledBack(module::getAppName));
        assertEquals("1.2.0", JsHost.calledBack(module::getVersionInfo));
        assertEquals(Locale.getDefault().getLanguage(), JsHost.calledBack(module::getCurrentLocale));
    }

    @Test
    public void checkBundleIdEndsTheProcessForAnotherId() {
        // A matching id must return normally, before any exit guard is installed.
        module.checkBundleId("com.example.app");
        SecurityManager previous = System.getSecurityManager();
        // The manager allows every permission except exit, turning System.exit into a
        // SecurityException carrying the status, so the test process keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            module.checkBundleId("com.other.app");
            throw new AssertionError("the process went on");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restoring the previous manager keeps the exit guard from reaching later tests.
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void rotatesAVideoIntoANewMp4() throws IOException {
        // Seeded bytes make the samples repeatable, and 3000 of them exceed one 1024-byte codec
        // buffer.
        byte[] samples = new byte[3000];
        new Random(1).nextBytes(samples);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/videos/in.mp4"),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480), samples);
        List<MediaFormat> configured = new ArrayList<>();
        // The fake encoder copies each input buffer to its output unchanged, so the written file
        // can be compared byte for byte, and onConfigured records the format the module
        // configures.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface,
                            android.media.MediaCrypto crypto, int flags) {
                        configured.add(format);
                    }
                }));
        File output = new File((String) JsHost.resolved(p -> module.rotateVideo("/videos/in.mp4", p)));
        assertEquals(host.context.getExternalFilesDir(null), output.getParentFile());
        assertTrue(output.getName().endsWith(".mp4"));
        // The 640x480 source must be encoded as 480x640 with rotation 90, its width and height
        // swapped.
        assertEquals(480, configured.get(0).getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(640, configured.get(0).getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(90, configured.get(0).getInteger(MediaFormat.KEY_ROTATION));
        assertArrayEquals(samples, Files.readAllBytes(output.toPath()));

        // A path the extractor has no track for must end in a rejection with an exception.
        Promise missing = mock(Promise.class);
        module.rotateVideo("/videos/missing.mp4", missing);
        verify(missing).reject(any(Exception.class));
    }

    @Test
    public void compressesLargeImagesOnly() throws IOException {
        Bitmap noise = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
        Random random = new Random(2);
        for (int y = 0; y < 800; y++) {
            for (int x = 0; x < 800; x++) {
                // OR-ing in 0xff000000 makes every pixel opaque; random colours keep PNG from
                // shrinking the image, so the file passes the 102400-byte mark checked below.
                noise.setPixel(x, y, random.nextInt() | 0xff000000);
            }
        }
        File large = save(noise, Bitmap.CompressFormat.PNG, 100);
        assertTrue(large.length() > 100 * 1024);
        File compressed = new File((String) JsHost.resolved(p -> module.compressImagePromise(large.getPath(), p)));
        assertTrue(compressed.length() < large.length());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding only the bounds reads the format from the header without building a bitmap,
        // enough to confirm the output is JPEG.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(compressed.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);

        String small = save(photo(40, 40), Bitmap.CompressFormat.JPEG, 90).getPath();
        // A 40x40 JPEG comes back from the callback variant as the same path; compressVideoPromise
        // likewise resolves a missing path unchanged.
        assertEquals(small, JsHost.calledBack(c -> module.compressImage(small, c)));
        assertEquals("/nowhere.jpg", (String) JsHost.resolved(p -> module.compressVideoPromise("/nowhere.jpg", p)));

        Promise missing = mock(Promise.class);
        module.compressImagePromise("/nowhere.jpg", missing);
        verify(missing).reject(any(Throwable.class));
        // The callback variant reports a missing file by invoking the callback with no arguments.
        Callback missingCallback = mock(Callback.class);
        module.compressImage("/nowhere.jpg", missingCallback);
        verify(missingCallback).invoke();
    }

    /**
     * One shape for the four combine methods, so the case table can hold them as method
     * references.
     */
    private interface Combine {
        void run(String base, String marker, float width, float height, float x, float y, Promise promise);
    }

    /**
     * Places a solid red 20x20 PNG marker at 10,20 with size 20x20 on a base saved as JPEG at
     * quality 100; each result must land in combineImage under the external files folder, next to
     * a .nomedia file that keeps media scanners out of it.
     */
    private Bitmap combine(Combine variant, Bitmap base) throws IOException {
        Bitmap marker = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        marker.eraseColor(Color.RED);
        String basePath = save(base, Bitmap.CompressFormat.JPEG, 100).getPath();
        String markerPath = save(marker, Bitmap.CompressFormat.PNG, 100).getPath();
        File result = new File((String) JsHost.resolved(p -> variant.run(basePath, markerPath, 20, 20, 10, 20, p)));
        File folder = new File(host.context.getExternalFilesDir(null), "combineImage");
        assertEquals(folder, result.getParentFile());
        assertTrue(new File(folder, ".nomedia").exists());
        return BitmapFactory.decodeFile(result.getPath());
    }

    @Test
    public void combinesAPhotoWithAMarker() throws IOException {
        // The screen is 720x1280 at density 2: the marker's 10,20 dp are 20,40 px, which all variants
        // but the first scale by the photo's short side over the screen's width, 600/720.
        // {variant, width, height, {x,y of a marker pixel, of the photo's top half, of its bottom half}}
        Object[][] cases = {
            {(Combine) module::combineImagePromise, 720, 1280, new int[] {30, 50, 360, 100, 360, 1200}},
            {(Combine) module::combineImageV1Promise, 600, 900, new int[] {25, 41, 300, 100, 300, 800}},
            // Landscape: the portrait photo turned -90 (its top to the left) or +90 (to the right).
            {(Combine) module::combineImageV2Promise, 900, 600, new int[] {25, 41, 100, 500, 800, 500}},
            {(Combine) module::combineImageV3Promise, 900, 600, new int[] {25, 41, 800, 500, 100, 500}},
        };
        for (Object[] c : cases) {
            // For the V1 row, 20,40 px times 600/720 puts the marker's corner near 16.7,33.3, so
            // the red probe at 25,41 lies inside it.
            Bitmap result = combine((Combine) c[0], photo(600, 900));
            int[] at = (int[]) c[3];
            assertEquals(c[1], result.getWidth());
            assertEquals(c[2], result.getHeight());
            assertColour(Color.RED, result, at[0], at[1]);
            assertColour(Color.BLUE, result, at[2], at[3]);
            assertColour(Color.GREEN, result, at[4], at[5]);
            // Missing base and marker files must reject with an IOException for every variant.
            Promise missing = mock(Promise.class);
            ((Combine) c[0]).run("/nowhere/base.jpg", "/nowhere/marker.png", 20, 20, 10, 20, missing);
            verify(missing).reject(any(IOException.class));
        }
    }

    /**
     * The 60x40 photo is blue in rows 0 to 19. Turned 90 degrees clockwise, that half becomes the
     * right half of a 40x60 result, so 35,30 is blue; at 180 it becomes the bottom half (30,35),
     * at 270 the left half (5,30), and case 0, which writes no tag, leaves it on top (30,5).
     */
    @Test
    public void fixOrientationTurnsByTheExifTag() throws IOException {
        // {orientation, x and y of a pixel from the photo's top half in the result}
        int[][] cases = {
            {ExifInterface.ORIENTATION_ROTATE_90, 35, 30},
            {ExifInterface.ORIENTATION_ROTATE_180, 30, 35},
            {ExifInterface.ORIENTATION_ROTATE_270, 5, 30},
            {0, 30, 5},
        };
        for (int[] c : cases) {
            File file = save(photo(60, 40), Bitmap.CompressFormat.JPEG, 90);
            if (c[0] != 0) {
                ExifInterface exif = new ExifInterface(file.getPath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(c[0]));
                exif.saveAttributes();
            }
            // A freshly drawn bitmap goes in, so only the tag read from the file decides the turn.
            Bitmap turned = module.fixOrientation(photo(60, 40), file);
            assertEquals(c[0] == ExifInterface.ORIENTATION_ROTATE_90 || c[0] == ExifInterface.ORIENTATION_ROTATE_270 ? 40 : 60, turned.getWidth());
            assertColour(Color.BLUE, turned, c[1], c[2]);
        }
    }

    @Test
    public void webviewDebugFlipsEachCall() {
        // The static mock records calls to setWebContentsDebuggingEnabled instead of running them
        // and is closed by the try block, so later tests see the real WebView.
        try (MockedStatic<WebView> webView = mockStatic(WebView.class)) {
            module.enableWebviewDebug();
            // Idling runs anything the module posted to the main looper before the verify.
            shadowOf(Looper.getMainLooper()).idle();
            webView.verify(() -> WebView.setWebContentsDebuggingEnabled(true));
            module.enableWebviewDebug();
            shadowOf(Looper.getMainLooper()).idle();
            webView.verify(() -> WebView.setWebContentsDebuggingEnabled(false));
        }
        // The getter's default of true means false here can only come from a value the module
        // stored under webview_debug_switch.
        assertEquals(false, android.preference.PreferenceManager.getDefaultSharedPreferences(host.context)
                .getBoolean("webview_debug_switch", true));
    }
}
