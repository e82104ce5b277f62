/*
 * Verifies a member's identity during password recovery by comparing a picked birthday with the
 * one passed in the fragment arguments. The date picker fills the field as yyyy/MM/dd and stores
 * yyyyMMdd in formatDate, which the next button compares with the BUNDLE_BIRTHDAY argument. On a
 * match the parent MemberInfoFragment adds MemberForgetInfoFragment with the phone, birthday and
 * verification values carried forward. Otherwise the field is styled red with an error message.
 * Tapping the field or its edit button clears that styling and reopens the picker.
 */
package com.lanrivio.memberapp.features.memberinfo

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.lanrivio.memberapp.HeaderBaseFragment
import com.lanrivio.memberapp.R
import java.text.SimpleDateFormat

class MemberPasswordCheckBirthday : HeaderBaseFragment(R.layout.fragment_member_forget_password_birthday) {

    override val initTitleName: String
        get() = "會員身分驗證"

    override val initShowBack: Boolean
        get() = false

    val btn_next by bindView<Button>(R.id.btn_next)
    val edit_birthday by bindView<TextView>(R.id.edit_birthday)
    val tvBirthdayerr by bindView<TextView>(R.id.tvBirthdayerr)
    val birthday_button_edit by bindView<ImageButton>(R.id.birthday_button_edit)
    val birthday_layout by bindView<RelativeLayout>(R.id.birthday_layout)

    /**
     * Holds the last picked date as yyyyMMdd; this, not the displayed text, is compared and
     * forwarded.
     */
    var formatDate = ""

    // Shows the picked date as yyyy/MM/dd and keeps yyyyMMdd for comparison
    private val onTimeListener = OnTimeSelectListener { date, _ ->
        val sdfSlash = SimpleDateFormat("yyyy/MM/dd")
        // For example, 5 March 1990 shows as 1990/03/05 and is stored as 19900305.
        val sdf = SimpleDateFormat("yyyyMMdd")
        edit_birthday?.text = sdfSlash.format(date)
        formatDate = sdf.format(date)
    }

    override fun initView(view: View) {
        super.initView(view)
        // Resolve the lazily bound views
        btn_next
        birthday_button_edit
        edit_birthday
    }


    override fun initEvent() {
        val imm = activity!!
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides any soft keyboard open on this fragment's window when events are set up.
        imm.hideSoftInputFromWindow(view?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    override fun onClick(view: View?) {
        if (checkClickAtSameTime()) return
        super.onClick(view)
        when (view?.id) {
            R.id.btn_next -> {
                // Elvis binds tighter than the comparison, so this reads as (length or 0) > 0 and
                // is false when the field or its text is null or empty.
                val check = edit_birthday?.text?.length ?: 0 > 0
                if (check) {
                    val bundle = arguments

                    // Without arguments there is no stored birthday to compare against, so a
                    // generic failure dialog is shown.
                    if (bundle==null) {
                        showDialog("",getString(R.string.fail_message_other),null)
                    } else if (bundle.getString(MemberForgetInfoFragment.BUNDLE_BIRTHDAY) == formatDate) {
                        (parentFragment as MemberInfoFragment).add(
                                MemberForgetInfoFragment::class
                        ) {
                            // Phone and verification are copied unchanged from this fragment's
                            // arguments; the birthday comes from formatDate, which equals the
                            // stored one here.
                            it.putString(MemberForgetInfoFragment.BUNDLE_PHONE, bundle.getString(MemberForgetInfoFragment.BUNDLE_PHONE))
                            it.putString(MemberForgetInfoFragment.BUNDLE_BIRTHDAY, formatDate)
                            it.putString(MemberForgetInfoFragment.BUNDLE_VERIFICATION, bundle.getString(MemberForgetInfoFragment.BUNDLE_VERIFICATION))
                        }
                    } else {
                        birthday_layout?.background = ContextCompat.getDrawable(context!!, R.drawable.rect_border_red_birthday)
                        edit_birthday?.setTextColor(ContextCompat.getColor(context!!, R.color.colorTextRed))

                        tvBirthdayerr?.visibility = View.VISIBLE
                        tvBirthdayerr?.setText(getString(R.string.forget_password_check_birthdayerr))
                        birthday_button_edit?.setBackgroundColor(ContextCompat.getColor(context!!, R.color.colorTextRed))
                    }


                }else{
                    // An empty field gets the same red border and button as a mismatch but a
                    // different message, and its text color is left unchanged.
                    birthday_layout?.background = ContextCompat.getDrawable(context!!, R.drawable.rect_border_red_birthday)

                    tvBirthdayerr?.visibility = View.VISIBLE
                    tvBirthdayerr?.setText(getString(R.string.forget_password_check_birthday))
                    birthday_button_edit?.setBackgroundColor(ContextCompat.getColor(context!!, R.color.colorTextRed))
                }
            }
            R.id.birthday_button_edit, R.id.edit_birthday -> {
                birthday_layout?.background = resources.getDrawable(R.drawable.rect_border_gray_birthday)
                edit_birthday?.setTextColor(resources.getColor(R.color.colorTextGray))

                tvBirthdayerr?.visibility = View.GONE
                birthday_button_edit?.setBackgroundColor(ContextCompat.getColor(context!!, R.color.colorTextGray))
                // The picker receives the displayed yyyy/MM/dd text and onTimeListener, which
                // updates both the field and formatDate.
                getTimePicker(getString(R.string.chose_date), edit_birthday?.text.toString(), onTimeListener).show()

            }
        }
    }
}
