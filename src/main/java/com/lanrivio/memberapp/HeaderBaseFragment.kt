/*
 * Hosts a subclass's content layout inside a ViewStub below a shared header, and offers properties
 * that show, hide and fill the header's title, back link, two right buttons with badges, and
 * cancel/confirm texts. Each setter stores its value and then writes it straight onto the bound
 * views. initView applies the subclass's initial title and back flag, sizes the status bar spacer,
 * and inflates the stub once. Taps arrive in onClick and are routed by view id; back and
 * right-button taps are handed to the parent fragment, while cancel and confirm run registered
 * callbacks.
 */
package com.lanrivio.memberapp

import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.lanrivio.memberapp.components.UpgradeDialog
import com.lanrivio.memberapp.features.favorite.ProductFavoriteFragment
import com.lanrivio.memberapp.features.memberinfo.MemberUpgradeFragment
import com.lanrivio.memberapp.features.order.CartFragment

/**
 * layout is the content resource put into the stub; the fragment's own view is always
 * fragment_header_base.
 */
abstract class HeaderBaseFragment(private val layout: Int) : BaseFragment(R.layout.fragment_header_base) {

    private val vs by bindView<ViewStub>(R.id.vs)
    private val tvTitle by bindView<TextView>(R.id.tvTitle, false)
    private val tvTitle2 by bindView<TextView>(R.id.tvTitle2, false)
    private val header by bindView<RelativeLayout>(R.id.header)
    private val llBack by bindView<LinearLayout>(R.id.llBack)
    private val statusBar by bindView<View>(R.id.statusBar)
    private val ivRightButton1 by bindView<ImageView>(R.id.ivRightButton1)
    private val tvRightPoint1 by bindView<TextView>(R.id.tvRightPoint1, false)
    private val ivRightButton2 by bindView<ImageView>(R.id.ivRightButton2)
    private val tvRightPoint2 by bindView<TextView>(R.id.tvRightPoint2, false)
    private val tvCancel by bindView<TextView>(R.id.tvCancel)
    private val tvConfirm by bindView<TextView>(R.id.tvConfirm)

    private var cancelEvent : (() -> Unit)? = null
    private var confirmEvent : (() -> Unit)? = null

    /**
     * Set by the stub's inflate listener so a repeated initView does not inflate again, since a
     * ViewStub can be inflated only once.
     */
    private var isInflated: Boolean = false
    abstract val initShowBack: Boolean
    abstract val initTitleName: String

    var isShowBack: Boolean = false
    set(value) {
        field = value
        llBack?.visibility = if(isShowBack) View.VISIBLE else View.GONE
    }
    var isShowCancel: Boolean = false
        set(value) {
            field = value
            tvCancel?.visibility = if (field) View.VISIBLE else View.GONE
        }
    var isShowConfirm: Boolean = false
        set(value) {
            field = value
            tvConfirm?.visibility = if (field) View.VISIBLE else View.GONE
        }
    var rightButton1Type: HeaderButtonType = HeaderButtonType.NON
        set(value) {
            field = value
            // Visibility is toggled on the button's parent container, so the whole slot collapses
            // rather than just the icon.
            val group = (ivRightButton1?.parent as ViewGroup)
            // NON carries res -1, which is never passed to setImageResource because only other
            // types load an image.
            if (rightButton1Type != HeaderButtonType.NON) {
                ivRightButton1?.setImageResource(rightButton1Type.res)
                group.visibility = View.VISIBLE
            } else group.visibility = View.GONE
        }
    var rightButton2Type: HeaderButtonType = HeaderButtonType.NON
        set(value) {
            field = value
            val group = (ivRightButton2?.parent as ViewGroup)
            if (rightButton2Type != HeaderButtonType.NON) {
                ivRightButton2?.setImageResource(rightButton2Type.res)
                group.visibility = View.VISIBLE
            } else group.visibility = View.GONE
        }
    var setTitleName: String = ""
        set(value) {
            field = value
            // An empty title hides the whole header bar, back link and right buttons included.
            header?.visibility = if (value.isEmpty()) View.GONE else View.VISIBLE
            tvTitle?.text = value
        }

    var setTitleName2: String = ""
    set(value) {
        field = value
        tvTitle2?.text = value
    }

    var isRightPoint1Visible = false
    set(value) {
        field = value
        val group = (tvRightPoint1?.parent as ViewGroup)
        group.visibility = if(field) View.VISIBLE else View.GONE
    }

    var rightPoint1Text = ""
    set(value) {
        field = value
        // A non-empty text shows the badge container, so "3" shows a badge reading 3; an empty
        // string hides the container and leaves the old text in the TextView.
        if(field.isNotEmpty()) {
            tvRightPoint1?.text = field
            isRightPoint1Visible = true
        }else isRightPoint1Visible = false
    }

    var isRightPoint2Visible = false
        set(value) {
            field = value
            val group = (tvRightPoint2?.parent as ViewGroup)
            group.visibility = if(field) View.VISIBLE else View.GONE
        }

    var rightPoint2Text = ""
        set(value) {
            field = value
            if(field.isNotEmpty()) {
                tvRightPoint2?.text = field
                isRightPoint2Visible = true
            }else isRightPoint2Visible = false
        }
    
    override fun initView(view: View) {
        // Subclass-supplied values are applied through the setters so the header views match them
        // before the content is inflated.
        setTitleName = initTitleName
        isShowBack = initShowBack
        showStatusBar()
        // The layout resource has to be set before inflate() for the stub to use it.
        vs?.layoutResource = layout
        vs?.setOnInflateListener { _, _ ->
            isInflated = true
        }
        if(!isInflated) vs?.inflate()
    }

    fun hideStatusBar() {
        statusBar?.visibility = View.GONE
    }

    fun showStatusBar() {
        // Size the placeholder view to the system status bar height
        val resourceId: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            val layoutParams = statusBar?.layoutParams
            layoutParams?.height = resources.getDimensionPixelSize(resourceId)
            statusBar?.layoutParams = layoutParams
        }
        statusBar?.visibility = View.VISIBLE
    }

    override fun onClick(v: View?) {
        v?.let {
            when (it.id) {
                R.id.llBack -> onBackClick()
                R.id.ivRightButton1 -> onRightButton1Click()
                R.id.ivRightButton2 -> onRightButton2Click()
                // With no callback registered through setCancelEvent or setConfirmEvent, these
                // taps do nothing.
                R.id.tvCancel -> cancelEvent?.invoke()
                R.id.tvConfirm -> confirmEvent?.invoke()
            }
        }
    }

    fun showUpgradeDialog() {
        // Needs both context and parentFragment to be non-null, as the !! operators throw
        // otherwise.
        UpgradeDialog().setContext(context!!, parentFragment!!, MemberUpgradeFragment()).show()
    }

    fun setCancelEvent(func: () -> Unit) {
        cancelEvent = func
    }

    fun setConfirmEvent(func: () -> Unit) {
        confirmEvent = func
    }

    /**
     * Expects the parent fragment to be a BaseFragment and asks it to go back.
     */
    open fun onBackClick() {
        (parentFragment as BaseFragment).backToPrev()
    }

    /**
     * percent from 0 to 100 cross-fades the two titles: at 30, tvTitle gets alpha 0.3 and tvTitle2
     * gets 0.7.
     */
    fun setTitleAlpha(percent: Int) {
        tvTitle?.alpha = percent * 0.01f
        tvTitle2?.alpha = 1f - (percent * 0.01f)
    }

    open fun onRightButton1Click() {
        onRightButtonClick(rightButton1Type)
    }

    open fun onRightButton2Click() {
        onRightButtonClick(rightButton2Type)
    }

    /**
     * The safe cast means a parent that is not a BaseFragment ignores the tap; only FAVORITE and
     * CART open a screen, so SHARE and ADD need a subclass to override the click methods.
     */
    private fun onRightButtonClick(headerButtonType: HeaderButtonType) {
        (parentFragment as? BaseFragment)?.apply {
            when (headerButtonType) {
                HeaderButtonType.FAVORITE -> add(ProductFavoriteFragment())
                HeaderButtonType.CART -> add(CartFragment())
                else -> {}
            }
        }
    }

    /**
     * color goes to setBackgroundResource, so it must be a resource id, not an ARGB value.
     */
    fun setHeaderColor(color: Int) {
        statusBar?.setBackgroundResource(color)
        header?.setBackgroundResource(color)
    }

    /**
     * res is the drawable resource id shown in a right button slot.
     */
    enum class HeaderButtonType(val res: Int) {
        NON(-1),
        SHARE(R.drawable.vector_btn_share),
        ADD(R.drawable.ic_add),
        FAVORITE(R.drawable.ic_favorite),
        CART(R.drawable.ic_cart)
    }
}
