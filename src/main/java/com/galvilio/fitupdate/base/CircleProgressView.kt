/*
 * Draws a light grey ring and, over it, a round-capped arc that starts at twelve o'clock and runs
 * clockwise, sweeping progress out of maxNum. progress changes only through setProgressNum.
 */
package com.galvilio.fitupdate.base

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.galvilio.fitupdate.R

/**
 * Ring that fills clockwise from the top as the upgrade goes: progress out of maxNum.
 */
class CircleProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    var maxNum = 100f
        set(value) {
            field = value
            invalidate()
        }

    var progress = 0f
        private set

    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.LTGRAY
    }
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = ContextCompat.getColor(context, R.color.colorPrimary)
    }
    private val oval = RectF()

    /** Moves to num; over time milliseconds when time > 0, else at once. */
    fun setProgressNum(num: Int, time: Int) {
        if (time <= 0) {
            progress = num.toFloat()
            invalidate()
            return
        }
        // Starts from the current progress, even in the middle of an animation, so the bar moves
        // on from where it is drawn.
        ValueAnimator.ofFloat(progress, num.toFloat()).apply {
            duration = time.toLong()
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
        }.start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Recomputed on each draw so the ring follows the view's size. A 240 by 240 view gets a
        // stroke of 20 and an oval from 20 to 220, which leaves a 10-pixel margin because the
        // stroke spreads half its width on each side of the path.
        val stroke = minOf(width, height) / 12f
        track.strokeWidth = stroke
        bar.strokeWidth = stroke
        oval.set(stroke, stroke, width - stroke, height - stroke)
        canvas.drawArc(oval, 0f, 360f, false, track)
        // Progress 30 of 100 sweeps 108 degrees. The ratio is clamped to 0..1, and a maxNum of
        // zero or less draws only the track, so no division by zero occurs.
        if (maxNum > 0) canvas.drawArc(oval, -90f, 360f * (progress / maxNum).coerceIn(0f, 1f), false, bar)
    }
}
