/*
 * Base builder for dialogs that fill the screen from a given layout resource. build creates a
 * Dialog on the held context and sets its window to draw edge to edge with hidden navigation and a
 * transparent status bar. It then applies cancelability, sets the content view and runs the
 * optional onViewInit callback so subclasses can fill in the inflated views. show builds, stores
 * and shows the dialog.
 */
package com.lanrivio.memberapp.components

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import java.lang.ref.WeakReference

open class DialogBuilder(
    ctx: Context,
    private val layoutRes: Int
) {

    /**
     * The context is held weakly. Once it is collected, build and show return null instead of a
     * dialog.
     */
    val ctx: WeakReference<Context>
    private var isCancelable: Boolean = false
    /**
     * Only show assigns this. Calling build alone leaves it unchanged.
     */
    protected var dialog: Dialog? = null
    private var onViewInit: ((Dialog) -> Unit)? = null

    init {
        this.ctx = WeakReference(ctx)
    }

    /**
     * Only one callback is kept, and a later call replaces the earlier one.
     */
    fun setOnViewInit(init: (dialog: Dialog) -> Unit): DialogBuilder {
        this.onViewInit = init
        return this
    }

    open fun build(): Dialog? {
        ctx.get()?.let {
            val d = Dialog(it)
            d.window?.let {
                it.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                it.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE
                it.setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                )

                it.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                it.statusBarColor = Color.TRANSPARENT
                it.setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                // A null background with MATCH_PARENT size leaves the layout to fill the whole
                // window without the default frame.
                it.setBackgroundDrawable(null)
                it.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            }
            d.setCancelable(isCancelable)
            // The content view is set before the callback runs, so the callback's findViewById
            // calls can find the layout's views.
            d.setContentView(layoutRes)
            onViewInit?.let { init -> init(d) }
            return d
        }
        return null
    }

    fun show(): Dialog? {
        build()?.let {
            this.dialog = it
            it.show()
            return it
        }
        return null
    }

    /**
     * The handler receives the dialog, so it decides whether to dismiss it.
     */
    interface OnDialogButtonClick {
        fun onClick(dialog: Dialog)
    }
}
