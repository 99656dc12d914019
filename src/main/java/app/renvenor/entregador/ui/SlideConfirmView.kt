/*
 * Draws a pill-shaped track with a label and a circular thumb that the user drags right; releasing
 * past 85% of the travel runs the completion callback. Touch events update offset and redraw, and
 * onDraw places the thumb from that offset. Each release or cancel snaps the thumb back to the
 * start.
 */
package app.renvenor.entregador.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import app.renvenor.entregador.R

// Deslize para confirmar: arraste o botão até o fim para concluir a ação.
class SlideConfirmView(
    context: Context,
    private val label: String,
    private val complete: () -> Unit,
) : View(context) {

    private val density = resources.displayMetrics.density
    private val radius get() = height / 2f - 4f * density
    /**
     * The thumb is a circle as wide as the view is tall, so its travel is width minus height; a
     * 300 by 60 px view gives 240.
     */
    private val limit get() = (width - height).toFloat().coerceAtLeast(0f)

    private var offset = 0f
    private var dragging = false
    private var startX = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        contentDescription = "$label — deslize para confirmar"
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.color = context.getColor(R.color.primary)
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), height / 2f, height / 2f, paint)
        paint.color = context.getColor(R.color.card)
        paint.textSize = 14f * resources.displayMetrics.scaledDensity
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textAlign = Paint.Align.CENTER
        // The label sits 12dp right of center, and subtracting half of ascent plus descent centers
        // the text vertically.
        canvas.drawText(label, width / 2f + 12f * density, height / 2f - (paint.ascent() + paint.descent()) / 2f, paint)
        canvas.drawCircle(height / 2f + offset, height / 2f, radius, paint)
        paint.color = context.getColor(R.color.primary)
        paint.textSize = 24f * density
        canvas.drawText("→", height / 2f + offset, height / 2f - (paint.ascent() + paint.descent()) / 2f, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // When disabled, the view returns false so the touch passes on.
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragging = true
                startX = event.x
                // Keeps scrolling parents from taking over the horizontal drag.
                parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> if (dragging) {
                // Offset is measured from the press point, not from the thumb, so a drag may start
                // anywhere on the view.
                offset = (event.x - startX).coerceIn(0f, limit)
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                // With a limit of 240, a release counts from offset 204; a zero limit, where the
                // view is no wider than tall, never completes.
                val completed = dragging && limit > 0f && offset >= limit * 0.85f
                dragging = false
                offset = 0f
                invalidate()
                parent.requestDisallowInterceptTouchEvent(false)
                if (completed) complete()
            }
            MotionEvent.ACTION_CANCEL -> {
                dragging = false
                offset = 0f
                invalidate()
                parent.requestDisallowInterceptTouchEvent(false)
            }
        }
        return true
    }
}
