/*
 * Draws a round toggle filled with layered moving waves, plus a title and a smaller hint line
 * picked from the current state. Setting `state` updates the accessibility description and sets
 * new target values for wave amplitude and speed. A repeating animator runs only while the view is
 * attached; on each tick it moves the live values 5% of the way toward those targets and redraws.
 * `onSizeChanged` builds the circular clip and vertical gradient that `onDraw` reuses. Each frame
 * draws, in order, the halo, the white disc, the clipped waves, the border, the outlined title and
 * the hint.
 */
package com.solsanor.app.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.core.graphics.withClip
import com.solsanor.app.R
import kotlin.math.PI
import kotlin.math.sin

class ConnectButtonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    enum class VpnState { OFF, CONNECTING, ON }

    /**
     * Every assignment, even of the same value, resets the description and targets and redraws;
     * the wave does not jump because only the animator moves amplitude and speed. CONNECTING takes
     * the midpoints: amplitude (6+22)/2 = 14 and speed (0.03+0.12)/2 = 0.075.
     */
    var state: VpnState = VpnState.OFF
        set(value) {
            field = value
            contentDescription = when (value) {
                VpnState.OFF -> context.getString(R.string.connect_vpn)
                VpnState.CONNECTING -> context.getString(R.string.connecting_vpn)
                VpnState.ON -> context.getString(R.string.disconnect_vpn)
            }
            targetAmplitude = when (value) {
                VpnState.OFF -> CALM_AMPLITUDE
                VpnState.CONNECTING -> (CALM_AMPLITUDE + ACTIVE_AMPLITUDE) / 2f
                VpnState.ON -> ACTIVE_AMPLITUDE
            }
            targetSpeed = when (value) {
                VpnState.OFF -> CALM_SPEED
                VpnState.CONNECTING -> (CALM_SPEED + ACTIVE_SPEED) / 2f
                VpnState.ON -> ACTIVE_SPEED
            }
            invalidate()
        }

    /**
     * Amplitude is in raw pixels, not scaled by density; phase is in radians and grows by `speed`
     * each tick.
     */
    private var phase = 0f
    private var amplitude = CALM_AMPLITUDE
    private var targetAmplitude = CALM_AMPLITUDE
    private var speed = CALM_SPEED
    private var targetSpeed = CALM_SPEED

    private val clipPath = Path()
    /**
     * One path per layer, reset and rebuilt every frame, so `onDraw` allocates no paths.
     */
    private val wavePaths = List(WAVE_LAYERS) { Path() }

    private val wavePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val haloPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x3301CAC2
        style = Paint.Style.STROKE
        strokeWidth = dp(9f)
    }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF026ED1.toInt()
        style = Paint.Style.STROKE
        strokeWidth = dp(4f)
    }
    private val labelOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textSize = sp(16f)
        style = Paint.Style.STROKE
        strokeWidth = dp(4f)
    }
    /**
     * Copied from the outline paint so the filled title has the same size, typeface and alignment
     * and sits exactly over its white stroke.
     */
    private val labelPaint = Paint(labelOutlinePaint).apply {
        color = 0xFF04285C.toInt()
        style = Paint.Style.FILL
    }
    private val hintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF33506F.toInt()
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textSize = sp(10f)
        letterSpacing = 0.08f
    }

    /**
     * The 0..1 value is ignored, so the animator serves only as a frame tick. Each tick closes 5%
     * of the remaining gap: from 6 toward 22 the amplitude goes 6.8, then 7.56, approaching 22
     * without ever reaching it.
     */
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 16
        repeatCount = ValueAnimator.INFINITE
        addUpdateListener {
            amplitude += (targetAmplitude - amplitude) * 0.05f
            speed += (targetSpeed - speed) * 0.05f
            phase += speed
            invalidate()
        }
    }

    /**
     * The property setter does not run for the initial value, so the OFF description is set here.
     */
    init {
        contentDescription = context.getString(R.string.connect_vpn)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animator.start()
    }

    override fun onDetachedFromWindow() {
        animator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Must match the radius in `onDraw`. It leaves a 9dp margin for the halo; for a 200×300
        // view the radius is 100px minus 9dp.
        val radius = (minOf(w, h) / 2f) - dp(9f)
        clipPath.reset()
        clipPath.addCircle(w / 2f, h / 2f, radius, Path.Direction.CW)
        // The gradient spans the full view height, blue at the top and teal at the bottom.
        wavePaint.shader = LinearGradient(
            0f, 0f, 0f, h.toFloat(),
            intArrayOf(0xFF026ED1.toInt(), 0xFF01CAC2.toInt()),
            null,
            Shader.TileMode.CLAMP
        )
    }

    private companion object {
        const val CALM_AMPLITUDE = 6f
        const val ACTIVE_AMPLITUDE = 22f
        const val CALM_SPEED = 0.03f
        const val ACTIVE_SPEED = 0.12f
        const val WAVE_LAYERS = 3
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val radius = (minOf(w, h) / 2f) - dp(9f)

        // The halo is centred 3dp outside the disc. Its 9dp stroke spans from radius−1.5dp to
        // radius+7.5dp, so it stays inside the 9dp margin.
        canvas.drawCircle(w / 2f, h / 2f, radius + dp(3f), haloPaint)
        canvas.drawCircle(w / 2f, h / 2f, radius, backgroundPaint)

        canvas.withClip(clipPath) {
            for (i in 0 until WAVE_LAYERS) {
                // Layers are offset by a quarter turn. Amplitude scales by 1, 0.75 and 0.5, and
                // baselines sit at 55%, 63% and 71% of the height, so each later layer is lower
                // and flatter.
                val layerPhase = phase + i * (PI.toFloat() / 2f)
                val layerAmp = amplitude * (1f - i * 0.25f)
                val layerY = (i * 0.08f + 0.55f) * h
                val wave = wavePaths[i]
                wave.reset()
                // The path runs from bottom-left up to the baseline, traces the curve in 40 steps,
                // drops at bottom-right and closes, filling the band below the wave.
                wave.moveTo(0f, h)
                wave.lineTo(0f, layerY)
                var x = 0f
                val step = w / 40f
                // With no width there is no step to advance by.
                while (step > 0f && x <= w) {
                    // The argument spans 4π across the width, giving two full periods.
                    val y = layerY + layerAmp * sin((x / w) * 4f * PI.toFloat() + layerPhase)
                    wave.lineTo(x, y)
                    x += step
                }
                wave.lineTo(w, layerY)
                wave.lineTo(w, h)
                wave.close()
                // Alpha is 255, 195 and 135, so each lower layer is more transparent over the ones
                // drawn before it.
                wavePaint.alpha = 255 - i * 60
                drawPath(wave, wavePaint)
            }
        }

        canvas.drawCircle(w / 2f, h / 2f, radius, borderPaint)

        val title = when (state) {
            VpnState.OFF -> context.getString(R.string.connect_button_off)
            VpnState.CONNECTING -> context.getString(R.string.connect_button_connecting)
            VpnState.ON -> context.getString(R.string.connect_button_on)
        }
        val hint = when (state) {
            VpnState.OFF -> context.getString(R.string.connect_button_off_hint)
            VpnState.CONNECTING -> context.getString(R.string.connect_button_connecting_hint)
            VpnState.ON -> context.getString(R.string.connect_button_on_hint)
        }

        // Centres the label vertically in the circle, 2dp above the centre;
        // the hint sits 25dp below the label's baseline.
        val baseline = h / 2f - dp(2f) - (labelPaint.descent() + labelPaint.ascent()) / 2f
        // The stroke is drawn before the fill, which leaves a white rim around the glyphs.
        canvas.drawText(title, w / 2f, baseline, labelOutlinePaint)
        canvas.drawText(title, w / 2f, baseline, labelPaint)
        canvas.drawText(hint, w / 2f, baseline + dp(25f), hintPaint)
    }

    private fun dp(v: Float): Float = v * resources.displayMetrics.density
    /**
     * Unlike `dp`, this also applies the user's font scale.
     */
    private fun sp(v: Float): Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, v, resources.displayMetrics
    )
}
