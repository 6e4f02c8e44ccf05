/*
 * Draws an overlay for a barcode scanner preview: coloured corner brackets on the framing
 * rectangle, a dark mask around it, and either a scan line that sweeps down the frame with the
 * candidate result points, or, once a result bitmap is set, that bitmap scaled into the frame.
 * onDraw relies on the parent's refreshSizes to supply framingRect and previewFramingRect, and
 * draws nothing until both exist. Each pass schedules a redraw of the frame area after 16 ms,
 * which moves the scan line on and ages the result points by one step.
 */
package com.zenvetia.patient.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.ViewfinderView;

import java.util.ArrayList;
import java.util.List;

/**
 * The style fields are public so callers can change colours, thickness, speed and proportions;
 * onDraw reads them on every pass.
 */
public class CustomViewfinderView extends ViewfinderView {

    /**
     * curstom属性
     */
    // 扫描线移动位置
    public int scanLinePosition = 0;
    // 四个角的线条宽度
    public float cornerThickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
    // 扫描线的宽度
    public float scanLineThickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
    // 四个独脚的宽度占扫描界面的宽度
    public float cornerRatio = .1f;
    // 扫描线下移的速度
    public float scanSpeed = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
    // 扫描动画所经过的渐变范围
    public LinearGradient scanGradient;
    public float[] gradientPositions = {0f, 0.5f, 1f};
    /**
     * 0xffffff has no alpha byte, so the line fades from transparent at both ends to opaque blue
     * at the centre.
     */
    public int[] gradientColors = {0xffffff, Color.parseColor("#26a8e4"), 0xffffff};

    // 四角的颜色
    public int cornerColor = Color.parseColor("#26a8e4");

    public CustomViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        refreshSizes();
        if (framingRect == null || previewFramingRect == null) {
            return;
        }

        Rect frame = framingRect;
        Rect previewFrame = previewFramingRect;
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // 画四角
        drawCorner(canvas, frame);

        // 画蒙层
        drawMask(canvas, frame, width, height);

        if (resultBitmap != null) {
            // Draw the result bitmap over the scanning rectangle
            paint.setAlpha(CURRENT_POINT_OPACITY);
            canvas.drawBitmap(resultBitmap, null, frame, paint);
        } else {
            // 画扫描线动画
            scanAnimation(canvas, frame);

            // Maps preview coordinates to the on-screen frame: a 600 px wide frame over a 1200 px
            // wide preview gives 0.5, so a point at x = 400 is drawn 200 px right of frame.left.
            float scaleX = frame.width() / (float) previewFrame.width();
            float scaleY = frame.height() / (float) previewFrame.height();

            List<ResultPoint> currentPossible = possibleResultPoints;
            List<ResultPoint> currentLast = lastPossibleResultPoints;
            int frameLeft = frame.left;
            int frameTop = frame.top;
            if (currentPossible.isEmpty()) {
                lastPossibleResultPoints = null;
            } else {
                // New points now collect in a fresh list while this pass's points become the
                // previous set, drawn on the next pass at half opacity and half radius, so each
                // point appears on at most two passes.
                possibleResultPoints = new ArrayList<ResultPoint>(5);
                lastPossibleResultPoints = currentPossible;
                paint.setColor(resultPointColor);
                paint.setAlpha(CURRENT_POINT_OPACITY);
                for (ResultPoint point : currentPossible) {
                    canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX), frameTop
                            + (int) (point.getY() * scaleY), POINT_SIZE, paint);
                }
            }
            if (currentLast != null) {
                paint.setColor(resultPointColor);
                paint.setAlpha(CURRENT_POINT_OPACITY / 2);
                float radius = POINT_SIZE / 2.0f;
                for (ResultPoint point : currentLast) {
                    canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX), frameTop
                            + (int) (point.getY() * scaleY), radius, paint);
                }
            }

        }

        // Request another update at the animation interval, but don't repaint the entire viewfinder mask.
        postInvalidateDelayed(16L, frame.left, frame.top, frame.right, frame.bottom);
    }

    /**
     * 画四角
     *
     * @param canvas
     * @param frame
     */
    private void drawCorner(Canvas canvas, Rect frame) {
        // Each corner is two bars of cornerThickness whose length is cornerRatio of the frame
        // side, so 0.1 on a 600 px frame gives 60 px arms. The bars lie inside the frame, so the
        // mask drawn afterwards does not cover them.
        paint.setColor(cornerColor);
        // 左上角
        canvas.drawRect(frame.left, frame.top, frame.left + frame.width() * cornerRatio, frame.top + cornerThickness, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + cornerThickness, frame.top + frame.height() * cornerRatio, paint);
        // 右上角
        canvas.drawRect(frame.right - frame.width() * cornerRatio, frame.top, frame.right, frame.top + cornerThickness, paint);
        canvas.drawRect(frame.right - cornerThickness, frame.top, frame.right, frame.top + frame.height() * cornerRatio, paint);
        // 左下角
        canvas.drawRect(frame.left, frame.bottom - cornerThickness, frame.left + frame.width() * cornerRatio, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - frame.height() * cornerRatio, frame.left + cornerThickness, frame.bottom, paint);
        // 右下角
        canvas.drawRect(frame.right - frame.width() * cornerRatio, frame.bottom - cornerThickness, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - cornerThickness, frame.bottom - frame.height() * cornerRatio, frame.right, frame.bottom, paint);
    }

    /**
     * 画蒙层
     *
     * @param canvas
     * @param frame
     * @param width
     * @param height
     */
    private void drawMask(Canvas canvas, Rect frame, int width, int height) {
        // 画蒙层
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        // The four strips surround the frame without overlapping: the top and bottom strips span
        // the full width, the left and right ones only the frame's height.
        canvas.drawRect(0, 0, width, frame.top, paint); // 上
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint); // 左
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint); // 右
        canvas.drawRect(0, frame.bottom + 1, width, height, paint); // 下
    }

    /**
     * 扫描坐标移动
     *
     * @param canvas
     * @param frame
     */
    private void scanAnimation(Canvas canvas, Rect frame) {
        // scanLinePosition is an int, so the compound add truncates: with scanSpeed 10.5 px it
        // goes 0, 10, 20, 30. Once it passes the frame height it restarts at the top.
        scanLinePosition += scanSpeed;
        if (scanLinePosition > frame.height()) {
            scanLinePosition = 0;
        }
        // The gradient runs horizontally across the frame at the line's current height, so it is
        // rebuilt on every pass as the line moves.
        scanGradient = new LinearGradient(frame.left, frame.top + scanLinePosition, frame.right, frame.top + scanLinePosition, gradientColors, gradientPositions, Shader.TileMode.CLAMP);
        paint.setShader(scanGradient);
        canvas.drawRect(frame.left, frame.top + scanLinePosition, frame.right, frame.top + scanLinePosition + scanLineThickness, paint);
        // Clearing the shader keeps later fills, such as the result points and the next pass's
        // corners and mask, in plain colour.
        paint.setShader(null);
    }
}
