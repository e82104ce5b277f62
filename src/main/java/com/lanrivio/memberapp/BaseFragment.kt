/*
 * Base screen that inflates a fixed layout, then runs the subclass's initView and initEvent, and
 * can also host a stack of child screens inside the container id set in setChildFragmentId. The
 * add methods push a screen and hide the previous top, in one back-stack transaction that is named
 * after the previous top's tag. replace and setFirstFragment reset the container, and backToPrev
 * and backToFirst pop it. Work that needs a resumed screen goes through runOnAlive, which queues
 * it until onResume. The rest are helpers for dialogs, date and option pickers, percentage sizing
 * and repeated-tap guarding.
 */
package com.lanrivio.memberapp

import android.animation.Animator
import android.animation.AnimatorInflater
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.bigkoo.pickerview.view.TimePickerView
import com.lanrivio.memberapp.components.DialogBuilder
import com.lanrivio.memberapp.components.MaterialDialogBuilder
import com.lanrivio.memberapp.features.main.MainActivity
import com.lanrivio.memberapp.util.DateUtil
import java.util.Calendar
import java.util.Date
import kotlin.properties.Delegates
import kotlin.reflect.KClass

/**
 * layout is the resource inflated in onCreateView; subclasses created through the KClass overloads
 * via newInstance need a public no-arg constructor that supplies it.
 */
abstract class BaseFragment (private val layout: Int) : Fragment(), View.OnClickListener {

    val app = MyApp.instance

    /**
     * Class simple name, used as the fragment tag and, through add, as the back-stack entry name,
     * so two instances of one class share a tag.
     */
    val TAG: String by lazy {
        javaClass.simpleName
    }

    /**
     * Requires a MainActivity host: the !! throws on first access from any other host.
     */
    val mainActivity: MainActivity by lazy {
        MainActivity.of(this)!!
    }

    val isCreate: Boolean
        get() = view != null

    /**
     * Reading before setFirstFragment assigns it throws, so backToFirst checks isSetFirstFragment
     * first.
     */
    private var mFirstFragment: KClass<out BaseFragment> by Delegates.notNull()

    /**
     * Work waiting for the next onResume; onStop discards whatever is queued at that moment.
     */
    private var runOnAliveLater = mutableListOf<Runnable>()
    /**
     * Set on the parent, not on this instance, while a child's enter animation runs; see
     * onCreateAnimator.
     */
    private var enterAnimationStart = false
    private var finalFragmentTime = 0L

    var isSetFirstFragment = false
        private set

    private var lastClickTime: Long = 0L

    var onViewCreated: (() -> Unit)? = null

    /**
     * Parent need set value
     */
    var setChildFragmentId = 0

    private var finalTag: String = ""//避免在短時間內導覽至相同的頁面兩次


    /**
     * Window in milliseconds in which add refuses a second screen with the same TAG.
     */
    private var checkTime: Long = 750L


    companion object {
        /**
         * Returns the parent fragment only when it is also a BaseFragment, otherwise null.
         */
        fun of(fragment: BaseFragment): BaseFragment? {
            return fragment.parentFragment as? BaseFragment
        }
    }



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(layout, container, false);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Makes the root consume taps on its empty areas instead of letting them reach views
        // beneath it.
        view.isClickable = true

        // initView runs before initEvent, so event wiring can rely on views already set up; the
        // onViewCreated callback runs last.
        initView(view);

        initEvent()

        onViewCreated?.invoke()

    }

    override fun onDestroyView() {
        super.onDestroyView()
        (view?.parent as? ViewGroup)?.removeView(view)
    }

    /**
     * Returns a lazy lookup: the view is found on first access, so read it only after the view
     * exists, or it is null. AdapterView is skipped because it rejects setOnClickListener with an
     * exception.
     */
    fun <T : View?> bindView(res: Int, setOnClickListener: Boolean = true): Lazy<T> {
        return lazy {
            val mView: View? = view?.findViewById(res)

            if (setOnClickListener && mView !is AdapterView<*> && mView != null) {
                mView.setOnClickListener(this)
            }

            mView as T
        }
    }


    abstract fun initView(view: View)
    abstract fun initEvent()



    /**
     * Calls FragmentManager's non-public noteStateNotSaved on the child manager through
     * reflection. This clears the saved-state flag that popBackStackImmediate checks. It runs only
     * when the host activity has a support manager, and any failure is ignored.
     */
    private fun fixFragmentImmediate() {
        try {
            activity?.supportFragmentManager?.let {
                FragmentManager::class.java.getDeclaredMethod("noteStateNotSaved").let {
                    it.isAccessible = true
                    it.invoke(childFragmentManager)
                }
            }
        } catch (_: Exception) { }
    }


    override fun onResume() {
        super.onResume()

        if (runOnAliveLater.isNotEmpty()) {
            for (runnable in runOnAliveLater) {
                // Each queued task is posted rather than run inline, so it runs after onResume has
                // returned.
                Handler().post(runnable)
            }
            runOnAliveLater.clear()
        }
    }

    override fun onStop() {
        super.onStop()

        runOnAliveLater.clear()
    }

    /**
     * Destroyed screens drop the work. Any state short of RESUMED queues it for onResume. A
     * resumed screen posts it to run on a later loop pass.
     */
    fun runOnAlive(runnable: () -> Unit) {
        when {
            lifecycle.currentState === Lifecycle.State.DESTROYED -> { }
            lifecycle.currentState !== Lifecycle.State.RESUMED -> {
                runOnAliveLater.add(Runnable { runnable() })
            }
            else -> {
                Handler().post { runnable() }
            }
        }
    }




    /**
     * Waits for this screen and then the child in container fg to be resumed before calling work.
     * If work throws, including a cast mismatch that surfaces when it uses the fragment, work is
     * called again with null.
     */
    fun <T : BaseFragment> runOnAliveWithChild(work: (T?) -> Unit) {
        runOnAlive {
            (childFragmentManager.findFragmentById(R.id.fg) as? BaseFragment)?.let { fragment ->
                fragment.runOnAlive {
                    try {
                        work(fragment as T)
                    } catch (e: Exception) {
                        work(null)
                    }
                }
            }
        }
    }



    fun <T : BaseFragment> setFirstFragment(fragment: KClass<T>) {
        // Creates the instance through the no-arg constructor.
        setFirstFragment(fragment.java.newInstance())
    }

    fun <T : BaseFragment> setFirstFragment(fragment: T) {
        runOnAlive {

            // Pops every child entry synchronously, clearing the saved-state flag before each pop,
            // so that replace starts from an empty stack.
            while (childFragmentManager.backStackEntryCount > 0) {
                fixFragmentImmediate()
                childFragmentManager.popBackStackImmediate()
            }

            mFirstFragment = fragment.javaClass.kotlin

            isSetFirstFragment = true

            // replace records no back-stack entry, so this screen becomes the bottom of the stack.
            replace(fragment)

        }
    }



    fun add(fragment: KClass<out BaseFragment>, setBundle: ((Bundle) -> Unit)? = null) =
        add(
            fragment.java.newInstance().apply {
                // A Bundle is created only when setBundle is given; arguments here is the new
                // fragment's property, because Bundle has none.
                setBundle?.let {
                    Bundle().apply {
                        setBundle(this)
                        arguments = this
                    }
                }
            }
        )





    /**
     * Returns false without a container id, for a fragment already added, or for a repeat of the
     * last TAG within checkTime. For example, adding A at 1000 ms and again at 1600 ms is refused,
     * because 600 ≤ 750. The stamp is only updated on success, so a retry at 1800 ms (800 > 750)
     * succeeds.
     */
    fun add(fragment: BaseFragment): Boolean {

        if (setChildFragmentId == 0) {
            return false
        }

        if (fragment.isAdded) {
            return false
        }

        val nowTime = Date().time
        if (finalFragmentTime > 0 && finalTag == fragment.TAG && nowTime - finalFragmentTime <= checkTime) {
            return false
        }
        finalFragmentTime = nowTime
        finalTag = fragment.TAG

        // The entry is named after the current top's tag. The first push above the first screen is
        // therefore named after that screen's class, which is what backToFirst pops to.
        val lastTag = if (childFragmentManager.fragments.size == 0) null else childFragmentManager.fragments[childFragmentManager.fragments.size-1].tag

        childFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit
            )
            .add(setChildFragmentId, fragment, fragment.TAG)
            .apply { childFragmentManager.fragments.lastOrNull()?.let { hide(it) } }
            .addToBackStack(lastTag)
            .commitAllowingStateLoss()


        // Runs the commit now, so the caller's true means the screen is on the stack. An exception
        // returns false even though the transaction was committed.
        try {
            childFragmentManager.executePendingTransactions()
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

        return true
    }




    /**
     * Swaps the container's content without a back-stack entry; it does nothing without a
     * container id, and failures while executing are ignored.
     */
    fun replace(fragment: BaseFragment) {
        if (setChildFragmentId == 0) {
            return
        }

        childFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit
            )
            .replace(setChildFragmentId, fragment, fragment.TAG)
            .commitAllowingStateLoss()

        try {
            childFragmentManager.executePendingTransactions()
        } catch (e: Exception) {
            return
        }
    }


    /**
     * Removes the fragment with the same slide animations and no back-stack entry; errors while
     * executing are ignored.
     */
    fun remove(fragment: BaseFragment) {
        childFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit
            )
            .remove(fragment)
            .commitAllowingStateLoss()

        try {
            childFragmentManager.executePendingTransactions()
        } catch (e: Exception) {
            return
        }
    }



    override fun onCreateAnimator(transit: Int, enter: Boolean, nextAnim: Int): Animator? {
        // nextAnim is non-zero only when a custom animation was set, as add, replace and remove
        // do.
        if (nextAnim != 0) {
            val animator: Animator = AnimatorInflater.loadAnimator(activity, nextAnim)
            // Blocks the parent's backToPrev while the enter animation is running
            val guarded = of(this) ?: this
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    if (enter) {
                        guarded.enterAnimationStart = true
                    }
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    if (enter) {
                        guarded.enterAnimationStart = false
                    }
                }
            })
            return animator
        }
        return null
    }



    /**
     * Ignores the request while the view is gone, without a container, during a child's enter
     * animation, or with an empty stack. popBackStack itself runs asynchronously.
     */
    fun backToPrev() {
        if (!isCreate || setChildFragmentId == 0) {
            return
        }
        if (enterAnimationStart) {
            return
        }
        if (childFragmentManager.backStackEntryCount <= 0) {
            return
        }

        childFragmentManager.popBackStack()
    }




    /**
     * Pops back to the first screen's entry inclusively, leaving it on top. If that screen is then
     * not visible, or was never found, a fresh instance replaces the content. It returns true
     * whenever a first screen is set and the container exists, even if nothing changed.
     */
    fun backToFirst(): Boolean {
        if (!isSetFirstFragment) {
            return false
        }
        if (!isCreate || setChildFragmentId == 0) {
            return false
        }

        val firstTag = mFirstFragment.java.simpleName
        val findFragment = childFragmentManager.findFragmentByTag(firstTag)
        val fail: Boolean = findFragment == null

        if (childFragmentManager.backStackEntryCount > 0 && !fail) {

            childFragmentManager.popBackStackImmediate(firstTag, FragmentManager.POP_BACK_STACK_INCLUSIVE)


            if (findFragment?.isVisible == false) {
                replace(mFirstFragment.java.newInstance())
            }
        }
        else if (fail) {
            replace(mFirstFragment.java.newInstance())
        }
        return true
    }


    fun <T : Activity?> startActivity(target: Class<T>) {
        val intent = Intent(activity, target)
        startActivity(intent)
    }


    /**
     * Percentages are of the display size, and a negative value leaves that side unchanged. For
     * example, widthPercent 50 on a 1080-pixel-wide display gives 540 pixels.
     */
    fun View.resizeByDisplayPercent(widthPercent: Float = -1f, heightPercent: Float = -1f) {
        val params = layoutParams
        var change = false

        if (widthPercent >= 0) {
            params.width = (resources.displayMetrics.widthPixels * (widthPercent / 100)).toInt()
            change = true
        }

        if (heightPercent >= 0) {
            params.height = (resources.displayMetrics.heightPixels * (heightPercent / 100)).toInt()
            change = true
        }

        if (change) {
            layoutParams = params
        }
    }

    /**
     * The same sizing with the view as an argument. percentWidth is another name for widthPercent;
     * percentGap sets the view's end margin, as a percentage of the display width.
     */
    fun resizeByDisplayPercent(view: View, widthPercent: Float = -1f, heightPercent: Float = -1f, percentWidth: Float = widthPercent, percentGap: Float = -1f) {
        // An explicit percentWidth overrides widthPercent.
        view.resizeByDisplayPercent(percentWidth, heightPercent)
        // The gap applies only to margin-capable layout params; a percentGap of 5 on a 1080-pixel
        // width gives a 54-pixel end margin.
        if (percentGap >= 0) (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.marginEnd = (resources.displayMetrics.widthPixels * (percentGap / 100)).toInt()
            view.layoutParams = it
        }
    }


    /**
     * Returns 0 when the host is not a MainActivity.
     */
    fun getActivityBottomNavGapHeight(): Int = (activity as? MainActivity)?.bottomNavGapHeight ?: 0


    fun showDialog(title: String?, msg: String, dialogButtonControl: DialogButtonControl?) {
        context.apply {
            var dialog: AlertDialog? = null
            // Returns from showDialog when there is no context.
            with(AlertDialog.Builder(this ?: return)) {
                if (!title.isNullOrEmpty()) {
                    setTitle(title)
                }
                setMessage(msg)
                // Not cancelable, so the dialog closes only through its buttons.
                setCancelable(false)

                dialogButtonControl?.apply {

                    if (showPositiveButton) {
                        // The listener reads dialog, which is assigned by create() below before
                        // any button can be pressed. A null title falls back to the make_sure
                        // string, and the callback runs before dismissal.
                        setPositiveButton(positiveTitle ?: getString(R.string.make_sure), DialogInterface.OnClickListener { _, _ ->
                            positiveClick(dialog!!)
                            dialog?.dismiss()
                        })
                    }

                    if (showNegativeButton) {
                        setNegativeButton(negativeTitle ?: getString(R.string.cancel), DialogInterface.OnClickListener { _, _ ->
                            negativeClick(dialog!!)
                            dialog?.dismiss()
                        })
                    }
                }

                // Without a control, the dialog gets a single confirm button that only dismisses
                // it.
                if (dialogButtonControl == null) {
                    setPositiveButton(getString(R.string.make_sure), DialogInterface.OnClickListener { _, _ ->
                        dialog?.dismiss()
                    })
                }

                dialog = create()
                // Immersive layout with the navigation bar hidden
                dialog?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_IMMERSIVE
                dialog?.show()
            }
        }
    }




    fun showNetworkErrorDialog(title: String? = null,
                    message: CharSequence? = null,
                    onClick: (() -> Unit)? = null) {
        // Needs a MainActivity host; a null message falls back to a resource string, or to no
        // message while the view is gone.
        MaterialDialogBuilder(mainActivity)
            .setTitle(title)
            .setMessage(message ?: view?.resources?.getString(R.string.fail_message_other))
            .setPositiveButton("確定", object : DialogBuilder.OnDialogButtonClick {
                override fun onClick(dialog: Dialog) {
                    dialog.dismiss()
                    onClick?.invoke()
                }
            })
            .show()
    }

    fun getOptionPicker(title: String, onOptionsSelectListener: OnOptionsSelectListener): OptionsPickerView<String> {
        return OptionsPickerBuilder(requireContext(), onOptionsSelectListener)
            .setSubmitText(getString(R.string.make_sure))
            .setCancelText(getString(R.string.cancel))
            .setTitleText(title)
            .build()
    }

    /**
     * The range runs from January 1 one hundred years back to today. An empty selectDate starts
     * the picker 20 years before today; otherwise selectDate is parsed with DateUtil's DC format.
     */
    fun getTimePicker(title: String, selectDate: String, onTimeSelectListener: OnTimeSelectListener): TimePickerView {
        val startDate = Calendar.getInstance().apply {
            set(this[Calendar.YEAR] - 100, Calendar.JANUARY, 1)
        }
        val endDate = Calendar.getInstance()

        val selected =  Calendar.getInstance()
        if (selectDate.isEmpty()) {
            selected.apply {
                set(this[Calendar.YEAR] - 20, this[Calendar.MONTH], this[Calendar.DATE])
            }
        }
        else {
            selected.setTime(DateUtil.getDate(selectDate, DateUtil.DateEnum.DC))
        }

        return TimePickerBuilder(requireContext(), onTimeSelectListener)
            .setSubmitText(getString(R.string.make_sure))
            .setCancelText(getString(R.string.cancel))
            .setTitleText(title)
            .setType(booleanArrayOf(true, true, true, false, false, false))
            .setLabel("年", "月", "日", null, null, null)
            .setRangDate(startDate, endDate)
            .setDate(selected)
            .build()
    }


    /**
     * Returns true for a tap within 1000 ms of the last accepted one, without moving the stamp.
     * For example, with an accepted tap at 5000, a tap at 5600 is refused, while a tap at 6100 is
     * accepted and recorded.
     */
    fun checkClickAtSameTime(): Boolean {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return true
        } else {
            lastClickTime = SystemClock.elapsedRealtime()
        }
        return false
    }




    /**
     * Shows a two-button dialog whose negative button opens this app's system settings page; the
     * positive button only closes it.
     */
    private fun dialogCheck(title: String, msg: String) {
        showDialog(
            title,
            msg,
            object : DialogButtonControl {
                override val showPositiveButton: Boolean = true
                override val positiveTitle: String? = null

                override val showNegativeButton: Boolean = true
                override val negativeTitle: String = "開啟權限"

                override fun negativeClick(dialog: AlertDialog) {
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    // Starts the settings screen as a new task.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    val uri = Uri.fromParts("package", requireActivity().packageName, null)
                    intent.data = uri
                    startActivity(intent)
                }

                override fun positiveClick(dialog: AlertDialog) {}
            }
        )
    }



    /**
     * Controls the buttons of showDialog: each shown button calls its click handler, and
     * showDialog then dismisses the dialog. A null title falls back to the make_sure or cancel
     * string.
     */
    interface DialogButtonControl {
        val showPositiveButton: Boolean
        val positiveTitle: String?

        val showNegativeButton: Boolean
        val negativeTitle: String?

        fun positiveClick(dialog: AlertDialog)
        fun negativeClick(dialog: AlertDialog)
    }
}
