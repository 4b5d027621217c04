// Stand-in for the Baidu face demo module's (com.example.datalibrary) camera manager. There is no camera:
// while the preview runs it hands the picture a person chose (setPicture, or at start the file named by
// the system property "stubs.camera.image"), scaled to the preview size, as an NV21 frame to the
// callback every FRAME_MS on its own thread. No picture, no frames.
package com.example.datalibrary.gatecamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.example.datalibrary.callback.CameraDataCallback;
import com.example.datalibrary.gl.view.GlMantleSurfacView;
import com.example.datalibrary.utils.BitmapUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CameraPreviewManager {
    public static final long FRAME_MS = 200;
    private static final CameraPreviewManager instance = new CameraPreviewManager();
    private static volatile File picture = System.getProperty("stubs.camera.image") == null
            ? null : new File(System.getProperty("stubs.camera.image"));

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "stub-camera");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> frames;
    private volatile CameraDataCallback mCameraDataCallback;
    private GlMantleSurfacView previewView;
    private int width;
    private int height;
    private String frameKey;
    private byte[] frame;

    public static CameraPreviewManager getInstance() {
        return instance;
    }

    /** The picture the camera sees from now on; null: nothing in front of the camera. */
    public static void setPicture(File imageOrNull) {
        picture = imageOrNull;
    }

    public synchronized void startPreview(GlMantleSurfacView view, int videoDirection,
                                          int width, int height) {
        stopPreview();
        previewView = view;
        view.setPreviewDirection(videoDirection);
        this.width = width;
        this.height = height;
        frames = executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // A throw would end the schedule: log it and go on with the next frame.
                try {
                    byte[] data = frame(width, height);
                    CameraDataCallback callback = mCameraDataCallback;
                    if (data != null && callback != null) {
                        callback.onGetCameraData(data, null, width, height);
                    }
                } catch (RuntimeException e) {
                    Log.e("CameraPreviewManager", "frame failed", e);
                }
            }
        }, 0, FRAME_MS, TimeUnit.MILLISECONDS);
    }

    /** The one picture serves every camera facing. */
    public void setCameraFacing(int cameraFacing) {
    }

    /** The frame size: {width, height}. */
    public int[] initCamera() {
        return new int[]{width, height};
    }

    public void setmCameraDataCallback(CameraDataCallback callback) {
        mCameraDataCallback = callback;
    }

    public synchronized void stopPreview() {
        mCameraDataCallback = null;
        if (frames != null) {
            frames.cancel(false);
            frames = null;
        }
        if (previewView != null) {
            previewView.clear();
            previewView = null;
        }
    }

    /**
     * The picture as NV21 of width x height, decoded again only when the file, its time or the size
     * changes; null without a picture or when it can't be decoded. Runs on the frame thread only.
     */
    private byte[] frame(int width, int height) {
        File file = picture;
        if (file == null) {
            return null;
        }
        String key = file.getPath() + "@" + file.lastModified() + ":" + width + "x" + height;
        if (!key.equals(frameKey)) {
            frameKey = key;
            Bitmap bitmap = null;
            try {
                byte[] bytes = Files.readAllBytes(file.toPath());
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IOException e) {
                Log.e("CameraPreviewManager", "picture unreadable: " + file, e);
            }
            frame = bitmap == null ? null : BitmapUtils.bitmapToNv21(
                    Bitmap.createScaledBitmap(bitmap, width, height, true));
        }
        return frame;
    }
}
