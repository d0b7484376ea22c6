/*
 * Draws a span's text unchanged and then a dashed stroke below it. getSize reports the measured
 * width and leaves the font metrics alone, so the line height stays the paint's own.
 */
package com.dramerel.app

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.text.style.ReplacementSpan

/** Draws its text with a dotted line under it. */
class DottedUnderlineSpan : ReplacementSpan() {
    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
        paint.measureText(text, start, end).toInt()

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        canvas.drawText(text, start, end, x, y.toFloat(), paint)
        // Draws with a copy so the stroke settings do not change the layout's text paint; dashes
        // are 4 px on and 4 px off.
        val line = Paint(paint).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f
            pathEffect = DashPathEffect(floatArrayOf(4f, 4f), 0f)
        }
        // Half the descent below the baseline, e.g. 4 px for a descent of 8.
        val lineY = y + paint.descent() / 2
        canvas.drawLine(x, lineY, x + paint.measureText(text, start, end), lineY, line)
    }
}
