/*
 * Runs a contact form: on send it validates name, phone, mail and message, marks each field's
 * border and error label, and submits the trimmed values through the Contactus API only when every
 * check passes. initView attaches the send listener and sizes the views, and initEvent adds one
 * watcher per field that restores that field's normal look as soon as its text changes. updateView
 * clears and resets the form, then prefills and locks fields from the logged-in user's info. All
 * of these methods work on the same bound views, so they must run while the layout is attached.
 */
package com.lanrivio.memberapp.features.main

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lanrivio.memberapp.HeaderBaseFragment
import com.lanrivio.memberapp.NoDoubleClickListener
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.Contactus
import com.lanrivio.memberapp.data.LoginManager
import com.lanrivio.memberapp.util.VerifyUtil

/**
*   Screen: 聯絡我們
 */
class CallUsFragment : HeaderBaseFragment(R.layout.fragment_call_us) {

    override val initTitleName = "聯絡我們"
    override val initShowBack = false

    /**
     * View 展示相關
     */
    private val edtName by bindView<EditText>(R.id.edtName)
    private val edtPhone by bindView<EditText>(R.id.edtPhone)
    private val edtMail by bindView<EditText>(R.id.edtMail)
    private val edtContent by bindView<EditText>(R.id.edtContent)
    private val errName by bindView<TextView>(R.id.errName)
    private val errPhone by bindView<TextView>(R.id.errPhone)
    private val errMail by bindView<TextView>(R.id.errMail)
    private val errContent by bindView<TextView>(R.id.errContent)
    /**
     * Its id is what the click listener matches to decide that a click means send.
     */
    val btnSend by bindView<Button>(R.id.btnSend)


    /************************************************************
     *  initView & initEvent
     ************************************************************/
    override fun initView(view: View) {
        super.initView(view)
        // 按鈕相關
        btnSend?.setOnClickListener(noDoubleClickListener)
        // 編輯相關
        edtName?.resizeByDisplayPercent(0f, 5f)
        // The content field is not resized here, so it keeps the height given by the layout.
        edtPhone?.resizeByDisplayPercent(0f, 5f)
        edtMail?.resizeByDisplayPercent(0f, 5f)
        // The button is resized with 5.88 rather than the 5 used for the three single-line fields.
        btnSend?.resizeByDisplayPercent(0f, 5.88F)
    }

    /**
     * Each watcher is bound to one field and that field's own error label, so typing in one field
     * clears only its own error state.
     */
    override fun initEvent() {
        // 監聽 editText 的變化
        edtName?.addTextChangedListener(EditTextWatcher(edtName, errName))
        edtPhone?.addTextChangedListener(EditTextWatcher(edtPhone, errPhone))
        edtMail?.addTextChangedListener(EditTextWatcher(edtMail, errMail))
        edtContent?.addTextChangedListener(EditTextWatcher(edtContent, errContent))
    }

    /************************************************************
     *  Title Button 方法設定 & Button Listener
     ************************************************************/
    override fun onClick(v: View?) {}
    /**
     * Built as a property, so it exists before initView attaches it; it routes by view id, and
     * only the send button has a branch.
     */
    private val noDoubleClickListener = object : NoDoubleClickListener() {
        override fun onNoDoubleClick(v: View?) {
            if (v == null) return
            // Collects failures across all four checks; every field is checked even after an
            // earlier one fails, so all errors show at once.
            var hasError = false

            when (v.id) {

                // 送出
                btnSend?.id -> {
                    // Trimming makes input of only spaces count as empty, e.g. "  " becomes "" and
                    // fails the empty check.
                    val stringName = edtName?.text.toString().trim()
                    val stringPhone = edtPhone?.text.toString().trim()
                    val stringMail = edtMail?.text.toString().trim()
                    val stringContent = edtContent?.text.toString().trim()

                    /*************************************************
                     * 姓名驗證
                     */
                    if(stringName.isEmpty()){
                        // A red error border plus a visible label marks the field; a valid field
                        // gets the normal border and a hidden label.
                        setEdtBackground(false, edtName)
                        errName?.visibility = View.VISIBLE
                        hasError = true
                    }
                    else{
                        setEdtBackground(true, edtName)
                        errName?.visibility = View.INVISIBLE
                    }

                    /*************************************************
                     * 電話驗證
                     */
                    if (stringPhone.isEmpty()) {
                        setEdtBackground(false, edtPhone)
                        errPhone?.visibility = View.VISIBLE
                        // The phone label serves two failures, so its text is set on each check:
                        // request_option when empty, fail_format when the format check fails.
                        errPhone?.setText(R.string.request_option)
                        hasError = true
                    }
                    else if(VerifyUtil.mobile(stringPhone)){
                        // VerifyUtil.mobile decides format; only a non-empty value that passes it
                        // is accepted.
                        setEdtBackground(true, edtPhone)
                        errPhone?.visibility = View.INVISIBLE
                    }
                    else{
                        setEdtBackground(false, edtPhone)
                        errPhone?.visibility = View.VISIBLE
                        errPhone?.setText(R.string.fail_format)
                        hasError = true
                    }

                    /*************************************************
                     * 信箱驗證
                     */
                    if (stringMail.isEmpty()) {
                        setEdtBackground(false, edtMail)
                        errMail?.visibility = View.VISIBLE
                        errMail?.setText(R.string.request_option)
                        hasError = true
                    }
                    else if(VerifyUtil.mail(stringMail)){
                        setEdtBackground(true, edtMail)
                        errMail?.visibility = View.INVISIBLE
                    }
                    else{
                        setEdtBackground(false, edtMail)
                        errMail?.visibility = View.VISIBLE
                        errMail?.setText(R.string.fail_format)
                        hasError = true
                    }

                    /*************************************************
                     * 詢問內容驗證
                     */
                    if (stringContent.isEmpty()) {
                        // The message only needs to be non-empty; it has no format check.
                        setEdtBackground(false, edtContent)
                        errContent?.visibility = View.VISIBLE
                        errContent?.setText(R.string.request_option)
                        hasError = true
                    } else {
                        setEdtBackground(true, edtContent)
                        errContent?.visibility = View.INVISIBLE
                    }

                    /*************************************************
                     * 打開 Http 對話框
                     */
                    if(!hasError){
                        // Reached only when hasError stayed false, and sends the four trimmed
                        // strings in the order name, phone, mail, content.
                        ApiCaller(Contactus())
                            // 設置 api
                            .setRequest(Contactus.Request(stringName, stringPhone, stringMail, stringContent))
                            // 呼叫 Api
                            .dispatch(object : ApiCaller.Callback<Contactus.Response> {
                                override fun isSuccessful(data: Contactus.Response) {
                                    showDialog(null, "您的訊息已經成功送出\n我們會盡快回覆", null)
                                    // Only the message is cleared after success, so name, phone
                                    // and mail stay filled for another message; clearing it also
                                    // fires its watcher, which resets its border.
                                    edtContent?.setText("")
                                }
                                // A failed response and an empty result share one generic message;
                                // only network errors get their own text.
                                override fun isFail(apiResponse: BaseApi.ApiResponse) {
                                    showDialog(null, getString(R.string.fail_message_other), null)
                                }
                                override fun isNull() {
                                    showDialog(null, getString(R.string.fail_message_other), null)
                                }
                                override fun isNetworkError() {
                                    showDialog(null, getString(R.string.fail_message_network), null)
                                }
                            })
                            .work(requireContext())
                    }
                }
            }
        }
    }

    /************************************************************
     *  EditText
     ************************************************************/
    inner class EditTextWatcher(val editText: EditText?, val errorText: TextView?) : TextWatcher {
        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        /**
         * Fires on every change, including setText calls from code such as updateView, and returns
         * the field to its default look.
         */
        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            setEditLayoutDefault(editText, errorText)
        }
        override fun afterTextChanged(p0: Editable?) {}
    }

    // EditText + TextView 恢復預設樣式
    fun setEditLayoutDefault(editText: EditText?, errorText: TextView?) {
        // Gives the same result as setEdtBackground(true, ...) combined with hiding the label.
        editText?.background = ContextCompat.getDrawable(context!!, R.drawable.selector_bg_edit_text)
        errorText?.visibility = View.INVISIBLE
    }

    /************************************************************
     *  設定外框顏色
     ************************************************************/
    fun setEdtBackground(isValid: Boolean, editText: EditText?) {
        // Picks the normal selector drawable for a valid field and the error rectangle for an
        // invalid one.
        editText?.background = if (isValid) ContextCompat.getDrawable(requireContext(), R.drawable.selector_bg_edit_text)
                               else ContextCompat.getDrawable(requireContext(), R.drawable.rect_bg_edit_text_error)
    }

    /************************************************************
     *  更新 UI 資料: 從登入的會員資料中更新資料
     ************************************************************/
    fun updateView(){

        // Each setText here also fires that field's watcher; the explicit resets below still run,
        // so the form ends in its default look either way.
        edtName?.setText("")
        edtPhone?.setText("")
        edtMail?.setText("")
        edtContent?.setText("")

        setEdtBackground(true, edtName)
        setEdtBackground(true, edtPhone)
        setEdtBackground(true, edtMail)
        setEdtBackground(true, edtContent)

        errName?.visibility = View.INVISIBLE
        errPhone?.visibility = View.INVISIBLE
        errMail?.visibility = View.INVISIBLE
        errContent?.visibility = View.INVISIBLE

        // The fields are unlocked before prefilling so that a lock set for an earlier user does
        // not carry over; the content field is never disabled.
        edtName?.isEnabled = true
        edtPhone?.isEnabled = true
        edtMail?.isEnabled = true



        // With no userInfo, all fields stay empty and editable.
        app.loginManager.userInfo?.let { userInfo ->
            // 姓名
            userInfo.name?.let {
                // Name is prefilled and locked only for the Simple member type, e.g. another
                // member type leaves the name empty and editable.
                if (it.isNotEmpty() && app.loginManager.memberType == LoginManager.MemberType.Simple) {
                    edtName?.setText(userInfo.name)
                    edtName?.isEnabled = false
                }
            }
            //電話
            userInfo.mobile?.let {
                // Phone and mail are prefilled and locked for any logged-in user whose stored
                // value is non-empty; a null or empty value leaves that field editable.
                if (it.isNotEmpty()) {
                    edtPhone?.setText(userInfo.mobile)
                    edtPhone?.isEnabled = false
                }
            }
            //電子郵件
            userInfo.email?.let {
                if (it.isNotEmpty()) {
                    edtMail?.setText(userInfo.email)
                    edtMail?.isEnabled = false
                }
            }
        }
    }
}
