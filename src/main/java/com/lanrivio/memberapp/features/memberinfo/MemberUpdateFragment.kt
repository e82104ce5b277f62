/*
 * Shows the logged-in member's profile as rows in a RecyclerView and lets the email and
 * mailing-address rows be edited in place. The phone and password rows open sibling fragments, and
 * the delete row opens a confirmation dialog. initView requests the post data that fills a
 * two-level city/district picker, and onResume rebuilds the rows from the login manager through
 * updateAdapter. An edit click stores the row in editingItem and sets isEditing, which shows the
 * header confirm and cancel buttons. Confirm validates the row and reaches apiMemberUpdate through
 * setUserInfo, while touch events from MainActivity hide the keyboard when a tap lands outside the
 * focused EditText.
 */
package com.lanrivio.memberapp.features.memberinfo

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.google.gson.Gson
import com.lanrivio.memberapp.HeaderBaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.adapters.MemberDataAdapter
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.MemberUpdate
import com.lanrivio.memberapp.api.Post
import com.lanrivio.memberapp.components.DialogBuilder
import com.lanrivio.memberapp.components.MaterialDialogBuilder
import com.lanrivio.memberapp.data.LoginManager
import com.lanrivio.memberapp.features.main.MainActivity
import com.lanrivio.memberapp.model.PostListInfo
import com.lanrivio.memberapp.model.UserInfo
import com.lanrivio.memberapp.util.DateUtil
import com.lanrivio.memberapp.util.VerifyUtil

class MemberUpdateFragment : HeaderBaseFragment(R.layout.fragment_member_info_change) {

    override val initTitleName: String
        get() = "會員資料"

    override val initShowBack: Boolean
        get() = true

    private val memberInfoList: RecyclerView? by bindView(R.id.member_info_list)
    /**
     * The row under inline edit, set only by the email or mailing-address click. confirmEvent and
     * cancelEvent read it, so they depend on the confirm and cancel buttons appearing only after
     * isEditing has been set by such a click.
     */
    lateinit var editingItem: MemberDataAdapter.MemberDataItem
    private val parentLayout: LinearLayout? by bindView(R.id.parent_layout)
    /**
     * Keeps the adapter and header buttons in step: true shows confirm and cancel and hides back,
     * and false does the reverse.
     */
    var isEditing = false
        set(value) {
            field = value
            adapter?.isEditing = field
            isShowConfirm = field
            isShowCancel = field
            isShowBack = !field
        }
    /**
     * Lazy so the picker is built on first access, after onOptionsSelectListener (declared further
     * down) has been initialised.
     */
    val optionsPickerView by lazy {
        getOptionPicker(getString(R.string.chose_location), onOptionsSelectListener)
    }

    var memberList = arrayListOf<MemberDataAdapter.MemberDataItem>()
    var adapter: MemberDataAdapter? = null
    /**
     * Filled by getAddressAPI on success. The picker listener uses it to map picked indices back
     * to city and district records.
     */
    lateinit var postResponse: List<PostListInfo>


    /**
     * A copy of the login manager's UserInfo made by a Gson round trip in updateAdapter. Masking
     * and edits change this copy, and the stored info is replaced only through upgrade after a
     * successful update.
     */
    lateinit var userInfo: UserInfo
    private val editClickListener = object : MemberDataAdapter.EditClick {
        override fun onClick(item: MemberDataAdapter.MemberDataItem) {
            // Rows are routed by their displayed title string. Titles not listed here, such as
            // level, name, gender and birthday, ignore the click.
            when (item.title) {
                // The cast requires this fragment to be hosted as a child of MemberInfoFragment.
                getString(R.string.mobile_number) -> {
                    (parentFragment as MemberInfoFragment).add(MemberPhoneChangeFragment::class)
                }
                getString(R.string.password) -> {
                    (parentFragment as MemberInfoFragment).add(MemberPasswordChangeFragment::class)

                }
                // Email is edited inline: the row is flagged as editing and isEditing switches the
                // header to confirm and cancel.
                getString(R.string.email) -> {
                    editingItem = item
                    editingItem.editing = true
                    isEditing = true
                }
                getString(R.string.mailing_address) -> {
                    editingItem = item
                    editingItem.editing = true
                    isEditing = true
                }
                getString(R.string.member_delete) -> {
                    // Deletion is not done in the app. Confirming opens the contact page with
                    // ACTION_VIEW and then closes the dialog.
                    MaterialDialogBuilder(requireContext())
                        .setTitle("申請會員刪除")
                        .setMessage("友善提醒：一但刪除，您的帳戶將無法恢復，請確認是否仍有尚未使用的點數及票券")
                        .setPositiveButton("確定",
                            object : DialogBuilder.OnDialogButtonClick {
                                override fun onClick(dialog: Dialog) {
                                    startActivity(Intent(Intent.ACTION_VIEW).apply {
                                        data = Uri.parse("https://www.member-app.example/contact")
                                    })
                                    dialog.dismiss()
                                }
                            })
                        .setNegativeButton("取消", object : DialogBuilder.OnDialogButtonClick {
                            override fun onClick(dialog: Dialog) {
                                dialog.dismiss()
                            }
                        })
                        .show()
                }
            }
        }
    }


    /**
     * Returns true only when the focused view is an EditText and the touch falls outside its box.
     * The touch y is shifted by the gap between parentLayout's top and the list's screen top
     * before it is compared. For example, with left 100 and width 200, an x of 50 counts as
     * outside. A null or non-EditText view, or a missing parentLayout, gives false.
     */
    fun isShouldHideInput(v: View?, event: MotionEvent): Boolean {
        if (v is EditText && parentLayout != null) {
            val leftTop: IntArray = intArrayOf(0, 0)
            v.getLocationInWindow(leftTop)
            val left = leftTop[0]
            val top = leftTop[1]
            val bottom: Int = top + v.getHeight()
            val right: Int = left + v.getWidth()

            val recycleViewlocation = intArrayOf(0, 0)
            memberInfoList?.getLocationOnScreen(recycleViewlocation)
            val recycleViewtop = recycleViewlocation[1]

            return !(event.x > left && event.x < right
                    && event.y - (parentLayout!!.top - recycleViewtop) > top && event.y - (parentLayout!!.top - recycleViewtop) < bottom)

        }
        return false
    }

    /**
     * Does nothing for a null token, such as when no view has focus.
     */
    fun hideSoftInput(token: IBinder?) {
        if (token != null) {
            val manager: InputMethodManager =
                context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            manager.hideSoftInputFromWindow(
                token,
                InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * Registers with the host activity, so the host must be MainActivity. Returning false leaves
     * the touch to normal dispatch after the keyboard check.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        (activity as MainActivity).registerTouchEvent(object : MainActivity.TouchEvent {
            override fun onTouchEvent(event: MotionEvent): Boolean {
                val currentFocus = activity!!.currentFocus
                if (isShouldHideInput(currentFocus, event)) {
                    hideSoftInput(currentFocus?.windowToken)
                }
                return false
            }
        })
    }

    /**
     * Drops the registration so the activity stops calling into a detached fragment.
     */
    override fun onDetach() {
        super.onDetach()
        (activity as MainActivity).unregisterTouchEvent()
    }

    override fun initView(view: View) {
        super.initView(view)
        memberInfoList?.layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // Address data is requested once per view creation, independently of the row building in
        // onResume.
        getAddressAPI()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds from the stored info each time the page comes to the front. Because editing
        // defaults to false, any unfinished inline edit is dropped.
        updateAdapter(app.loginManager.userInfo!!)
    }

    /**
     * 更新 RecycleAdapter
     *
     */
    fun updateAdapter(updateUserInfo: UserInfo, editing: Boolean = false) {
        isEditing = editing
        // Either branch leaves memberList empty. The list is then refilled and handed to a new
        // adapter.
        if (memberList.isEmpty()) {
            memberList = arrayListOf()
        } else {
            memberList.clear()
        }
        userInfo =
            Gson().fromJson(Gson().toJson(updateUserInfo), UserInfo::class.java)
        // Simple members get nine rows, and other members get only level, mobile, password and
        // delete.
        if ( app.loginManager.memberType == LoginManager.MemberType.Simple) {

            val type = arrayListOf(
                getString(R.string.member_level),
                getString(R.string.real_name),
                getString(R.string.mobile_number),
                getString(R.string.password),
                getString(R.string.gender),
                getString(R.string.date_of_birth),
                getString(R.string.email),
                getString(R.string.mailing_address),
                getString(R.string.member_delete)
            )
            // Masks identity numbers longer than 9 characters: "A123456789" has substring(2, 8) =
            // "234567", so it becomes "A1******89". replace swaps every occurrence of that
            // substring.
            if (userInfo.identityNo.length > 9) {
                userInfo.identityNo = userInfo.identityNo.replace(
                    userInfo.identityNo.substring(2, 8),
                    "******"
                )
            }
            // Any gender value other than "female" is shown as male.
            val gender =
                getString(if (userInfo.gender == "female") R.string.gender_female else R.string.gender_male)

            val birthday = (try {
                DateUtil.getFormatString(userInfo.birthday, DateUtil.DateEnum.D)
            } catch (e: Exception) {
                userInfo.birthday
            })
                .run { "${take(4)}/**/**" }

            // Matched to type by index. Password is always shown masked, and the address and
            // delete rows carry empty values.
            val userData = arrayListOf(
                userInfo.levelName,
                userInfo.name,
                userInfo.mobile,
                "*******",
                gender,
                birthday,
                userInfo.email,
                "",
                ""
            )

            // Only the mailing-address row gets an address object and a null value. Every other
            // row gets its string value and a null address.
            type.forEachIndexed { index, s ->
                MemberDataAdapter.MemberDataItem(
                    s,
                    if (s == getString(R.string.mailing_address)) null else userData[index],
                    if (s == getString(R.string.mailing_address)) userInfo.address else null
                ).apply {
                    memberList.add(
                        this
                    )
                }
            }
        } else {
            val type = arrayListOf(
                getString(R.string.member_level),
                getString(R.string.mobile_number),
                getString(R.string.password),
                getString(R.string.member_delete)
            )

            val userData = arrayListOf(
                userInfo.levelName,
                userInfo.mobile,
                "*******",
                ""
            )

            type.forEachIndexed { index, s ->
                MemberDataAdapter.MemberDataItem(
                    s,
                    userData[index],
                    null
                ).apply {
                    memberList.add(
                        this
                    )
                }
            }

        }
        // A fresh adapter is built over memberList on every call, and it receives the lazily built
        // picker.
        adapter = MemberDataAdapter(
            context!!,
            memberList,
            optionsPickerView, false, editClickListener
        )
        memberInfoList?.adapter = adapter

    }


    override fun initEvent() {
        setConfirmEvent(confirmEvent)
        setCancelEvent(cancelEvent)
    }

    /**
     * 確認事件
     *
     */
    private val confirmEvent: () -> Unit = confirmEvent@{

        // A non-blank email that fails VerifyUtil.mail marks the row failed and keeps edit mode. A
        // blank email passes and is saved as an empty string.
        if (editingItem.title == getString(R.string.email)) {
            if (editingItem.value!!.trim().isNotEmpty() && !VerifyUtil.mail(
                    editingItem.value!!.trim()
                )
            ) {
                editingItem.fail = true
                adapter?.notifyDataSetChanged()
                return@confirmEvent
            }
        }
        // The row returns to read mode before the API call, whatever the call's outcome.
        editingItem.fail = false
        editingItem.editing = false
        isEditing = false
        adapter?.notifyDataSetChanged()
        setUserInfo(editingItem)
    }

    /**
     * 取消事件
     *
     */
    private val cancelEvent: () -> Unit = {
        editingItem.editing = false
        isEditing = false
        updateAdapter(app.loginManager.userInfo!!)
    }

    /**
     * 將編輯內容寫入 userInfo 並呼叫更新 API
     *
     */
    private fun setUserInfo(editItem: MemberDataAdapter.MemberDataItem) {
        // Both branches send email and address together, so saving one field also resends the
        // other. Other titles do nothing.
        when (editItem.title) {
            getString(R.string.email) -> {

                userInfo.email = editItem.value!!.trim()
                apiMemberUpdate(userInfo.email, userInfo.address)
            }
            getString(R.string.mailing_address) -> {
                // The row's address object is the one the picker listener writes city, district
                // and zip code into.
                userInfo.address = editItem.address!!
                apiMemberUpdate(userInfo.email, userInfo.address)
            }
        }
    }


    /**
     * 更新會員資料連接至 API
     */
    private fun apiMemberUpdate(email: String, address: UserInfo.Address) {


        ApiCaller(MemberUpdate())
            .setRequest(
                MemberUpdate.Request(
                    email, address
                )
            )
            .dispatch(object : ApiCaller.Callback<MemberUpdate.Response> {
                override fun isSuccessful(response: MemberUpdate.Response) {
                    // On success the copied userInfo replaces the stored one. The rows already
                    // show the new value, so they are not rebuilt.
                    app.loginManager.upgrade(userInfo)
                }

                // Every failure path shows a message and rebuilds the rows from the stored info,
                // which discards the rejected edit.
                override fun isFail(response: BaseApi.ApiResponse) {
                    showDialog(
                        title = null, msg = getString(R.string.fail_message_other), dialogButtonControl = null
                    )
                    updateAdapter(app.loginManager.userInfo!!)
                }

                override fun isNull() {
                    showDialog(
                        title = null, msg = getString(R.string.fail_message_other), dialogButtonControl = null
                    )
                    updateAdapter(app.loginManager.userInfo!!)
                }

                // Network errors get their own message text, but the rows are still reset as in
                // the other failure paths.
                override fun isNetworkError() {
                    showDialog(
                        title = null, msg = getString(R.string.fail_message_network), dialogButtonControl = null
                    )
                    updateAdapter(app.loginManager.userInfo!!)
                }
            }).work(requireContext())
    }

    /**
     * 轉換按鈕事件
     *
     */
    private val onOptionsSelectListener =
        OnOptionsSelectListener { options1: Int, option2: Int, options3: Int, v: View ->
            // The picker lists distinct cities and, per city, its districts without repeats.
            val city = postResponse.map { it.city }.distinct()[options1]
            // Both distinct and distinctBy keep first occurrences, which matches the order
            // getAddressAPI builds. Records A{x,y}, B{z}, A{y,w} give cities [A,B] and A's
            // districts [x,y,w], so (0,2) picks A and w.
            val district = postResponse.filter { it.city == city }.flatMap { it.districts }.distinctBy { it.name }[option2]
            // Index 7 is the mailing-address row in the Simple layout built by updateAdapter.
            memberList[7].address!!.city = city
            memberList[7].address!!.district = district.name
            memberList[7].address!!.zipCode = district.code
            adapter!!.notifyDataSetChanged()
        }

    /**
     * 取得轉換按鈕地址資料
     *
     */
    private fun getAddressAPI() {
        // work() is called without a context here, unlike in apiMemberUpdate.
        ApiCaller(Post())
            .dispatch(object : ApiCaller.Callback<Post.Response> {
                override fun isSuccessful(response: Post.Response) {
                    val options1Items = ArrayList<String>()
                    val options2Items = ArrayList<ArrayList<String>>()
                    postResponse = response.data

                    for (data in response.data) {
                        // Records sharing a city are merged. A new city appends its name and an
                        // empty district list together, which keeps both lists index-aligned.
                        var place = options1Items.indexOf(data.city)
                        if (place < 0) {
                            options1Items.add(data.city)
                            place = options1Items.size - 1
                            options2Items.add(arrayListOf())
                        }
                        for (index in 0 until data.districts.size) {
                            // Skips district names already listed under this city, so repeats
                            // across merged records appear once.
                            if (!options2Items[place].contains(data.districts[index].name)) {
                                options2Items[place].add(data.districts[index].name)
                            }
                        }
                    }
                    // Passes two levels: cities first, then the districts of the selected city.
                    optionsPickerView.setPicker(
                        options1Items,
                        options2Items
                    )
                }
                // The list loads without a loading dialog, so the page may be gone when it fails:
                // the text comes from the app, and showDialog shows nothing without a context.
                override fun isFail(response: BaseApi.ApiResponse) {
                    showDialog(
                        title = null, msg = app.getString(R.string.fail_message_other), dialogButtonControl = null
                    )
                }
                override fun isNetworkError() {
                    showDialog(
                        title = null, msg = app.getString(R.string.fail_message_network), dialogButtonControl = null
                    )
                }
                override fun isNull() {
                    showDialog(
                        title = null, msg = app.getString(R.string.fail_message_other), dialogButtonControl = null
                    )
                }
            })
            .work()
    }


}
