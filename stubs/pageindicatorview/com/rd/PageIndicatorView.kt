// Stand-in for PageIndicatorView (com.rd.PageIndicatorView); written from this app's callers, not
// from the library.
package com.rd

import android.content.Context
import android.database.DataSetObserver
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * Draws one dot per page and marks the selected page's dot. It follows a ViewPager: the one given
 * to setViewPager, or else the first ViewPager found in its parent's view tree when attached.
 */
class PageIndicatorView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var count: Int = 0
        set(value) {
            field = maxOf(0, value)
            if (selection >= field) selection = maxOf(0, field - 1)
            requestLayout()
            invalidate()
        }

    var selection: Int = 0
        set(value) {
            field = value.coerceIn(0, maxOf(0, count - 1))
            invalidate()
        }

    var selectedColor: Int = Color.parseColor("#4A4A4A")
    var unselectedColor: Int = Color.parseColor("#D0D0D0")

    private val density = resources.displayMetrics.density
    private val radius = 4f * density
    private val spacing = 8f * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var viewPager: ViewPager? = null
    private var observedAdapter: PagerAdapter? = null
    private var setExplicitly = false

    private val pageListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            selection = position
        }
    }
    private val adapterObserver = object : DataSetObserver() {
        override fun onChanged() {
            count = observedAdapter?.count ?: 0
        }
    }
    private val adapterChangeListener = ViewPager.OnAdapterChangeListener { _, _, newAdapter ->
        observe(newAdapter)
    }

    fun setViewPager(pager: ViewPager?) {
        setExplicitly = pager != null
        attach(pager)
    }

    private fun attach(pager: ViewPager?) {
        viewPager?.let {
            it.removeOnPageChangeListener(pageListener)
            it.removeOnAdapterChangeListener(adapterChangeListener)
        }
        viewPager = pager
        observe(pager?.adapter)
        pager?.let {
            it.addOnPageChangeListener(pageListener)
            it.addOnAdapterChangeListener(adapterChangeListener)
            selection = it.currentItem
        }
    }

    private fun observe(adapter: PagerAdapter?) {
        observedAdapter?.unregisterDataSetObserver(adapterObserver)
        observedAdapter = adapter
        adapter?.registerDataSetObserver(adapterObserver)
        count = adapter?.count ?: 0
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!setExplicitly && viewPager == null) {
            (parent as? ViewGroup)?.let { findPager(it) }?.let { attach(it) }
        }
    }

    override fun onDetachedFromWindow() {
        if (!setExplicitly) attach(null)
        super.onDetachedFromWindow()
    }

    private fun findPager(group: ViewGroup): ViewPager? {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is ViewPager) return child
            if (child is ViewGroup) findPager(child)?.let { return it }
        }
        return null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = if (count == 0) 0f else count * 2 * radius + (count - 1) * spacing
        val width = paddingLeft + paddingRight + w.toInt()
        val height = paddingTop + paddingBottom + (2 * radius).toInt()
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (count == 0) return
        val total = count * 2 * radius + (count - 1) * spacing
        val contentWidth = width - paddingLeft - paddingRight
        var cx = paddingLeft + (contentWidth - total) / 2f + radius
        val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
        for (i in 0 until count) {
            paint.color = if (i == selection) selectedColor else unselectedColor
            canvas.drawCircle(cx, cy, radius, paint)
            cx += 2 * radius + spacing
        }
    }
}
