/*
 * Exposes device, app and media helpers to JavaScript as a React Native module, and most of its
 * bridge methods report their result through a Callback or a Promise. The image-combining methods
 * share the same steps: set up a combineImage folder under the app's external files directory with
 * a .nomedia file, decode two files, draw them on a Canvas, and save a JPEG. They differ in how
 * they size the base image and place the overlay. Video rotation is handed to VideoRotator, and
 * image compression to the Luban library, whose listener settles the result later. Screen size and
 * density come from the static fields of ScreenUtil.
 */
package com.dratavex.react.module;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;

import com.dratavex.react.module.basic.utils.ScreenUtil;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class SpaceModule extends ReactContextBaseJavaModule {
    /**
     * The application context passed to the constructor, used for the package manager, resources
     * and external files directory.
     */
    private Context context;

    public SpaceModule(ReactApplicationContext context) {
        super(context);
        this.context = context;
    }

    @Override
    public Map<String, Object> getConstants() {
        // An empty map, so no constants are exported to JavaScript.
        return new HashMap<>();
    }

    @ReactMethod
    public void loginSuccess() {
    }

    @ReactMethod
    public void viewDidLoad() {
    }

    @ReactMethod
    public void getSDAvailableSize(Callback callback) {
        long availableSD = SDCardUtil.getSDAvailableSize();

        if (null != callback) {
            // The value from SDCardUtil reaches JavaScript as a decimal string, not a number.
            callback.invoke(availableSD + "");
        }
    }

    /**
     * The label is read through its resource id. On any failure the exception is printed and the
     * callback is invoked with no arguments.
     */
    @ReactMethod
    public void getAppName(Callback callback) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            int labelRes = info.applicationInfo.labelRes;
            // When the manifest label is a plain string rather than a resource, labelRes is 0 and
            // getString throws, so the catch replies with no arguments.
            String appName = context.getResources().getString(labelRes);
            callback.invoke(appName);
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke();
        }
    }

    /**
     * The app's versionName, read from the package info.
     */
    @ReactMethod
    public void getVersionInfo(Callback callback) {
        try {
            callback.invoke(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // On NameNotFoundException only the stack trace is printed and the callback is not
            // invoked.
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void checkBundleId(String BundleId) {
        // Any id other than the fixed string ends the whole process at once with exit status 0; a
        // null id throws NullPointerException from equals.
        if (!BundleId.equals("com.example.app")) {
            System.exit(0);
        }
    }

    /**
     * Turns the video a quarter turn into a new MP4 in the app's external files folder and
     * resolves with its path.
     */
    @ReactMethod
    public void rotateVideo(String path, Promise promise) {
        // A random UUID file name keeps each call's output apart from earlier ones in the same
        // folder.
        File output = new File(context.getExternalFilesDir(null), UUID.randomUUID() + ".mp4");
        try {
            // VideoRotator is given 90 as the rotation to write into the output format.
            VideoRotator.rotateVideo(path, output.getAbsolutePath(), 90);
            promise.resolve(output.getAbsolutePath());
        } catch (Exception e) {
            // Any exception thrown while extracting, encoding or muxing rejects the promise.
            promise.reject(e);
        }
    }

    @ReactMethod
    public void compressImagePromise(String path, Promise promise) {
        // launch() starts Luban's work and returns, so the promise settles later in onSuccess or
        // onError. ignoreBy(100) sets Luban's size threshold, in kilobytes, below which it skips
        // compressing.
        Luban.with(getCurrentActivity())
                .load(path)
                .ignoreBy(100)
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(File file) {
                        promise.resolve(file.getAbsolutePath());
                    }

                    @Override
                    public void onError(Throwable e) {
                        promise.reject(e);
                    }
                }).launch();
    }

    @ReactMethod
    public void compressImage(String path, Callback callback) {
        // Uses the same Luban setup as compressImagePromise but reports through a Callback.
        Luban.with(getCurrentActivity())
                .load(path)
                .ignoreBy(100)
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(File file) {
                        callback.invoke(file.getAbsolutePath());
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the callback is invoked with no arguments, so JavaScript
                        // receives undefined instead of a path.
                        callback.invoke();
                    }
                }).launch();
    }

    private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        // Emits the named event with params to JavaScript listeners through
        // RCTNativeAppEventEmitter.
        reactContext.getJSModule(RCTNativeAppEventEmitter.class).emit(eventName, params);
    }

    @ReactMethod
    public void compressVideoPromise(String path, Promise promise) {
        try {
            // Resolves with the input path unchanged; no file is read or written.
            promise.resolve(path);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void combineImagePromise(String baseImagePath, String mapImagePath, float width, float height,
            float xCoordinate, float yCoordinate, Promise promise) {
        // Output goes to a combineImage folder under the external files directory, which is
        // created on first use; a .nomedia file is added whenever one is missing.
        String path = this.context.getExternalFilesDir(null).getAbsolutePath();
        path = path + "/combineImage";
        File mediaStorageDir = new File(path);
        if (!mediaStorageDir.exists()) {
            Log.d("SpaceModule", "Pictures Directory is not existing. Will create this directory.");
            mediaStorageDir.mkdirs();
        }
        createNomediaFile(mediaStorageDir);
        File destinationImage = new File(mediaStorageDir, UUID.randomUUID() + ".jpg");

        Bitmap baseBitmap = BitmapFactory.decodeFile(baseImagePath);
        Bitmap coordinatesBitmap = BitmapFactory.decodeFile(mapImagePath);
        // If either file fails to decode, the promise is rejected and nothing is drawn or saved.
        if (baseBitmap == null || coordinatesBitmap == null) {
            promise.reject(new IOException("cannot decode " + baseImagePath + " or " + mapImagePath));
            return;
        }

        // 原始图像宽高
        int imageHeight = baseBitmap.getHeight();
        int imageWidth = baseBitmap.getWidth();
        // 设备屏幕宽高，截取以该宽高比例为准
        int screenHeight = ScreenUtil.heightPixels;
        int screenWidth = ScreenUtil.widthPixels;

        // 获取屏幕密度
        float density = ScreenUtil.density;

        // The larger ratio makes a screen-shaped crop fit inside the image. With a 1080x2340
        // screen and a 3000x4000 image, scale = max(0.36, 0.585) = 0.585. The crop is then
        // round(1080 / 0.585) = 1846 by 4000, centered at cropX 577 and cropY 0.
        float scale = Math.max((float) screenWidth / imageWidth, (float) screenHeight / imageHeight);
        int cropWidth = Math.round(screenWidth / scale);
        int cropHeight = Math.round(screenHeight / scale);
        int cropX = (imageWidth - cropWidth) / 2;
        int cropY = (imageHeight - cropHeight) / 2;

        // 截取居中区域并缩放至屏幕大小
        Bitmap combinedBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combinedBitmap);
        // Right and bottom mirror the left and top offsets, so the crop stays centered, and
        // drawBitmap stretches it to fill the whole screen-sized bitmap.
        Rect sourceRect = new Rect(cropX, cropY, imageWidth - cropX, imageHeight - cropY);
        Rect destinationRect = new Rect(0, 0, screenWidth, screenHeight);
        // The base is drawn first so that the overlay, drawn next at x and y times density without
        // scaling, ends up on top.
        canvas.drawBitmap(baseBitmap, sourceRect, destinationRect, null);

        // 点图像绘制在建图画布上
        canvas.drawBitmap(coordinatesBitmap, xCoordinate * density, yCoordinate * density, null);

        try {
            // Saved as JPEG at quality 100, and the promise resolves with the path only after the
            // stream is closed.
            FileOutputStream fos = new FileOutputStream(destinationImage);
            combinedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            promise.resolve(destinationImage.getAbsolutePath());
        } catch (IOException e) {
            promise.reject(e);
        }
        // All three bitmaps are recycled after the promise settles, on success and on IOException
        // alike.
        baseBitmap.recycle();
        coordinatesBitmap.recycle();
        combinedBitmap.recycle();
    }

    @ReactMethod
    public void combineImageV1Promise(String baseImagePath, String mapImagePath, float width, float height,
            float xCoordinate, float yCoordinate, Promise promise) {
        // Uses the same folder, naming and decode check as combineImagePromise.
        String path = this.context.getExternalFilesDir(null).getAbsolutePath();
        path = path + "/combineImage";
        File mediaStorageDir = new File(path);
        if (!mediaStorageDir.exists()) {
            Log.d("SpaceModule", "Pictures Directory is not existing. Will create this directory.");
            mediaStorageDir.mkdirs();
        }
        createNomediaFile(mediaStorageDir);
        File combinedImageFile = new File(mediaStorageDir, UUID.randomUUID() + ".jpg");
        Bitmap baseBitmap = BitmapFactory.decodeFile(baseImagePath);
        Bitmap coordinatesBitmap = BitmapFactory.decodeFile(mapImagePath);
        if (baseBitmap == null || coordinatesBitmap == null) {
            promise.reject(new IOException("cannot decode " + baseImagePath + " or " + mapImagePath));
            return;
        }

        // 原始图像宽高
        int imageWidth = baseBitmap.getWidth();
        int imageHeight = baseBitmap.getHeight();

        // 获取屏幕密度
        float density = ScreenUtil.density;

        // 按原图尺寸绘制
        float scale = (float) imageWidth / ScreenUtil.widthPixels;
        // The canvas keeps the base image's own size, and the overlay is mapped from screen pixels
        // to image pixels by scale = imageWidth / screen width.
        Bitmap combinedBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combinedBitmap);
        canvas.drawBitmap(baseBitmap, 0f, 0f, null);

        Rect coordinatesRect = new Rect(0, 0, coordinatesBitmap.getWidth(), coordinatesBitmap.getHeight());
        // For example, with density 2.75, a 3000-pixel-wide image and a 1080-pixel screen, scale
        // is about 2.778. Then x = 100 gives left = round(100 × 2.75 × 2.778) = 764, and a
        // 50-pixel-wide overlay spans round(138.9) = 139 pixels, so right = 903.
        int coordinateLeft = Math.round(xCoordinate * density * scale);
        int coordinateTop = Math.round(yCoordinate * density * scale);
        int coordinateRight = Math.round(coordinatesBitmap.getWidth() * scale) + coordinateLeft;
        int coordinateBottom = Math.round(coordinatesBitmap.getHeight() * scale) + coordinateTop;
        Rect newCoordinatesRect = new Rect(coordinateLeft, coordinateTop, coordinateRight, coordinateBottom);
        // Drawing the full overlay into newCoordinatesRect stretches it by the same scale used for
        // its position.
        canvas.drawBitmap(coordinatesBitmap, coordinatesRect, newCoordinatesRect, null);
        try {
            FileOutputStream fos = new FileOutputStream(combinedImageFile);
            combinedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            promise.resolve(combinedImageFile.getAbsolutePath());
        } catch (IOException e) {
            promise.reject(e);
        }
        baseBitmap.recycle();
        coordinatesBitmap.recycle();
        combinedBitmap.recycle();

    }

    /**
     * Rotates bmp by the EXIF orientation stored in imageFile, by 90, 180 or 270 degrees. Any
     * other tag, mirrored ones included, leaves an identity matrix. If the file can't be read, bmp
     * is returned as it is.
     */
    public Bitmap fixOrientation(Bitmap bmp, File imageFile){
        int orientation = 0;
        Bitmap bmRotated = bmp;
        try (InputStream in = new FileInputStream(imageFile)) {
            ExifInterface ei = new ExifInterface(in);
            orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
            }
            // createBitmap runs for every readable file, even when the matrix is the identity.
            bmRotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmRotated;
    }

    /**
     * Rotates bitmap by degree and returns a new bitmap with width and height swapped. For ±90 the
     * rotated copy already has the swapped size, so the draw is one to one; other angles get
     * stretched into the swapped frame.
     */
    private Bitmap convert(Bitmap bitmap, float degree) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap result = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap oriBmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        Rect oriRect = new Rect(0, 0, oriBmp.getWidth(), oriBmp.getHeight());
        Rect newRect = new Rect(0, 0, height, width);
        canvas.drawBitmap(oriBmp, oriRect, newRect, null);
        return result;
    }

    @ReactMethod
    public void combineImageV2Promise(String baseImagePath, String mapImagePath, float width, float height,
            float xCoordinate, float yCoordinate, Promise promise) {
        String path = this.context.getExternalFilesDir(null).getAbsolutePath();
        path = path + "/combineImage";
        File mediaStorageDir = new File(path);
        if (!mediaStorageDir.exists()) {
            Log.d("SpaceModule", "Pictures Directory is not existing. Will create this directory.");
            mediaStorageDir.mkdirs();
        }
        createNomediaFile(mediaStorageDir);
        File combinedImageFile = new File(mediaStorageDir, UUID.randomUUID() + ".jpg");
        Bitmap baseBitmap = BitmapFactory.decodeFile(baseImagePath);
        Bitmap coordinatesBitmap = BitmapFactory.decodeFile(mapImagePath);
        if (baseBitmap == null || coordinatesBitmap == null) {
            promise.reject(new IOException("cannot decode " + baseImagePath + " or " + mapImagePath));
            return;
        }

        // 原始图像宽高
        int imageWidth = baseBitmap.getWidth();
        int imageHeight = baseBitmap.getHeight();
        // A portrait base, narrower than it is tall, is turned -90 degrees by convert so that it
        // is landscape on the canvas.
        if (imageWidth < imageHeight) {
            baseBitmap = convert(baseBitmap, -90);
        }

        // 设备屏幕宽高，截取以该宽高比例为准
        int screenHeight = ScreenUtil.heightPixels;
        int screenWidth = ScreenUtil.widthPixels;

        // 获取屏幕密度
        float density = ScreenUtil.density;

        // scale uses the original sizes from before rotation: the short side divided by screen
        // width. A 3000x4000 image on a 1080-pixel-wide screen gives 3000 / 1080 ≈ 2.778.
        float scale = Math.min((float) imageHeight, (float)imageWidth) / screenWidth;

        // The canvas is always long side by short side, 4000x3000 in that example, which matches
        // the rotated base.
        Bitmap combinedBitmap = Bitmap.createBitmap(Math.max(imageWidth, imageHeight),
                Math.min(imageWidth, imageHeight), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combinedBitmap);
        canvas.drawBitmap(baseBitmap, 0f, 0f, null);

        Rect coordinatesRect = new Rect(0, 0, coordinatesBitmap.getWidth(), coordinatesBitmap.getHeight());
        // Overlay position and size use the same density-and-scale mapping as
        // combineImageV1Promise.
        int coordinateLeft = Math.round(xCoordinate * density * scale);
        int coordinateTop = Math.round(yCoordinate * density * scale);
        int coordinateRight = Math.round(coordinatesBitmap.getWidth() * scale) + coordinateLeft;
        int coordinateBottom = Math.round(coordinatesBitmap.getHeight() * scale) + coordinateTop;
        Rect newCoordinatesRect = new Rect(coordinateLeft, coordinateTop, coordinateRight, coordinateBottom);
        canvas.drawBitmap(coordinatesBitmap, coordinatesRect, newCoordinatesRect, null);
        try {
            FileOutputStream fos = new FileOutputStream(combinedImageFile);
            combinedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            promise.resolve(combinedImageFile.getAbsolutePath());
        } catch (IOException e) {
            promise.reject(e);
        }
        baseBitmap.recycle();
        coordinatesBitmap.recycle();
        combinedBitmap.recycle();
    }

    @ReactMethod
    public void combineImageV3Promise(String baseImagePath, String mapImagePath, float width, float height,
            float xCoordinate, float yCoordinate, Promise promise) {
        String path = this.context.getExternalFilesDir(null).getAbsolutePath();
        path = path + "/combineImage";
        File mediaStorageDir = new File(path);
        if (!mediaStorageDir.exists()) {
            Log.d("SpaceModule", "Pictures Directory is not existing. Will create this directory.");
            mediaStorageDir.mkdirs();
        }

        createNomediaFile(mediaStorageDir);

        File combinedImageFile = new File(mediaStorageDir, UUID.randomUUID() + ".jpg");
        Bitmap baseBitmap = BitmapFactory.decodeFile(baseImagePath);
        Bitmap coordinatesBitmap = BitmapFactory.decodeFile(mapImagePath);
        if (baseBitmap == null || coordinatesBitmap == null) {
            promise.reject(new IOException("cannot decode " + baseImagePath + " or " + mapImagePath));
            return;
        }

        int baseImageWidth = baseBitmap.getWidth();
        int baseImageHeight = baseBitmap.getHeight();

        // Works like combineImageV2Promise, except that a portrait base is turned +90 degrees
        // instead of -90.
        if (baseImageWidth < baseImageHeight) {
            baseBitmap = convert(baseBitmap, 90);
        }

        int screenHeight = ScreenUtil.heightPixels;
        int screenWidth = ScreenUtil.widthPixels;

        float density = ScreenUtil.density;
        // baseImageWidth and baseImageHeight were read before the rotation, so scale and canvas
        // size come from the original orientation.
        float scale = Math.min((float) baseImageHeight, (float) baseImageWidth) / screenWidth;

        Bitmap combinedBitmap = Bitmap.createBitmap(Math.max(baseImageWidth, baseImageHeight),
                Math.min(baseImageWidth, baseImageHeight), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combinedBitmap);
        canvas.drawBitmap(baseBitmap, 0f, 0f, null);

        Rect coordinatesRect = new Rect(0, 0, coordinatesBitmap.getWidth(), coordinatesBitmap.getHeight());
        int coordinateLeft = Math.round(xCoordinate * density * scale);
        int coordinateTop = Math.round(yCoordinate * density * scale);
        int coordinateRight = Math.round(coordinatesBitmap.getWidth() * scale) + coordinateLeft;
        int coordinateBottom = Math.round(coordinatesBitmap.getHeight() * scale) + coordinateTop;
        Rect newCoordinatesRect = new Rect(coordinateLeft, coordinateTop, coordinateRight, coordinateBottom);
        canvas.drawBitmap(coordinatesBitmap, coordinatesRect, newCoordinatesRect, null);

        try {
            FileOutputStream fos = new FileOutputStream(combinedImageFile);
            combinedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

            fos.close();
            promise.resolve(combinedImageFile.getAbsolutePath());
        } catch (IOException e) {
            promise.reject(e);
        }

        baseBitmap.recycle();
        coordinatesBitmap.recycle();
        combinedBitmap.recycle();
    }

    // 创建.nomedia文件
    public void createNomediaFile(File storageDir) {
        // An empty .nomedia file tells Android's media scanner to leave the folder's images out of
        // galleries. It is created only when absent, and a failure is just printed.
        String path = storageDir.getAbsoluteFile() + "/.nomedia";
        File nomediafile = new File(path);
        if (!nomediafile.exists()) {
            try {
                nomediafile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @ReactMethod
    public void getCurrentLocale(Callback callback) {
        // Only the language part of the default locale is sent, such as "en", without country or
        // script.
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        callback.invoke(language);
    }

    @ReactMethod
    public void enableWebviewDebug() {
        // Each call flips the stored webview_debug_switch flag and applies it. value holds the old
        // setting, so !value is both what is saved and what WebView gets.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getReactApplicationContext());
        final boolean value = sp.getBoolean("webview_debug_switch", false);
        // commit() writes synchronously, so the flag is stored before the WebView call is
        // scheduled.
        sp.edit().putBoolean("webview_debug_switch", !value).commit();
        // The WebView call runs in handleMessage of a Handler bound to the calling thread's
        // Looper, once that Looper dispatches the empty message.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                WebView.setWebContentsDebuggingEnabled(!value);
            }
        }.sendEmptyMessage(0);
    }

    @Override
    public String getName() {
        // JavaScript finds the module under this name in NativeModules.
        return "SpaceModule";
    }
}
