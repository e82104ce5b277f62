/*
 * Shows a membership upgrade form and submits it. The form covers name, birthday, e-mail, a
 * city/district address, gender, a referral code and a read-only phone number. The city and
 * district lists start loading as soon as the view is set up, from the Post API or from the
 * bundled city.json when that call fails. Both sources are merged into three index-aligned lists
 * that feed the address picker and later supply the zip code. Confirm validates the fields and, if
 * they pass, sends the Upgrade request. On success it stores the returned member data at the
 * Simple level and opens the success screen with both bonus values.
 */
package com.lanrivio.memberapp.features.memberinfo

import android.content.Context
import android.os.IBinder
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.google.gson.Gson
import com.lanrivio.memberapp.BaseFragment
import com.lanrivio.memberapp.EditBaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.Post
import com.lanrivio.memberapp.api.Upgrade
import com.lanrivio.memberapp.data.LoginManager
import com.lanrivio.memberapp.features.main.MainActivity
import com.lanrivio.memberapp.model.UserInfo
import com.lanrivio.memberapp.util.DataUtil
import com.lanrivio.memberapp.util.VerifyUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 會員升級 Fragment
 */
class MemberUpgradeFragment : EditBaseFragment(R.layout.fragment_member_upgrage) {
   /**
    * Becomes true once a city/district is picked. CallUpgradeApi then sends zip, city and district
    * along with the free-text address instead of blanks.
    */
   private var isSelectedAddress = false

   override val initTitleName = "升級饗樂會員"
   override val initShowBack = true

   private val scrollView: ScrollView? by bindView(R.id.scrollView)
   private val name_edit: EditText? by bindView(R.id.name_edit)
   private val birthday_edit: TextView? by bindView(R.id.birthday_edit)
   private val mail_edit: EditText? by bindView(R.id.mail_edit)
   private val address_edit: EditText? by bindView(R.id.address_edit)
   private val phone_edit: TextView? by bindView(R.id.phone_edit)
   private val recommend_edit: EditText? by bindView(R.id.recommend_edit)
   private val nameErr: TextView? by bindView(R.id.name_err)
   private val emailErr: TextView? by bindView(R.id.mail_error)
   private val addErr: TextView? by bindView(R.id.address_error)
   private val birthday_error: TextView? by bindView(R.id.birthday_error)

   private val confirm: Button? by bindView(R.id.confirm_button)

   private val birthday_button_edit: ImageButton? by bindView(R.id.birthday_button_edit)

   private val address_button_layout: Button? by bindView(R.id.address_button_layout)
   private val address_button_layout_down: ImageButton? by bindView(R.id.address_button_layout_down)
   private val address_button_layout2: Button? by bindView(R.id.address_button_layout2)
   private val address_button_layout2_down: ImageButton? by bindView(R.id.address_button_layout2_down)

   private val rbmen: RadioButton? by bindView(R.id.rbmen, false)
   private val rbwoman: RadioButton? by bindView(R.id.rbwoman, false)
   private val parentLayout: LinearLayout? by bindView(R.id.parent_layout)
   /**
    * Lazy, so the picker is built on first use. If it were built eagerly here,
    * onOptionsSelectListener (declared further down) would still be null, because property
    * initializers run in declaration order.
    */
   private val optionsPickerView: OptionsPickerView<String> by lazy { getOptionPicker(getString(R.string.chose_location), onOptionsSelectListener) }
   /**
    * Filled by the options picker from optionThree. Stays "" when no district is chosen or the
    * city has none.
    */
   private var zipCode = ""
   /**
    * Shown in phone_edit. The upgrade request takes the mobile number from the logged-in user
    * rather than from this field.
    */
   private var phone = ""
   /**
    * Holds the yyyyMMdd form written by onTimeListener, which is what the request sends.
    */
   private var birthday = ""
   /**
    * Derived from the radio buttons only when CallUpgradeApi runs.
    */
   private var gender = ""

   private val certificateTypeList: List<String> by lazy {
      resources.getStringArray(R.array.certificate_type).toList()
   }
   private var certificateType: CertificateType = CertificateType.ID

   enum class CertificateType { ID, RESIDENT_PERMIT, PASSPORT }

   /**
    * Starts the city/district preload without showing the picker. It also selects female by
    * default and fills in the phone number.
    */
   override fun initView(view: View) {
      super.initView(view)
      CallPostApi(false)
      // Each bare reference reads the bindView-delegated property and discards the value, so any
      // effect comes from the delegate's getter.
      address_button_layout
      address_button_layout_down
      address_button_layout2
      address_button_layout2_down
      birthday_button_edit
      birthday_edit
      confirm
      rbmen
      rbwoman
      rbwoman?.performClick()
      // A "phone" argument takes priority. Without arguments, the logged-in user's mobile is used,
      // and userInfo must be non-null or the !! throws.
      if (arguments != null) {
         phone = arguments!!.getString("phone", "")
         phone_edit?.text = phone
      } else {
         val userInfo = app.loginManager.userInfo!!
         phone = userInfo.mobile
         phone_edit?.text = phone
      }
   }

   override fun initEvent() {
      setEditTextListener()

      // Pressing Next on the e-mail field closes the keyboard and moves the user on to the address
      // picker. Other IME actions return false and keep their default handling.
      mail_edit?.setOnEditorActionListener { _, actionId, _ ->
         return@setOnEditorActionListener if (actionId == EditorInfo.IME_ACTION_NEXT) {
            closeKeyboard()
            // Posted so the scroll and the picker click run after the current key event has been
            // handled. The click goes through onClick like a real tap.
            scrollView?.post {
               mail_edit?.let { scrollView?.scrollTo(0, it.bottom) }
               address_button_layout?.performClick()
            }
            true
         } else {
            false
         }
      }

      // The two listeners keep exactly one radio button checked. Setting the other button to its
      // current value fires no listener, so the pair does not loop.
      rbmen?.setOnCheckedChangeListener { _, isChecked ->
         rbwoman?.isChecked = !isChecked
      }
      rbwoman?.setOnCheckedChangeListener { _, isChecked ->
         rbmen?.isChecked = !isChecked
      }
   }

   override fun onAttach(context: Context) {
      super.onAttach(context)
      (activity as MainActivity).registerTouchEvent(object : MainActivity.TouchEvent {
         override fun onTouchEvent(event: MotionEvent): Boolean {
            val currentFocus = activity!!.currentFocus
            if (isShouldHideInput(currentFocus, event)) {
               hideSoftInput(currentFocus?.windowToken)
            }
            // Returns false in every case and never claims the touch.
            return false
         }
      })
   }

   override fun onDetach() {
      super.onDetach()
      (activity as MainActivity).unregisterTouchEvent()
   }

   /**
    * Returns true when the touch falls outside the focused EditText's box. It returns false when
    * the focus is not an EditText or parentLayout is missing. Example: screen height 2000 and
    * parentLayout height 1800 give point 200. With the scroll view top at 300 and the field at top
    * 500, height 100, the y test becomes 200 < y-200 < 300. So touches with y between 400 and 500
    * (and x inside the field) return false.
    */
   fun isShouldHideInput(v: View?, event: MotionEvent): Boolean {
      if (v is EditText && parentLayout != null) {
         val leftTop = intArrayOf(0, 0)
         v.getLocationOnScreen(leftTop)
         val left = leftTop[0]
         val top = leftTop[1]
         val bottom = top + v.height
         val right = left + v.width
         // Screen height minus the measured form height. It is subtracted from the touch y before
         // comparing against the field's offset from the scroll view's top.
         val point = resources.displayMetrics.heightPixels - parentLayout!!.measuredHeight
         val topLayout = intArrayOf(0, 0)
         scrollView?.getLocationOnScreen(topLayout)
         val top2 = topLayout[1]
         return !(event.x > left && event.x < right && (event.y - point) > (top - top2) && (event.y - point) < (bottom - top2))
      }
      return false
   }

   /**
    * Does nothing for a null token. HIDE_NOT_ALWAYS leaves the keyboard up if it was forced open.
    */
   fun hideSoftInput(token: IBinder?) {
      if (token != null) {
         val manager = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
         manager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS)
      }
   }

   /**
    * Any edit to name, e-mail or free-text address immediately clears that field's error styling.
    */
   private fun setEditTextListener() {
      name_edit?.addTextChangedListener(EditTextWatcher(name_edit, nameErr))
      mail_edit?.addTextChangedListener(EditTextWatcher(mail_edit, emailErr))
      address_edit?.addTextChangedListener(EditTextWatcher(address_edit, addErr))
   }

   /**
    * Ignores the text itself. Every change calls setEditLayoutDefault for its field and error
    * label.
    */
   inner class EditTextWatcher constructor(val editText: EditText?, val errorText: TextView?) :
           TextWatcher {
      override fun afterTextChanged(s: Editable?) {}
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
         setEditLayoutDefault(editText, errorText)
      }
   }

   /**
    * gotoY stays -1 while no error is found, and -1 means valid. The first failing field in the
    * order name, birthday, e-mail sets the scroll target, and later failures keep it. Address and
    * referral code are not checked.
    */
   private fun checkEditText(): Boolean {
      var gotoY = -1

      if (name_edit?.text?.trim()?.isEmpty() == true) {
         setEditLayoutError(name_edit, nameErr, null, name_edit, "請輸入真實姓名")
         gotoY = 0
      }

      if (birthday_edit?.text?.length == 0) {
         setEditLayoutError(birthday_edit, birthday_error, null, birthday_edit, "請輸入生日")
         // On a birthday error with no earlier error, it scrolls to the bottom of the gender
         // button, or keeps -1 if that view is missing.
         gotoY = if (gotoY == -1 && rbmen != null) rbmen!!.bottom else gotoY
      }

      // An empty e-mail is accepted. Only non-blank text is checked by VerifyUtil.mail.
      if (mail_edit?.text?.toString() != null && mail_edit?.text?.trim()?.isNotEmpty()!!) {
         if (!VerifyUtil.mail(mail_edit?.text.toString().trim())) {
            setEditLayoutError(mail_edit, emailErr, null, mail_edit, getString(R.string.fail_format_input_again))
            gotoY = if (gotoY == -1 && birthday_edit != null) birthday_edit!!.bottom else gotoY
         }
      }

      // Scrolling is posted so it runs after the current click has been processed.
      if (gotoY != -1) {
         scrollView?.post {
            scrollView?.scrollTo(0, gotoY)
         }
      }
      return gotoY == -1
   }

   /**
    * Returns early when checkClickAtSameTime() reports true, so super.onClick and the branches
    * below are skipped.
    */
   override fun onClick(v: View?) {
      if (checkClickAtSameTime()) {
         return
      }
      super.onClick(v)
      when (v?.id) {
         R.id.confirm_button -> {
            closeKeyboard()
            // CallUpgradeApi runs only when every check passes. Otherwise the error styling and
            // scroll from checkEditText are all that happen.
            if (checkEditText())
               CallUpgradeApi()
         }
         R.id.birthday_button_edit, R.id.birthday_edit -> {
            closeKeyboard()
            birthday_edit?.background =
                    ContextCompat.getDrawable(context!!, R.drawable.rect_edit_text_bg_upgrade)
            birthday_edit?.setTextColor(ContextCompat.getColor(context!!, R.color.colorTextGray))

            // The placeholder text maps to "", so the date picker opens without a preset date. Any
            // other text is passed through as the default.
            val defQueryDate = if (birthday_edit?.text.toString() == "請輸入生日")
               ""
            else
               birthday_edit?.text.toString()

            val timePicker = getTimePicker(getString(R.string.chose_date), defQueryDate, onTimeListener)
            timePicker.show()

            // Opening the picker clears the birthday error even before a date is chosen.
            birthday_error?.visibility = View.INVISIBLE
         }
         R.id.address_button_layout_down, R.id.address_button_layout2_down,
         R.id.address_button_layout, R.id.address_button_layout2 -> {
            closeKeyboard()
            address_button_layout?.background =
                    ContextCompat.getDrawable(context!!, R.drawable.rect_edit_text_bg_upgrade)
            address_button_layout2?.background =
                    ContextCompat.getDrawable(context!!, R.drawable.rect_edit_text_bg_upgrade)

            address_button_layout?.setTextColor(ContextCompat.getColor(context!!, R.color.colorTextGray))
            address_button_layout2?.setTextColor(ContextCompat.getColor(context!!, R.color.colorTextGray))
            addErr?.visibility = View.INVISIBLE

            // An empty city list means the preload has not filled it yet. CallPostApi(true) loads
            // it and shows the picker itself, while a filled list reuses the cached options.
            if (optionOne.isEmpty()) {
               CallPostApi(true)
            } else {
               optionsPickerView.setPicker(optionOne, optionTwo)
               optionsPickerView.show()
            }
         }
      }
   }

   /**
    * Back asks for confirmation instead of leaving the form directly.
    */
   override fun onBackClick() {
      outToRegister()
   }


   /**
    * Builds the request from the current form state. On success it rewrites the level, updates the
    * login manager, then opens MemberUpgradeSuccessFragment through the parent fragment.
    */
   fun CallUpgradeApi() {
      // Any state other than rbmen checked, including a missing button, is sent as "female".
      gender = if (rbmen?.isChecked == true) "male" else "female"

      val worker = ApiCaller(Upgrade())
              .setRequest(
                      Upgrade.Request(
                              app.loginManager.userInfo!!.mobile,
                              name_edit?.text.toString(),
                              "",
                              gender,
                              birthday,
                              mail_edit?.text.toString().trim(),
                              if (isSelectedAddress) {
                                 // With a picker selection, zip, city text, district text and free
                                 // text are sent. Otherwise only the free text is sent and the
                                 // other parts are "".
                                 UserInfo.Address(zipCode,
                                         address_button_layout?.text.toString(),
                                         address_button_layout2?.text.toString(),
                                         address_edit?.text.toString())
                              } else {
                                 UserInfo.Address("", "", "", address_edit?.text.toString())
                              },
                              recommend_edit?.text.toString(),
                              DataUtil.getDeviceName(requireContext())
                      )
              )
              .dispatch(object : ApiCaller.Callback<Upgrade.Response> {
                 override fun isSuccessful(result: Upgrade.Response) {
                    Log.d(TAG, "result:$result")
                    // The returned member record is stamped with the Simple level's number and
                    // name before it is stored.
                    result.data.level = LoginManager.MemberType.Simple.level  //設讓會員為升級後的等級
                    result.data.levelName = LoginManager.MemberType.Simple.levelName

                    app.loginManager.upgrade(result.data)     //更新會員資訊 (包含升級後的等級)

                    // Kept in public fields and also passed as arguments to the success screen.
                    upgradeBonus = result.upgradeBonus
                    referrerBonus = result.referrerBonus

                    (parentFragment as BaseFragment).add(MemberUpgradeSuccessFragment::class) {
                       it.putString(MemberUpgradeSuccessFragment.BONUS_UPGRADE, upgradeBonus)
                       it.putString(MemberUpgradeSuccessFragment.BONUS_REFERRER, referrerBonus)
                    }
                 }

                 override fun isFail(response: BaseApi.ApiResponse) {
                    Log.d(TAG, "result: $response")
                    var message = getString(R.string.fail_message_other)
                    // Result 0310 gets the referral-code error message and 0318 gets the
                    // membership-number-exists message. Every other failure shows the generic
                    // message.
                    if (response.result == "0310") message = "推薦人代碼有誤，請重新輸入"
                    if (response.result == "0318") message = "會員認證號碼已存在，請重新輸入"
                    showDialog("", message, null)
                 }

                 override fun isNull() {
                    showDialog("", getString(R.string.fail_message_other), null)
                 }

                 override fun isNetworkError() {
                    showDialog("", getString(R.string.fail_message_network), null)
                 }
              })
      worker.work(requireContext())
   }


   /**
    * Merges cities and districts into optionOne/optionTwo/optionThree. A city is added once, and a
    * district name is added once per city. Example: city A with districts d1(100), d2(101)
    * followed by city A with d2(101), d3(102) yields [A], [[d1,d2,d3]], [[100,101,102]]. Repeated
    * calls append without duplicating names.
    */
   fun CallPostApi(isChoosePicker: Boolean) {
      val worker = ApiCaller(Post())
              .dispatch(object : ApiCaller.Callback<Post.Response> {
                 override fun isSuccessful(result: Post.Response) {
                    result.data.forEach { post ->
                       var position: Int = optionOne.indexOf(post.city)
                       if (position < 0) {
                          optionOne.add(post.city)
                          position = optionOne.size - 1
                          optionTwo.add(arrayListOf<String>())
                          optionThree.add(arrayListOf<String>())
                       }
                       for (i in post.districts.indices) {
                          if (!optionTwo[position].contains(post.districts[i].name)) {
                             optionTwo[position].add(post.districts[i].name)
                             // optionThree[i][j] is the zip code of optionTwo[i][j].
                             optionThree[position].add(post.districts[i].code)
                          }
                       }
                    }

                    // The picker is shown only when the user asked for it. The preload from
                    // initView just fills the lists.
                    if (isChoosePicker) {
                       optionsPickerView.setPicker(optionOne, optionTwo)
                       optionsPickerView.show()
                    }
                 }

                 // Failure, an empty result and network errors all fall back to the bundled list,
                 // passing the same show flag on.
                 override fun isFail(response: BaseApi.ApiResponse) {
                    readDefaultCityJson(isChoosePicker)
                 }

                 override fun isNull() {
                    readDefaultCityJson(isChoosePicker)
                 }

                 override fun isNetworkError() {
                    readDefaultCityJson(isChoosePicker)
                 }
              })
      worker.work()
   }

   /**
    * Reads assets/city.json as UTF-8, parses it as a Post.Response, and merges it with the same
    * rules as CallPostApi.
    */
   private fun readDefaultCityJson(isChoosePicker: Boolean) {
      val jsonString = try {
         context!!.assets.open("city.json").bufferedReader(charset = Charsets.UTF_8).use {
            it.readText()
         }
      } catch (e: Exception) {
         Log.d(TAG, e.toString())
         // If the asset cannot be read, it logs and returns, so the picker is not shown and the
         // lists stay as they were.
         return
      }
      try {
         Log.d(TAG, jsonString)
         Gson().fromJson(jsonString, Post.Response::class.java).let {
            it.data.forEach { post ->
               var position: Int = optionOne.indexOf(post.city)
               if (position < 0) {
                  optionOne.add(post.city)
                  position = optionOne.size - 1
                  optionTwo.add(arrayListOf<String>())
                  optionThree.add(arrayListOf<String>())
               }
               for (i in post.districts.indices) {
                  if (!optionTwo[position].contains(post.districts[i].name)) {
                     optionTwo[position].add(post.districts[i].name)
                     optionThree[position].add(post.districts[i].code)
                  }
               }
            }
         }

         if (isChoosePicker) {
            optionsPickerView.setPicker(optionOne, optionTwo)
            optionsPickerView.show()
         }
      } catch (e: Exception) {
         Log.d(TAG, e.toString())
      }
   }

   /**
    * Restores the normal border, text colour and hint colour, hides the error label and clears the
    * hint.
    */
   fun setEditLayoutDefault(editText: EditText?, errorText: TextView?) {
      editText?.background =
              ContextCompat.getDrawable(context!!, R.drawable.rect_edit_text_bg_upgrade)
      errorText?.visibility = View.INVISIBLE
      editText?.hint = ""
      editText?.setHintTextColor(ContextCompat.getColor(context!!, R.color.colorEditDefaultHint))
      editText?.setTextColor(ContextCompat.getColor(context!!, R.color.colorTextGray))
   }

   /**
    * Marks a field invalid: the border view gets the error background, the text turns red, the
    * message is shown, and the icon is tinted if given. All calls here pass a null icon.
    */
   fun setEditLayoutError(
           editText: TextView?,
           errorText: TextView?,
           icon: ImageView?,
           borderLayout: View?,
           errorString: String? = null
   ) {
      borderLayout?.background =
              ContextCompat.getDrawable(context!!, R.drawable.rect_edit_text_bg_upgrade_error)
      editText?.setTextColor(ContextCompat.getColor(context!!, R.color.colorTextRed))
      errorText?.visibility = View.VISIBLE
      if (errorString != null) {
         errorText?.text = errorString
      }
      icon?.setColorFilter(ContextCompat.getColor(context!!, R.color.colorIconRed))
      editText?.setHintTextColor(ContextCompat.getColor(context!!, R.color.colorEditDefaultHint))
      editText?.hint = ""

   }

   //Option
   private val onOptionsSelectListener =
           OnOptionsSelectListener { options1, options2, option3, v ->
              isSelectedAddress = true
              address_button_layout?.text = optionOne[options1]
              // A city with no districts shows "全區" as its district.
              if (optionTwo[options1].isNotEmpty())
                 address_button_layout2?.text = optionTwo[options1][options2]
              else
                 address_button_layout2?.text = "全區"
              // getOrElse yields "" when the city has no zip codes at that index, such as a city
              // with no districts, instead of throwing.
              zipCode = optionThree[options1].getOrElse(options2) { "" }
              address_edit?.requestFocus()
              val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
              imm.showSoftInput(address_edit, InputMethodManager.SHOW_IMPLICIT)
           }
   /**
    * Index-aligned lists: optionOne[i] is a city, optionTwo[i] lists its districts, and
    * optionThree[i] holds their zip codes in the same order.
    */
   private val optionOne = mutableListOf<String>()
   private val optionTwo = mutableListOf<MutableList<String>>()
   private val optionThree = mutableListOf<MutableList<String>>()



   //Picker
   private val onTimeListener = OnTimeSelectListener { date: Date, v: View ->
      val sdf = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
      // Two formats of the same date: 1990-03-05 is shown as "1990/03/05" and stored as
      // "19900305".
      val sdf2 = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
      val shownDate = sdf.format(date)
      val birthday = sdf2.format(date)
      // birthday stays "" until a date is picked. The birthday check only looks at the displayed text.
      this.birthday = birthday
      birthday_edit?.text = shownDate
      // After a date is chosen, focus moves to the e-mail field and the keyboard is requested.
      mail_edit?.requestFocus()
      val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      imm.showSoftInput(mail_edit, InputMethodManager.SHOW_IMPLICIT)
   }
   /**
    * Set from the Upgrade response before the success screen is opened.
    */
   var upgradeBonus = ""
   var referrerBonus = ""

   /**
    * Hides the keyboard using the fragment root view's window token.
    */
   private fun closeKeyboard() {
      val manager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      manager.hideSoftInputFromWindow(view?.windowToken, 0)
   }
   /**
    * Confirmation dialog for leaving. Confirm asks the parent fragment to go back, and cancel just
    * dismisses the dialog, keeping the form.
    */
   private fun outToRegister() {
      this.showDialog("確定要結束升級？", "離開頁面需重新填寫資料", object : BaseFragment.DialogButtonControl {
         override val showPositiveButton: Boolean = true
         override val positiveTitle: String = getString(R.string.confirm)
         override fun positiveClick(dialog: AlertDialog) {
            (parentFragment as BaseFragment).backToPrev()
         }
         override val showNegativeButton: Boolean = true
         override val negativeTitle: String = getString(R.string.cancel)
         override fun negativeClick(dialog: AlertDialog) {
            dialog.dismiss()
         }
      })
   }
}
