/*
 * Builds a Material-style alert from the dialog_material layout with an optional title, message
 * and two optional buttons. The setters only store values and return the builder for chaining.
 * build installs a view callback and defers to DialogBuilder.build, which creates the dialog, sets
 * the layout and runs the callback. A null text hides its view, and a button with no listener just
 * dismisses the dialog. Unlike the Cupertino builder, the message accepts styled text, and no
 * divider is toggled.
 */
package com.lanrivio.memberapp.components

import android.app.Dialog
import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import com.lanrivio.memberapp.R

class MaterialDialogBuilder(ctx: Context) : DialogBuilder(ctx, R.layout.dialog_material) {

    private var title: String? = null
    /**
     * A CharSequence keeps spans, so formatted or linked text survives into the message view.
     */
    private var message: CharSequence? = null
    private var negativeText: String? = null
    private var negativeOnClickListener: OnDialogButtonClick? = null
    private var positiveText: String? = null
    private var positiveOnClickListener: OnDialogButtonClick? = null


    fun setTitle(title: String?): MaterialDialogBuilder {
        this.title = title
        return this
    }

    /**
     * A null message hides the message view. Any spans in the text are kept as given.
     */
    fun setMessage(message: CharSequence?): MaterialDialogBuilder {
        this.message = message
        return this
    }

    /**
     * A null text hides the button. A null listener makes a click only dismiss the dialog.
     */
    fun setNegativeButton(
        negativeText: String?,
        negativeOnClickListener: OnDialogButtonClick? = null
    ): MaterialDialogBuilder {
        this.negativeText = negativeText
        this.negativeOnClickListener = negativeOnClickListener
        return this
    }

    fun setPositiveButton(
        positiveText: String?,
        positiveOnClickListener: OnDialogButtonClick? = null
    ): MaterialDialogBuilder {
        this.positiveText = positiveText
        this.positiveOnClickListener = positiveOnClickListener
        return this
    }

    /**
     * This replaces any callback set earlier through setOnViewInit. It runs inside super.build
     * after the content view is set, so the values stored at build time decide what appears.
     */
    override fun build(): Dialog? {
        setOnViewInit { dlg ->
            val tvTitle = dlg.findViewById<TextView>(R.id.tvTitle)
            if (this.title == null) {
                tvTitle.visibility = View.GONE
            } else {
                tvTitle.visibility = View.VISIBLE
                tvTitle.text = this.title
            }
            val tvMessage = dlg.findViewById<TextView>(R.id.tvMsg)
            if (this.message == null) {
                tvMessage.visibility = View.GONE
            } else {
                tvMessage.visibility = View.VISIBLE
                tvMessage.text = this.message
                // The link movement method makes clickable spans in the message respond to taps.
                tvMessage.movementMethod = LinkMovementMethod.getInstance();

            }

            val tvNegative = dlg.findViewById<TextView>(R.id.tvNegative)
            if (this.negativeText == null) {
                tvNegative.visibility = View.GONE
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
            if (this.positiveText == null) {
                tvPositive.visibility = View.GONE
            } else {
                tvPositive.visibility = View.VISIBLE
                tvPositive.text = this.positiveText
                tvPositive.setOnClickListener {
                    if (this.positiveOnClickListener == null) {
                        dlg.dismiss()
                    } else {
                        this.positiveOnClickListener?.onClick(dlg)
                    }
                }
            }
        }
        // The result is null when the held context has already been collected.
        return super.build()
    }

}
