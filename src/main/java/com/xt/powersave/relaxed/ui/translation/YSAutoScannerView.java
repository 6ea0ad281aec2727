/*
 * Draws a scanner overlay: a translucent mask around a square scan frame, white corner brackets, a
 * line of hint text below the frame, and a scan-line image that slides down inside it. onMeasure
 * sizes the view and computes scanRect from the content area left after padding. onDraw does
 * nothing until that rect exists; after that it paints every layer and asks for a redraw of the
 * frame region 10 ms later. Drawing therefore runs as a loop that moves scanLineOffset on each
 * pass. setText replaces the hint used by later draws.
 */
package com.xt.powersave.relaxed.ui.translation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.xt.powersave.relaxed.R;

public class YSAutoScannerView extends View {

    private static final String TAG = YSAutoScannerView.class.getSimpleName();

    // 遮罩颜色
    private final int maskColor = Color.parseColor("#60000000");
    // 边角颜色
    private final int cornerColor = Color.parseColor("#ffffff");
    // 扫描线颜色
    private final int lineColor = Color.parseColor("#ffffff");
    // 扫描提示文字颜色
    private final int textColor = Color.parseColor("#ffffff");
    // 边角矩形长度
    private final int cornerLength = dp2px(20);
    // 边角矩形宽度
    private final int cornerWidth = dp2px(4);
    // 扫描提示文字距扫描框的距离
    private final int textMargin = dp2px(35);
    // 扫描线下移的偏移量
    private int scanLineOffset = 0;
    // 提示文字
    private String hintText = "将二维码放入框内，即可自动扫描";

    // 默认的宽度
    private int defaultWidth = dp2px(100);
    // 默认的高度
    private int defaultHeight = defaultWidth;
    // 扫描线的宽度
    private int scanLineHeight = dp2px(10);

    /**
     * These paints are built once in the constructor and reused on every onDraw pass.
     */
    private Paint maskPaint;
    private Paint cornerPaint;// 扫描边框角的画笔
    private Paint scanLinePaint;// 扫描线的画笔
    private Paint textPaint;// 扫描提示文字的画笔

    /**
     * Content size in px after padding is subtracted; written only by onMeasure.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Frame in view coordinates, null until the first measure.
     */
    Rect scanRect;

    /**
     * The dp-based field initializers call dp2px, which needs getContext, and they run only after
     * super has stored the context, before the rest of this body.
     */
    public YSAutoScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setColor(maskColor);
        cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cornerPaint.setColor(cornerColor);
        // The stroke is centred on its path, so the corner paths are inset by half of cornerWidth
        // to keep the 4 dp bracket inside the frame.
        cornerPaint.setStrokeWidth(cornerWidth);
        cornerPaint.setStyle(Paint.Style.STROKE);
        scanLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scanLinePaint.setColor(lineColor);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(dp2px(14));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super sets a provisional size that the setMeasuredDimension call below replaces.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 宽度方向上的测量
        // 取出宽度的测量模式
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        // 取出宽度的大小,若为EXACTLY,代表 精确值或者match_parent,AT_MOST,则为wrap_content
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        if (widthSpecMode == MeasureSpec.EXACTLY) {
            // 精确值或者match_parent
            viewWidth = widthSpecSize;
        } else {
            // 若为wrap_content,给定一个默认值
            viewWidth = defaultWidth;
            // With UNSPECIFIED the 100 dp default stands; with AT_MOST the smaller of the default
            // and the offered size is used, e.g. 100 dp at density 3 is 300 px, and an offer of
            // 250 px gives 250.
            if (widthSpecMode == MeasureSpec.AT_MOST) {
                //若非精确值,宽度则不能超过默认值
                viewWidth = Math.min(viewWidth, widthSpecSize);
            }
        }
        // 高度方向上的测量
        // 取出高度的测量模式
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        // 取出高度的大小,若为EXACTLY,代表 精确值或者match_parent,AT_MOST,则为wrap_content
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        if (heightSpecMode == MeasureSpec.EXACTLY) {
            // 精确值或者match_parent
            viewHeight = heightSpecSize;
        } else {
            // 若为wrap_content,给定一个默认值
            viewHeight = defaultHeight;
            if (heightSpecMode == MeasureSpec.AT_MOST) {
                //若非精确值,高度则不能超过默认值
                viewHeight = Math.min(viewHeight, heightSpecSize);
            }
        }
        // 设置测量宽度和高度
        setMeasuredDimension(viewWidth, viewHeight);
        // Padding is subtracted after the spec is applied, so viewWidth and viewHeight hold the
        // content size that the scan rect is laid out in, offset by the padding below.
        viewHeight = viewHeight - getPaddingBottom() - getPaddingTop();
        viewWidth = viewWidth - getPaddingLeft() - getPaddingRight();
        //画边角矩形的上下左右位置
        int scanRectLeft = (viewWidth) / 6;
        // The frame starts at one sixth of the content width and is four sixths wide, e.g. a width
        // of 600 gives left 100 and right 500.
        int scanRectRight = (viewWidth) / 6 * 4 + scanRectLeft;
        int scanRectTop = (viewHeight) / 4;
        // The height equals the width so the frame is square, with its top at a quarter of the
        // content height; a height of 1200 with the widths above gives top 300 and bottom 700.
        int scanRectBottom = (viewHeight) / 4 + scanRectRight - scanRectLeft;
        // 高度小于宽度时，以高度为准确定扫描框的大小并水平居中
        if (viewHeight < viewWidth) {
            // With integer division, e.g. 1000 x 400 gives top 50 and bottom 300, a side of 250,
            // left 375 and right 625.
            scanRectTop = viewHeight / 8;
            scanRectBottom = viewHeight / 8 * 6;
            scanRectLeft = (viewWidth - (scanRectBottom - scanRectTop)) / 2;
            scanRectRight = scanRectLeft + (scanRectBottom - scanRectTop);
        }
        scanRect = new Rect(scanRectLeft, scanRectTop, scanRectRight, scanRectBottom);
        // Shifts the rect from content coordinates into view coordinates so the frame respects the
        // padding.
        scanRect.offset(getPaddingLeft(), getPaddingTop());
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (scanRect == null) {
            return;
        }

        // 获取画布的宽度和高度
        int width = canvas.getWidth();
        // The mask uses the canvas size rather than viewWidth and viewHeight, which have padding
        // removed, so the shade reaches every edge of the view.
        int height = canvas.getHeight();

        // 画出扫描框外面的阴影部分，共四个部分：
        // 扫描框的上面区域
        canvas.drawRect(0, 0, width, scanRect.top, maskPaint);
        // 扫描框的左边面区域
        canvas.drawRect(0, scanRect.top, scanRect.left, scanRect.bottom + 1, maskPaint);
        // 扫描框的右边区域
        canvas.drawRect(scanRect.right + 1, scanRect.top, width, scanRect.bottom + 1, maskPaint);
        // 扫描框的下面阴影区域
        canvas.drawRect(0, scanRect.bottom + 1, width, height, maskPaint);

        // 画扫描框下面的字
        canvas.drawText(hintText, (width - textPaint.measureText(hintText)) / 2, scanRect.bottom + textMargin, textPaint);

        // 绘制扫描框边角
        /**
         * 绘制左上角直角不带圆角
         */
        Path topLeftPath = new Path();
        // Each corner is an L of two strokes reaching cornerLength from the frame corner, with the
        // bend cornerWidth/2 inside both edges.
        topLeftPath.moveTo(scanRect.left + cornerLength, scanRect.top + cornerWidth / 2);
        topLeftPath.lineTo(scanRect.left + cornerWidth / 2, scanRect.top + cornerWidth / 2);
        topLeftPath.lineTo(scanRect.left + cornerWidth / 2, scanRect.top + cornerLength);
        canvas.drawPath(topLeftPath, cornerPaint);

        Path topRightPath = new Path();
        topRightPath.moveTo(scanRect.right - cornerLength, scanRect.top + cornerWidth / 2);
        topRightPath.lineTo(scanRect.right - cornerWidth / 2, scanRect.top + cornerWidth / 2);
        topRightPath.lineTo(scanRect.right - cornerWidth / 2, scanRect.top + cornerLength);
        canvas.drawPath(topRightPath, cornerPaint);

        Path bottomLeftPath = new Path();
        bottomLeftPath.moveTo(scanRect.left + cornerWidth / 2, scanRect.bottom - cornerLength);
        bottomLeftPath.lineTo(scanRect.left + cornerWidth / 2, scanRect.bottom - cornerWidth / 2);
        bottomLeftPath.lineTo(scanRect.left + cornerLength, scanRect.bottom - cornerWidth / 2);
        canvas.drawPath(bottomLeftPath, cornerPaint);

        Path bottomRightPath = new Path();
        bottomRightPath.moveTo(scanRect.right - cornerLength, scanRect.bottom - cornerWidth / 2);
        bottomRightPath.lineTo(scanRect.right - cornerWidth / 2, scanRect.bottom - cornerWidth / 2);
        bottomRightPath.lineTo(scanRect.right - cornerWidth / 2, scanRect.bottom - cornerLength);
        canvas.drawPath(bottomRightPath, cornerPaint);

        //将扫描线藏在扫描框中，用Rect控制显示的大小
        if (scanLineOffset > (scanRect.bottom - scanRect.top) - scanLineHeight) {
            // Once the line would pass the frame bottom, the offset returns to zero and no line is
            // drawn on this pass, e.g. a 750 px frame with a 30 px line resets once the offset
            // exceeds 720.
            scanLineOffset = 0;
        } else {
            // The offset moves 6 px per pass; the 10 ms delay is only a minimum, so the real speed
            // depends on how often frames are drawn.
            scanLineOffset += 6;//每次绘制往下移动的距离
            Rect scanLineRect = new Rect();
            scanLineRect.left = scanRect.left;
            scanLineRect.top = scanRect.top + scanLineOffset;
            scanLineRect.right = scanRect.right;
            scanLineRect.bottom = scanRect.top + scanLineHeight + scanLineOffset;//扫描线的宽度
            // The drawable is looked up and cast to BitmapDrawable on every pass, and the whole
            // bitmap is scaled into scanLineRect because the source rect is null.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources()
                .getDrawable(R.mipmap.scanline);// 获得扫描图片
            canvas.drawBitmap(bitmapDrawable.getBitmap(), null, scanLineRect, scanLinePaint);
        }
        // 控制扫描线刷新的速度
        postInvalidateDelayed(10, scanRect.left, scanRect.top, scanRect.right, scanRect.bottom);
    }

    /**
     * Stores the hint for later draws and does not call invalidate itself.
     */
    public void setText(String str) {
        hintText = str;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    private int dp2px(int dpValue) {
        // Called from field initializers as well as the constructor, so it relies on the context
        // set by the super constructor.
        float density = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 3 dp at density 1.5 is
        // 4.5 px, which becomes 5.
        return (int) (dpValue * density + 0.5f);
    }

}
