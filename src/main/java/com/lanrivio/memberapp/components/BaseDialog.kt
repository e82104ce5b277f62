/*
 * An abstract DialogFragment base. Subclasses give a layout resource and fill in initView and
 * initEvent. Callers must call setContext with an AppCompatActivity and then show(), which adds
 * the fragment through that activity's support fragment manager. onCreateDialog makes a
 * full-screen, transparent, immersive window. onCreateView inflates layoutRes, and
 * onActivityCreated then runs initView before initEvent, so bindView lookups find inflated views.
 * show and dismiss catch state errors rather than crash.
 */
package com.lanrivio.memberapp.components

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

abstract class BaseDialog: DialogFragment() {
    /**
     * The simple class name serves as both the fragment tag and the log tag.
     */
    val TAG by lazy {
        this.javaClass.simpleName
    }
    lateinit var ctx: Context

    abstract val layoutRes: Int

    /**
     * Thrown by show() when setContext was never called.
     */
    class NoSetContext : Exception("no set context, need to " +
            "call setContext(ctx:Context) to set context")

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val window = dialog.window
        window?.apply {
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            )
            // Content is laid out behind the status and navigation bars, and the navigation bar is
            // hidden.
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE
            // FLAG_NOT_FOCUSABLE stops the dialog window from taking input focus.
            window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            )
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            // With no window background, only the inflated layout draws over the screen.
            window.setBackgroundDrawable(null)
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
        }
        return dialog
    }
    abstract fun initView()
    abstract fun initEvent()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(layoutRes, container, false)
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView()
        initEvent()

    }
    private fun setImmersiveMode(){
        dialog!!.window?.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        dialog!!.window?.decorView?.systemUiVisibility=View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE
        dialog!!.window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        dialog!!.window?.setStatusBarColor(Color.TRANSPARENT)
    }
    /**
     * The view is looked up on first access and then cached. Reading it before onCreateView, while
     * view is null, throws.
     */
    fun <T: View> bindView(res: Int) = lazy {
        view!!.findViewById<T>(res)
    }

    fun setContext(ctx: Context): BaseDialog{
        this.ctx = ctx
        return this
    }
    @Throws(NoSetContext::class)
    fun show(){
        // This check stops a lateinit access error and throws NoSetContext instead.
        if (!this::ctx.isInitialized) throw NoSetContext()
        // It throws ClassCastException if ctx is not an AppCompatActivity.
        val supportFragmentManager = (ctx as AppCompatActivity).supportFragmentManager
        show(supportFragmentManager, TAG)
    }

    /**
     * An IllegalStateException, such as when showing after state is saved, is swallowed, so the
     * dialog quietly does not appear.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            super.show(manager, tag)
        }catch (e: IllegalStateException){}
    }

    override fun dismissAllowingStateLoss() {
        try {
            super.dismissAllowingStateLoss()
        }catch (e: RuntimeException){
            Log.d(TAG, "dismissAllowingStateLoss: $e")
        }
    }

    /**
     * isResumed is the fragment's state and isShowing is the Dialog's. If both hold, the normal
     * dismiss runs. Otherwise the state-loss variant runs. If dialog is null, nothing happens.
     */
    override fun dismiss() {
        dialog?.apply {
            if(isResumed && isShowing){
                super.dismiss()
            }else{
                dismissAllowingStateLoss()
            }
        }
    }
}
