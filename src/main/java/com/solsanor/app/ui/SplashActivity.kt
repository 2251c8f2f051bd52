/*
 * Plays a one-time intro: a seagull flaps along a curve across the screen, then a white flash
 * bursts while the logo fades and grows in, and finally `MainActivity` opens and the splash
 * finishes. Views are built in code inside a `FrameLayout`. A main-thread handler swaps two wing
 * images during the flight. The flight's end listener stops the flapping and starts the
 * flash-and-logo set, whose own end listener schedules the hand-off.
 */
package com.solsanor.app.ui

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.Path
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.solsanor.app.R

class SplashActivity : AppCompatActivity() {

    /**
     * Shared by the flap runnable and `onDestroy`; `flapFrame` alternates between 0 and 1.
     */
    private val flapHandler = Handler(Looper.getMainLooper())
    private var flapFrame = 0
    /**
     * Created only in `runFlight`, which runs from a post; `onDestroy` can come first, hence its
     * `isInitialized` check.
     */
    private lateinit var flapRunnable: Runnable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val root = FrameLayout(this)
        root.setBackgroundColor(Color.WHITE)
        setContentView(root)

        val bird = ImageView(this).apply {
            setImageResource(R.drawable.seagull_wings_back)
            // Sizes here are raw pixels, not dp.
            layoutParams = FrameLayout.LayoutParams(400, 400, Gravity.CENTER)
        }

        val flash = View(this).apply {
            layoutParams = FrameLayout.LayoutParams(600, 600, Gravity.CENTER)
            alpha = 0f
            // The radial gradient fades from white at the centre to transparent at 300px, half the
            // 600px box.
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                gradientType = GradientDrawable.RADIAL_GRADIENT
                gradientRadius = 300f
                colors = intArrayOf(Color.WHITE, 0x00FFFFFF)
            }
        }

        val logo = ImageView(this).apply {
            setImageResource(R.drawable.seagull_logo)
            layoutParams = FrameLayout.LayoutParams(700, 700, Gravity.CENTER)
            alpha = 0f
        }

        // Adding order sets stacking: logo on top, the flash above the bird.
        root.addView(bird)
        root.addView(flash)
        root.addView(logo)

        // Deferred until after layout so `root.width` and `root.height` are measured.
        root.post { runFlight(root, bird, flash, logo) }
    }

    override fun onDestroy() {
        if (::flapRunnable.isInitialized) {
            flapHandler.removeCallbacks(flapRunnable)
        }
        super.onDestroy()
    }

    private fun runFlight(root: FrameLayout, bird: ImageView, flash: View, logo: ImageView) {
        val w = root.width.toFloat()
        val h = root.height.toFloat()

        // The first run flips to 1 and shows wings up; the image then alternates every 90ms until
        // the callback is removed.
        flapFrame = 0
        flapRunnable = object : Runnable {
            override fun run() {
                flapFrame = 1 - flapFrame
                bird.setImageResource(
                    if (flapFrame == 0) R.drawable.seagull_wings_back
                    else R.drawable.seagull_wings_up
                )
                flapHandler.postDelayed(this, 90)
            }
        }
        flapHandler.post(flapRunnable)

        val path = Path().apply {
            // Starts 20% past the right edge and ends 30% past the left; for a 1080px width, X
            // goes from 1296 to −324. These set the view's top-left corner, not its centre.
            moveTo(w * 1.2f, h * 0.35f)
            cubicTo(w * 0.7f, h * 0.15f, w * 0.15f, h * 0.75f, -w * 0.3f, h * 0.55f)
        }

        val flight = ObjectAnimator.ofFloat(bird, View.X, View.Y, path)
        val scale = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(bird, View.SCALE_X, 1.8f, 1.8f, 1.0f),
                ObjectAnimator.ofFloat(bird, View.SCALE_Y, 1.8f, 1.8f, 1.0f),
                ObjectAnimator.ofFloat(bird, View.ROTATION, 0f, -25f)
            )
        }
        val combined = AnimatorSet().apply {
            playTogether(flight, scale)
            // A set's duration overrides its children's, including the nested set, so everything
            // runs 1000ms.
            duration = 1000
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(a: Animator) {}
                override fun onAnimationCancel(a: Animator) {}
                override fun onAnimationRepeat(a: Animator) {}
                override fun onAnimationEnd(a: Animator) {
                    flapHandler.removeCallbacks(flapRunnable)
                    // Hidden so the flash and logo take its place.
                    bird.visibility = View.INVISIBLE
                    runFlashAndLogo(flash, logo)
                }
            })
        }
        combined.start()
    }

    private fun runFlashAndLogo(flash: View, logo: ImageView) {
        val flashAnim = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(flash, View.ALPHA, 0f, 1f, 0f),
                ObjectAnimator.ofFloat(flash, View.SCALE_X, 0.2f, 1.4f),
                ObjectAnimator.ofFloat(flash, View.SCALE_Y, 0.2f, 1.4f)
            )
            // Alpha peaks at 140ms while the flash grows from 0.2× to 1.4×.
            duration = 280
        }

        val logoAnim = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(logo, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(logo, View.SCALE_X, 0.6f, 1.0f),
                ObjectAnimator.ofFloat(logo, View.SCALE_Y, 0.6f, 1.0f)
            )
            duration = 400
            // The logo runs from 150ms to 550ms, so the set ends at 550ms. The 400ms wait then
            // opens the next screen about 950ms after the flight.
            startDelay = 150
        }

        val chain = AnimatorSet().apply {
            playTogether(flashAnim, logoAnim)
        }

        chain.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(a: Animator) {}
            override fun onAnimationCancel(a: Animator) {}
            override fun onAnimationRepeat(a: Animator) {}
            override fun onAnimationEnd(a: Animator) {
                logo.postDelayed({
                    // `finish` removes the splash, so Back from `MainActivity` does not return
                    // here.
                    startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                    finish()
                }, 400)
            }
        })
        chain.start()
    }
}
