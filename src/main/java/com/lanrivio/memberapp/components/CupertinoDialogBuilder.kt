/*
 * Builds an iOS-style alert from the dialog_cupertino layout with an optional title, message and
 * up to two buttons. The setters only store values and return the builder for chaining. build
 * installs a view callback and defers to DialogBuilder.build, which creates the dialog, sets the
 * layout and runs the callback. A null text hides its view. A button with no listener just
 * dismisses the dialog. The divider is kept only when both buttons show.
 */
package com.lanrivio.memberapp.components

import android.content.Context
import android.view.View
import android.widget.TextView
import android.app.Dialog
import com.lanrivio.memberapp.R

class CupertinoDialogBuilder(ctx: Context) : DialogBuilder(ctx, R.layout.dialog_cupertino) {

    /**
     * Each text field left null hides its matching view when the dialog is built.
     */
    private var title: String? = null
    private var message: String? = null
    private var negativeText: String? = null
    private var negativeOnClickListener: DialogBuilder.OnDialogButtonClick? = null
    private var positiveText: String? = null
    private var positiveOnClickListener: DialogBuilder.OnDialogButtonClick? = null


    fun setTitle(title: String?): CupertinoDialogBuilder {
        this.title = title
        return this
    }

    fun setMessage(message: String?): CupertinoDialogBuilder {
        this.message = message
        return this
    }

    /**
     * A null text hides the button. A null listener makes a click only dismiss the dialog.
     */
    fun setNegativeButton(
        negativeText: String?,
        negativeOnClickListener: OnDialogButtonClick? = null
    ): CupertinoDialogBuilder {
        this.negativeText = negativeText
        this.negativeOnClickListener = negativeOnClickListener
        return this
    }

    fun setPositiveButton(
        positiveText: String?,
        positiveOnClickListener: OnDialogButtonClick? = null
    ): CupertinoDialogBuilder {
        this.positiveText = positiveText
        this.positiveOnClickListener = positiveOnClickListener
        return this
    }


    /**
     * This replaces any callback set earlier through setOnViewInit. It runs synchronously inside
     * super.build after the content view is set, so the field values at build time decide what
     * appears.
     */
    override fun build(): Dialog? {
        setOnViewInit { dlg ->
            var hasNegative = true
            var hasPositive = true

            val tvTitle = dlg.findViewById<TextView>(R.id.tvTitle)
            if (title == null) {
                tvTitle.visibility = View.GONE
            } else {
                tvTitle.visibility = View.VISIBLE
                tvTitle.text = this.title
            }
            val tvMessage = dlg.findViewById<TextView>(R.id.tvMsg)
            if (message == null) {
                tvMessage.visibility = View.GONE
            } else {
                tvMessage.visibility = View.VISIBLE
                tvMessage.text = this.message
            }

            val tvNegative = dlg.findViewById<TextView>(R.id.tvNegative)
            if (negativeText == null) {
                tvNegative.visibility = View.GONE
                hasNegative = false
            } else {
                tvNegative.visibility = View.VISIBLE
                tvNegative.text = this.negativeText
                tvNegative.setOnClickListener {
                    // The listener field is read on every click. When a listener is set, the
                    // dialog stays open unless the listener dismisses it.
                    if (this.negativeOnClickListener == null) {
                        dlg.dismiss()
                    } else {
                        this.negativeOnClickListener?.onClick(dlg)
                    }
                }
            }

            val tvPositive = dlg.findViewById<TextView>(R.id.tvPositive)
            if (positiveText == null) {
                tvPositive.visibility = View.GONE
                hasPositive = false
            } else {
                tvPositive.visibility = View.VISIBLE
                tvPositive.text = this.positiveText
                tvPositive.setOnClickListener {
                    // The positive button follows the same rule: with no listener, a click
                    // dismisses the dialog; with one, the listener owns closing it.
                    if (this.positiveOnClickListener == null) {
                        dlg.dismiss()
                    } else {
                        this.positiveOnClickListener?.onClick(dlg)
                    }
                }
            }
            // The divider hides when either button is missing. For example, setting only a
            // positive text leaves hasNegative false, so vSplit is hidden.
            if (!hasNegative || !hasPositive){
                val vSplit = dlg.findViewById<View>(R.id.vSplit)
                vSplit.visibility = View.GONE
            }

        }
        // The result is null when the held context has already been collected.
        return super.build()
    }

}
