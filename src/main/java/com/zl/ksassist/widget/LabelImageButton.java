/*
 * Draws the button's content description centred over its image as dark text with a white outline.
 * When there is no description, only the image is drawn.
 */
package com.zl.ksassist.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * 图片按钮：图为占位的色块，铺满按钮，上面写出按钮的说明（contentDescription），白边黑字，任何底色上都看得清。
 */
public class LabelImageButton extends ImageButton {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LabelImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        paint.setTextAlign(Paint.Align.CENTER);
        // Text size uses scaledDensity, so the 12 sp label follows the user's font scale; the
        // outline is 3 dp wide.
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getContentDescription() == null) {
            return;
        }
        String word = getContentDescription().toString();
        // ascent is negative, so with height 48, ascent -11 and descent 3 the baseline is (48 + 11
        // - 3) / 2 = 28, which centres the glyphs vertically.
        float y = (getHeight() - paint.ascent() - paint.descent()) / 2;
        // The outline is drawn first so the fill covers its inner half and leaves a white rim
        // around each letter.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawText(word, getWidth() / 2f, y, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF212121);
        canvas.drawText(word, getWidth() / 2f, y, paint);
    }
}
