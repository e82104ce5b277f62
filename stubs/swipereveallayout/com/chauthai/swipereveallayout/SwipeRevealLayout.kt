// Stand-in for SwipeRevealLayout (com.chauthai.swipereveallayout); written from this app's
// callers, not from the library.
package com.chauthai.swipereveallayout

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import kotlin.math.abs

/**
 * Two children: the first is the view behind (e.g. a delete button), laid out against the right
 * edge; the last is the main view, filling the layout. Dragging the main view to the left, or
 * open(), slides it aside by the width of the view behind and so reveals it; close() slides it
 * back. The swipe listener hears onSlide while it moves and onOpened/onClosed when it settles.
 */
class SwipeRevealLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : ViewGroup(context, attrs) {

    interface SwipeListener {
        fun onClosed(view: SwipeRevealLayout?)
        fun onOpened(view: SwipeRevealLayout?)
        fun onSlide(view: SwipeRevealLayout?, slideOffset: Float)
    }

    private var swipeListener: SwipeListener? = null
    private var opened = false
    private var animator: ValueAnimator? = null

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val minFling = ViewConfiguration.get(context).scaledMinimumFlingVelocity
    private var downX = 0f
    private var downY = 0f
    private var startOffset = 0f
    private var dragging = false
    private var velocityTracker: VelocityTracker? = null

    /** True once the layout has settled open (or open() was called), until it closes. */
    val isOpened: Boolean
        get() = opened

    fun setSwipeListener(listener: SwipeListener?) {
        swipeListener = listener
    }

    fun open(animation: Boolean) {
        settle(true, animation)
    }

    fun close(animation: Boolean) {
        settle(false, animation)
    }

    private val mainView: View?
        get() = if (childCount == 0) null else getChildAt(childCount - 1)

    private val secondaryView: View?
        get() = if (childCount < 2) null else getChildAt(0)

    private val revealWidth: Float
        get() = (secondaryView?.width ?: 0).toFloat()

    /** How far the main view is slid to the left (0 closed .. revealWidth open). */
    private var offset: Float = 0f
        set(value) {
            field = value.coerceIn(0f, maxOf(0f, revealWidth))
            mainView?.translationX = -field
        }

    private fun slideOffset(): Float = if (revealWidth <= 0f) (if (opened) 1f else 0f) else offset / revealWidth

    private fun settle(open: Boolean, animation: Boolean) {
        animator?.cancel()
        animator = null
        val wasOpened = opened
        opened = open
        val target = if (open) revealWidth else 0f
        if (animation && isLaidOut && offset != target) {
            animator = ValueAnimator.ofFloat(offset, target).apply {
                duration = 200
                addUpdateListener {
                    offset = it.animatedValue as Float
                    swipeListener?.onSlide(this@SwipeRevealLayout, slideOffset())
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        if (animator === animation) animator = null
                    }
                })
                start()
            }
        } else {
            offset = target
        }
        if (wasOpened != open) {
            if (open) swipeListener?.onOpened(this) else swipeListener?.onClosed(this)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var maxW = 0
        var maxH = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            maxW = maxOf(maxW, child.measuredWidth)
            maxH = maxOf(maxH, child.measuredHeight)
        }
        val w = resolveSize(maxW + paddingLeft + paddingRight, widthMeasureSpec)
        val h = resolveSize(maxH + paddingTop + paddingBottom, heightMeasureSpec)
        setMeasuredDimension(w, h)
        // The main view fills the layout, the view behind takes the full height.
        val innerW = MeasureSpec.makeMeasureSpec(w - paddingLeft - paddingRight, MeasureSpec.EXACTLY)
        val innerH = MeasureSpec.makeMeasureSpec(h - paddingTop - paddingBottom, MeasureSpec.EXACTLY)
        mainView?.measure(innerW, innerH)
        secondaryView?.let {
            val lp = it.layoutParams
            val ws = if (lp != null && lp.width >= 0) MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
            else MeasureSpec.makeMeasureSpec(w - paddingLeft - paddingRight, MeasureSpec.AT_MOST)
            it.measure(ws, innerH)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val right = r - l - paddingRight
        val bottom = b - t - paddingBottom
        secondaryView?.let { it.layout(right - it.measuredWidth, paddingTop, right, bottom) }
        mainView?.layout(paddingLeft, paddingTop, right, bottom)
        if (animator == null) offset = if (opened) revealWidth else 0f
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                startOffset = offset
                dragging = false
                velocityTracker?.recycle()
                velocityTracker = VelocityTracker.obtain().also { it.addMovement(ev) }
            }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(ev)
                val dx = ev.x - downX
                val dy = ev.y - downY
                if (abs(dx) > touchSlop && abs(dx) > abs(dy) && secondaryView != null) {
                    dragging = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (secondaryView == null) return super.onTouchEvent(event)
        velocityTracker?.addMovement(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                startOffset = offset
                if (velocityTracker == null) velocityTracker = VelocityTracker.obtain().also { it.addMovement(event) }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX
                if (!dragging && abs(dx) > touchSlop) {
                    dragging = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                if (dragging) {
                    animator?.cancel()
                    animator = null
                    offset = startOffset - dx
                    swipeListener?.onSlide(this, slideOffset())
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    val tracker = velocityTracker
                    tracker?.computeCurrentVelocity(1000)
                    val vx = tracker?.xVelocity ?: 0f
                    val open = when {
                        vx <= -minFling -> true
                        vx >= minFling -> false
                        else -> offset > revealWidth / 2f
                    }
                    settle(open, true)
                }
                dragging = false
                velocityTracker?.recycle()
                velocityTracker = null
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
