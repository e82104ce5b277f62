/*
 * A non-cancelable dialog fragment that shows one MemberActiveItem's title and text, plus an
 * action button. The caller sets the item, an optional referral code and a click callback through
 * setContext(ctx, item, code, click) before show(), because initView reads those fields once when
 * the view is built. An item with id 1 gets one button label and hides the code. Any other id gets
 * the other label and shows the code.
 */
package com.lanrivio.memberapp.components

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.adapters.MemberActiveRecyclerAdapter

class ActiveDialog: BaseDialog() {
    override val layoutRes: Int = R.layout.dlg_active
    val btnClose: ImageButton by bindView(R.id.btn_close)
    val btnAction: Button by bindView(R.id.btn_action)
    val textTitle: TextView by bindView(R.id.text_title)
    val textContent: TextView by bindView(R.id.text_content)
    val textRequireCode: TextView by bindView(R.id.member_require_code)
    val dialogContentLayout: LinearLayout by bindView(R.id.dialog_layout)
    private var mDialog: Dialog? = null
    private var requireCode: String? = null
    private var itemInfo: MemberActiveRecyclerAdapter.MemberActiveItem? = null
    private var activeClick: ButtonClick? = null

    fun getActiveClick(): ButtonClick? {
        return activeClick
    }

    fun setActiveClick(activeClick: ButtonClick?) {
        this.activeClick = activeClick
    }

    fun getItemInfo(): MemberActiveRecyclerAdapter.MemberActiveItem? {
        return itemInfo
    }

    fun setItemInfo(itemInfo: MemberActiveRecyclerAdapter.MemberActiveItem?) {
        this.itemInfo = itemInfo
    }

    override fun initView() {
        // Back presses and outside touches are ignored, so only the two buttons close it.
        isCancelable = false
        val params = dialogContentLayout.layoutParams as ConstraintLayout.LayoutParams
        // This caps the content at 68% of the screen height. For example, 2000 px gives 1360 px.
        // The context!! call throws if the fragment is not attached.
        params.matchConstraintMaxHeight = (context!!.resources.displayMetrics.heightPixels *0.68).toInt()
        dialogContentLayout.layoutParams = params
        textTitle.text = itemInfo?.title
        textContent.text = itemInfo?.text
        btnAction.text = if(itemInfo?.id == 1) "立即升級" else "立即推薦"

        // A null code leaves the text as the layout set it. The view is still shown unless the id
        // is 1.
        this.requireCode?.let {
            textRequireCode.text = "推薦碼" + it
        }
        // A null itemInfo also falls to VISIBLE, since null is not 1.
        textRequireCode.visibility = if(itemInfo?.id == 1) View.GONE else View.VISIBLE
    }

    override fun initEvent() {
        btnClose.setOnClickListener {
            dismiss()
        }
        btnAction.setOnClickListener {
            // The dialog closes before the callback runs, so the callback can open another dialog
            // or screen.
            dismiss()
            activeClick?.onClick()
        }
    }

    /**
     * It returns the dialog so show() can be chained right after. The callback defaults to null,
     * and then the action button only closes the dialog.
     */
    fun setContext(
        ctx: Context,
        itemInfo: MemberActiveRecyclerAdapter.MemberActiveItem,
        requireCode: String?,
        itemClick: ButtonClick? = null
    ): BaseDialog {
        setContext(ctx)
        this.itemInfo = itemInfo
        this.requireCode = requireCode
        activeClick = itemClick
        return this
    }

    interface ButtonClick {
        fun onClick()
    }
}
