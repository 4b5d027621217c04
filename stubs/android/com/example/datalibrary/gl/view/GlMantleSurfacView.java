// Stand-in for the Baidu face demo module's (com.example.datalibrary) OpenGL camera preview view: a plain
// View that draws the latest detected frame (fit centre) with its face boxes, and nothing while the
// camera is stopped.
package com.example.datalibrary.gl.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.idl.main.facesdk.FaceInfo;
import com.baidu.idl.main.facesdk.model.BDFaceImageInstance;
import com.example.datalibrary.utils.BitmapUtils;

public class GlMantleSurfacView extends View {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint boxPaint = new Paint();
    private boolean draw;
    private int mirror;
    private int previewDirection;
    private volatile Bitmap bitmap;
    private volatile FaceInfo[] faceInfos;

    public GlMantleSurfacView(Context context) {
        this(context, null);
    }

    public GlMantleSurfacView(Context context, AttributeSet attrs) {
        super(context, attrs);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(4);
    }

    /** Whether face boxes are drawn over the frame. */
    public void setDraw(boolean draw) {
        this.draw = draw;
    }

    /** Register and recognise modes draw alike here. */
    public void setIsRegister(boolean isRegister) {
    }

    /**
     * rgbRevert swaps red and blue, mirror 1 flips the preview; there is no OpenGL here, the
     * canvas draws either way.
     */
    public void initSurface(boolean rgbRevert, int mirror, boolean openGl) {
        this.mirror = mirror;
        ColorMatrix swap = new ColorMatrix(new float[]{
                0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0});
        paint.setColorFilter(rgbRevert ? new ColorMatrixColorFilter(swap) : null);
    }

    /** Rotation in degrees of the shown preview. */
    public void setPreviewDirection(int previewDirection) {
        this.previewDirection = previewDirection;
    }

    /** A new camera frame arrived. */
    public void setFrame() {
        postInvalidate();
    }

    /** Shows the frame and its faces; called from the camera thread. */
    public void onGlDraw(FaceInfo[] faceInfos, BDFaceImageInstance image, int color) {
        Bitmap frame = BitmapUtils.getInstaceBmp(image);
        if (frame == null) {
            return;
        }
        boxPaint.setColor(color);
        this.faceInfos = faceInfos;
        bitmap = frame;
        postInvalidate();
    }

    /** The camera stopped: show nothing. */
    public void clear() {
        bitmap = null;
        faceInfos = null;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap frame = bitmap;
        if (frame == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, frame.getWidth(), frame.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        matrix.postRotate(previewDirection, getWidth() / 2f, getHeight() / 2f);
        if (mirror == 1) {
            matrix.postScale(-1, 1, getWidth() / 2f, getHeight() / 2f);
        }
        canvas.drawBitmap(frame, matrix, paint);
        FaceInfo[] faces = faceInfos;
        if (draw && faces != null) {
            for (FaceInfo face : faces) {
                RectF box = new RectF(face.centerX - face.width / 2, face.centerY - face.height / 2,
                        face.centerX + face.width / 2, face.centerY + face.height / 2);
                matrix.mapRect(box);
                canvas.drawRect(box, boxPaint);
            }
        }
    }
}
