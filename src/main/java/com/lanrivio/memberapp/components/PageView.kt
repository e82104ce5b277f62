/*
 * Abstract frame whose subclasses supply a layout: init inflates it, runs the subclass setup
 * hooks, then adds the result as a child.
 */
package com.lanrivio.memberapp.components

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.properties.Delegates

abstract class PageView(private val ctx: Context, val vp: ViewGroup, val layout: Int) : FrameLayout(ctx) {
    var view: View by Delegates.notNull()
        private set

    fun init() {
        view = LayoutInflater.from(ctx).inflate(layout, vp, false)
        initView()
        initEvent()
        addView(view)
    }

    abstract fun initView()

    abstract fun initEvent()

    /**
     * Lookups are lazy and read view, so touching one before init throws.
     */
    fun <T : View> bindView(id: Int) = lazy<T> { view.findViewById(id) }
}
