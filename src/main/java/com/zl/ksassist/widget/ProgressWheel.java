/*
 * Draws a grey full ring, a blue arc over it whose sweep is the stored angle, and text in the
 * centre. setProgress and setText store their value and call invalidate, so onDraw repaints with
 * the new state.
 */
package com.zl.ksassist.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 倒计时圆环：已走过的角度（0–360）画成圆弧，中间显示文字。
 */
public class ProgressWheel extends View {
	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int progress;
	private String text = "";

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(12 * density);
		rimPaint.setColor(Color.parseColor("#DDDDDD"));
		// Copies the stroke style and width from the rim so both rings line up; only the colour
		// differs.
		barPaint.set(rimPaint);
		barPaint.setColor(Color.parseColor("#1E88E5"));
		textPaint.setColor(Color.parseColor("#333333"));
		textPaint.setTextSize(28 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/** 已走过的角度，0–360 */
	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	/** 圆环中间的文字 */
	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The oval is inset by half the stroke so the stroke stays inside the view; a 200×300 view
		// with a 36 px stroke gives size 200 and an oval from (18,68) to (182,232).
		float half = rimPaint.getStrokeWidth() / 2;
		float size = Math.min(getWidth(), getHeight());
		oval.set((getWidth() - size) / 2 + half, (getHeight() - size) / 2 + half,
				(getWidth() + size) / 2 - half, (getHeight() + size) / 2 - half);
		canvas.drawArc(oval, 0, 360, false, rimPaint);
		// -90 puts the start at twelve o'clock, and a positive sweep runs clockwise.
		canvas.drawArc(oval, -90, progress, false, barPaint);
		canvas.drawText(text, getWidth() / 2f, getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
	}
}
