/*
 * Runs a bounce scale animation on a view through one shared instance, which is created lazily on
 * first use.
 */
package com.lorneza.util2

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.BounceInterpolator

class AnimUtils(){

    companion object {
        private var instance: AnimUtils? = null

        fun getInstance(): AnimUtils {
            if (instance == null) {
                instance = AnimUtils()
            }
            return instance as AnimUtils
        }
    }

    /**
     * Both axes scale from 80% to full size together, with the set's duration and bounce
     * interpolator, so the view ends in bounces; start returns without waiting.
     */
    fun animateBounceScale(view: View,duration: Long){
        val animationX= ObjectAnimator.ofFloat(view, View.SCALE_X,0.8f,1f)
        val animationY= ObjectAnimator.ofFloat(view, View.SCALE_Y,0.8f,1f)

        val animation= AnimatorSet()
        animation.duration=duration
        animation.interpolator= BounceInterpolator()
        animation.playTogether(animationX,animationY)
        animation.start()
    }

}
