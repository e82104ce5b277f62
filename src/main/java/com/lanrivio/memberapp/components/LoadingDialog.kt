/*
 * A loading dialog from the dlg_loading layout that shows a Lottie animation and cannot be
 * cancelled. create stores the given context on a new instance before it is used.
 */
package com.lanrivio.memberapp.components

import android.content.Context
import com.airbnb.lottie.LottieAnimationView
import com.lanrivio.memberapp.R

class LoadingDialog : BaseDialog() {
    override val layoutRes: Int = R.layout.dlg_loading

    val animationView: LottieAnimationView by bindView(R.id.animation_view)

    companion object {
        fun create(ctx: Context): LoadingDialog {
            return LoadingDialog().also {
                it.ctx = ctx
            }
        }
    }

    override fun initView() {

        setCancelable(false)
    }

    override fun initEvent() {
    }

    /**
     * Reports false while no dialog exists.
     */
    fun isShowing(): Boolean {
        return dialog?.isShowing ?: false
    }

}
