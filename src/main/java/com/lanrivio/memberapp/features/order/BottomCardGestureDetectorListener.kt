/*
 * Moves a bottom card vertically between its resting y (startY, taken from bottomView), a middle
 * stop midY and a top stop endY, with y growing downward so endY < midY < startY. Drags from
 * onScroll and animations from smoothScrollToY both move the view only through scrollByY, which
 * classifies the new position and notifies subclasses through the abstract callbacks. Assign
 * bottomView before midY, since the cached leg distances are computed only in the setters.
 */
package com.lanrivio.memberapp.features.order

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator

abstract class BottomCardGestureDetectorListener : GestureDetector.SimpleOnGestureListener() {

    var startY: Float = 0F
        private set

    /**
     * Reassigning endY reruns its setter so midToEndDistance follows the new midY, so the two
     * stops can be set in either order, but startY must already be known.
     */
    var midY: Float = 0F
        set(value) {
            field = value
            startToMidDistance = startY - midY

            // call `endY` property accessor to recompute `midToEndDistance` property value
            endY = endY
        }
    private var startToMidDistance: Float = 0F

    var endY: Float = 0F
        set(value) {
            field = value
            midToEndDistance = midY - endY
        }
    private var midToEndDistance: Float = 0F

    private var viewY: Float = 0F
    private var motionY: Float = 0F

    /**
     * Setting a view captures its current y as startY, but the leg distances are not recomputed
     * here.
     */
    var bottomView: View? = null
        set(value) {
            field = value
            value?.let {
                this.startY = it.y
            }
        }

    private var smoothAnimation: ValueAnimator? = null

    var recordScrollStepType: ScrollStepType = ScrollStepType.AtBottom

    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    override fun onScroll(
        e1: MotionEvent,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        bottomView?.let { bottomView ->
            motionY =
                (e2.getY() - e1.getY());

            viewY = bottomView.y

            // motionY is the offset from the gesture's first point, so a negative value means
            // dragging up; a drag past a stop the view already rests on is not consumed.
            if ((viewY == endY) && (motionY < 0)) return false
            if ((viewY == startY) && (motionY > 0)) return false

            // Clamps the move so the view stays within endY..startY. For example, viewY 250,
            // motionY -100 and endY 200 give motionY -50.
            when {
                (motionY + viewY) <= endY -> motionY = (endY - viewY)
                (motionY + viewY) >= startY -> motionY = (startY - viewY)
            }

            scrollByY(motionY)
        }
        return true
    }

    abstract fun onScrollY(motionY: Float?, scrollStepType: ScrollStepType)
    fun cancelSmoothAnimation() {
        smoothAnimation?.cancel()
    }

    fun scrollToTop() {
        smoothScrollToY(endY)
    }

    fun smoothScrollToY(motionY: Float) {
        bottomView?.let { bottomView ->

            val offset = motionY - bottomView.y

            val valueAnimator = ObjectAnimator.ofFloat(0F, offset).apply {
                // The flag gives one instant jump and is cleared, so later calls animate over 300
                // ms.
                if (OrderItemFragment.isOnTouchUpEdtComment) {
                    duration = 0
                    OrderItemFragment.isOnTouchUpEdtComment = false
                } else {
                    duration = 300
                }
                repeatCount = 0
                interpolator = DecelerateInterpolator()

                // Each update applies only the change since the previous frame, so the moves add
                // up to offset and scrollByY reports every position in between.
                var recordValue = 0F
                addUpdateListener {
                    scrollByY(it.animatedValue as Float - recordValue)
                    recordValue = it.animatedValue as Float
                }
            }
            valueAnimator.start()
            smoothAnimation = valueAnimator
        }
    }

    fun scrollByY(motionY: Float) {
        bottomView?.let { bottomView ->
            bottomView.y = bottomView.y + motionY
            var scrollStepType: ScrollStepType = recordScrollStepType

            val viewY = bottomView.y
            // Stops match only by exact float equality, and at exactly midY the first range wins
            // with 100. For example, startY 1000, midY 600 and y 800 give 50; midY 600, endY 200
            // and y 300 give 75. A position outside every range keeps the previous step type.
            when {
                viewY == startY -> scrollStepType = ScrollStepType.AtBottom
                viewY == endY -> scrollStepType = ScrollStepType.AtTop

                viewY in midY..startY -> {
                    onScrollToMid(((((startY - bottomView.y) / startToMidDistance)) * 100).toInt())

                    scrollStepType = ScrollStepType.BetweenBotomAndMid
                }

                viewY in endY..midY -> {
                    onScrollToEnd(((((midY - bottomView.y) / midToEndDistance)) * 100).toInt())

                    scrollStepType = ScrollStepType.BetweenMidAndTop
                }
            }

            // onChangeStep receives the old type before the record is updated; onScrollY then runs
            // on every move.
            if (recordScrollStepType != scrollStepType) {
                onChangeStep(recordScrollStepType, scrollStepType)
                recordScrollStepType = scrollStepType
            }

            onScrollY(motionY, recordScrollStepType)
        }
    }

    abstract fun onScrollToEnd(percent: Int)

    abstract fun onScrollToMid(percent: Int)

    abstract fun onChangeStep(preScrollStepType: ScrollStepType?, scrollStepType: ScrollStepType?)

    enum class ScrollStepType {
        AtTop, AtBottom, BetweenBotomAndMid, BetweenMidAndTop
    }
}
