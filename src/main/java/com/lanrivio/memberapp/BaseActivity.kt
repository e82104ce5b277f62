/*
 * Base screen for the app's activities: it loads a shared frame layout, inflates each subclass's
 * own layout into its ViewStub, and then calls the subclass's initView and initEvent hooks. It
 * keeps the window immersive, and it re-applies that mode, with the screenshot setting, on every
 * focus or system UI change. It starts the Play services security provider install and retries it
 * after the user returns from the Play services error dialog. It also holds shared helpers for
 * view binding, resizing views, dialogs and launching activities. It fixes the font scale at 1 and
 * turns the back key into sending the task to the background.
 */
package com.lanrivio.memberapp

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewStub
import android.view.WindowManager
import android.widget.AdapterView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller
import com.lanrivio.memberapp.util.UiUtil
import kotlin.system.exitProcess

/**
 * Request code for the Play services error dialog; onActivityResult matches it to set up the
 * provider install retry.
 */
private const val ERROR_DIALOG_REQUEST_CODE = 1

/**
 * The layout argument is the subclass's own content, which onCreate puts into the vs stub of the
 * shared frame.
 */
abstract class BaseActivity(private val layout: Int) : AppCompatActivity(), View.OnClickListener, ProviderInstaller.ProviderInstallListener {
    var onActivityResultListener: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)? = null
    /**
     * Lazy, so it takes the runtime subclass's simple name, not BaseActivity.
     */
    val TAG by lazy { javaClass.simpleName }

    // ------------------------------------------------ Variables --------------------------------------------------------------
    private var isInflated: Boolean = false
    /**
     * Looked up on first access in onCreate, which must come after setContentView so that R.id.vs
     * exists.
     */
    private val vs: ViewStub by bindView(R.id.vs)
    private var isTransparentActivity: Boolean = false
    /**
     * Set when the error dialog returns and cleared on each onPostResume, so a return from the
     * dialog gives exactly one retry.
     */
    private var retryProviderInstall: Boolean = false

    protected val app: MyApp = MyApp.getInstance()
    open fun isTransparentActivity() = isTransparentActivity

    //----------------------- Activity Lifecycle func ---------------------------------------------------------------

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Restoring state relaunches the app's launcher activity in a cleared task and ends this
        // process, so no screen is rebuilt from saved state.
        val mStartActivity = baseContext.packageManager.getLaunchIntentForPackage(baseContext.packageName)
        if (mStartActivity != null) {
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(mStartActivity)
        }
        finish()
        exitProcess(0)
    }

    //----------------------- Activity Life Cycle ---------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            // On API 26 and 27 a transparent, translucent or floating activity cannot lock its
            // orientation, so it gets UNSPECIFIED there and PORTRAIT elsewhere.
            val orientation = try {
                if (Build.VERSION.SDK_INT in (Build.VERSION_CODES.O..Build.VERSION_CODES.O_MR1)
                    && isTransparentActivity() && UiUtil.isTranslucentOrFloating(this)) {
                    // 안드로이드 8.0, 8.1버전에서 투명 액티비티 방향 고정에 관한 이슈사항
                    UiUtil.fixOrientation(this)
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            } catch (ignored: IllegalStateException) {
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
            // Set before super.onCreate; any exception while setting it is swallowed, so the
            // screen still opens.
            requestedOrientation = orientation
        } catch (ignored: Exception) {
        }

        super.onCreate(savedInstanceState)
        // The result comes back through onProviderInstalled or onProviderInstallFailed.
        ProviderInstaller.installIfNeededAsync(this, this)
        setContentView(R.layout.activity_base)
        setImmersiveMode()

        vs.layoutResource = layout
        vs.setOnInflateListener{viewStub, view ->
            isInflated = true
        }

        // The inflate listener sets isInflated, so the stub is inflated once before the subclass
        // hooks read its views.
        if (!isInflated) {
            vs.inflate()
        }
        initView()
        initEvent()

        // The system shows the bars again after user gestures, so immersive mode is set once more
        // after each visibility change.
        window.decorView.setOnSystemUiVisibilityChangeListener {
            setImmersiveMode()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        setImmersiveMode()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Lets callers take results without subclassing; it runs before the retry check below.
        onActivityResultListener?.invoke(requestCode, resultCode, data)
        // Returning from the Play services error dialog: retry the provider install on resume
        if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
            retryProviderInstall = true
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        if (retryProviderInstall) {
            ProviderInstaller.installIfNeededAsync(this, this)
        }
        retryProviderInstall = false
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
    }

    override fun onProviderInstalled() {
    }

    /**
     * For a user-resolvable error, a dialog asks the user to fix Play services, and its result
     * comes back as ERROR_DIALOG_REQUEST_CODE; other errors, or cancelling the dialog, go to
     * onProviderInstallerNotAvailable.
     */
    override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
        val availability = GoogleApiAvailability.getInstance()
        if (availability.isUserResolvableError(errorCode)) {
            //Recoverable error. Show a dialog prompting the user to install/update/enable Google Play services.
            availability.showErrorDialogFragment(this, errorCode, ERROR_DIALOG_REQUEST_CODE) { onProviderInstallerNotAvailable() }
        } else {
            //GMS 서비스 어플 비정상일 경우..?
            onProviderInstallerNotAvailable()
        }
    }

    private fun onProviderInstallerNotAvailable() {
    }

    private fun setImmersiveMode() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        // Runs on each immersive reset, so a change to the stored preference takes effect at the
        // next focus or system UI change.
        setScreenshotEnabled()
    }

    fun setScreenshotEnabled() {
        // A true is_screenshot preference clears FLAG_SECURE and allows screenshots; false sets
        // the flag and blocks them.
        if (app.loginManager.getPrefsBoolean("is_screenshot"))
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }


    abstract fun initView()

    abstract fun initEvent()

    /**
     * The lookup is lazy, so the first access must come after setContentView. AdapterView is
     * skipped because it throws when given a click listener; every other view, the stub too, gets
     * this activity as its click listener by default.
     */
    fun <T: View> bindView(id: Int, setClickListener: Boolean = true): Lazy<T> = lazy { findViewById<T>(id).apply { if (setClickListener && this !is AdapterView<*>) setOnClickListener(this@BaseActivity) } }

    fun startActivity(target: Class<*>) {
        val intent = Intent(this, target)
        startActivity(intent)
    }

    /**
     * Sizes are percentages of the display; for example, width 50 on a 1080 px wide screen gives
     * 540 px. A negative value, the default, leaves that side as it is.
     */
    fun View.resizeByDisplayPercent(width: Float = -1f, height: Float = -1f){

        val params = layoutParams

        var needChanges = false

        if(width >= 0){
            params.width = (resources.displayMetrics.widthPixels * (width / 100)).toInt()
            needChanges = true
        }
        if(height >= 0){
            params.height = (resources.displayMetrics.heightPixels * (height / 100)).toInt()
            needChanges = true
        }
        if(needChanges)
            // Assigning layoutParams again is what makes the view apply the new size.
            layoutParams = params

    }

    /////////////////// View Control //////////////////////
    fun showDialog(title: String?, msg: String, dialogButtonControl: DialogButtonControl?) {
        // The button lambdas capture this variable and it is only set after create, so it is
        // non-null by the time a click happens.
        var alertDialog: AlertDialog? = null
        val builder = AlertDialog.Builder(this)
        if(!title.isNullOrEmpty()) builder.setTitle(title)
        builder.setMessage(msg)
        // The dialog can only be closed with its buttons.
        builder.setCancelable(false)

        dialogButtonControl?.run {
            if (showPositiveButton)
                builder.setPositiveButton(positiveTitle ?: getString(R.string.make_sure)) { _, _ ->
                    dialogButtonControl.positiveClick(alertDialog!!)
                    alertDialog?.dismiss()
                }
            if (showNegativeButton)
                builder.setNegativeButton(negativeTitle ?: getString(R.string.cancel)) { _, _ ->
                    dialogButtonControl.negativeClick(alertDialog!!)
                    alertDialog?.dismiss()
                }
        }

        // With no control, the dialog gets a single confirm button that only closes it.
        if(dialogButtonControl == null)
            builder.setPositiveButton(getString(R.string.make_sure)) { _, _ -> alertDialog?.dismiss() }

        alertDialog = builder.create()
        val decorView = alertDialog.window?.decorView
        // These flags are set before show so the dialog does not bring back the navigation bar.
        decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_IMMERSIVE
        alertDialog?.show()
    }

    interface DialogButtonControl {
        fun positiveClick(dialog: AlertDialog)
        fun negativeClick(dialog: AlertDialog)

        val showPositiveButton: Boolean
        val showNegativeButton: Boolean

        val positiveTitle: String?
        val negativeTitle: String?
    }
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // Back sends the whole task to the background and never finishes the activity.
            moveTaskToBack(false)

            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun attachBaseContext(newBase: Context?) {
        var config = newBase?.resources?.configuration
        if(config != null) {
            // A fixed font scale of 1 keeps the system font-size setting from changing the
            // layouts.
            config.fontScale = 1f
            super.attachBaseContext(newBase?.createConfigurationContext(config))
        }else
            super.attachBaseContext(null)

    }


}
