/*
 * Shows the member's saved credit cards and lets them add a card, make one the default or delete
 * one. initEvent starts the first CardList load and wires the adapter's row-click and delete
 * callbacks. Each callback opens a confirm dialog, then a CardDefault or CardDel call whose
 * success reloads the list through callCardList. Each load outcome switches between the list, the
 * no-card panel and the internet-error panel. StaticData.isCreditCardAdd is shared with the add
 * flow: it is cleared before the add screen opens, and once set it triggers a reload the next time
 * this fragment becomes visible.
 */
package com.lanrivio.memberapp.features.creditcard

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrivio.memberapp.BaseFragment
import com.lanrivio.memberapp.HeaderBaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.CardDefault
import com.lanrivio.memberapp.api.CardDel
import com.lanrivio.memberapp.api.CardList
import com.lanrivio.memberapp.components.DialogBuilder
import com.lanrivio.memberapp.components.MaterialDialogBuilder
import com.lanrivio.memberapp.data.StaticData

class CreditCardFragment : HeaderBaseFragment(R.layout.fragment_credit_card) {

    /**
     * The bound views are nullable, so every use below goes through a safe call.
     */
    private val rvCreditCardList: RecyclerView? by bindView(R.id.rvCreditCardList)
    private val internetError: ConstraintLayout? by bindView(R.id.layout_internet_error)
    private val gNoCardInfo: LinearLayout? by bindView(R.id.gNoCardInfo)

    private val adapter by lazy { CreditCardAdapter() }

    override val initTitleName: String = "信用卡資訊"

    override val initShowBack: Boolean = true

    override fun initView(view: View) {
        super.initView(view)
        // Resolve the bound views once the layout exists
        internetError
        gNoCardInfo

        // onClick treats ivRightButton1 the same as the no-card panel and opens the add screen.
        rightButton1Type = HeaderButtonType.ADD
    }

    override fun initEvent() {
        callCardList()

        rvCreditCardList?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        adapter.onDeleteClick = onDeleteClickListener
        // Tapping the card that is already default does nothing; any other card asks for
        // confirmation before CardDefault is called.
        adapter.onItemClick = { position, cardInfo ->
            if (!cardInfo.default) showChangeDefaultDialog(position,cardInfo)
        }
        rvCreditCardList?.adapter = adapter
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.gNoCardInfo,
            R.id.ivRightButton1 -> {
                (parentFragment as? BaseFragment)?.let {
                    StaticData.isCreditCardAdd=false
                    it.add(CreditCardAddFragment())
                }
            }
            // Tapping the error panel hides both panels and retries the load.
            R.id.layout_internet_error -> {
                gNoCardInfo?.visibility = View.GONE
                internetError?.visibility = View.GONE
                callCardList()
            }
        }
    }

    /**
     * Delete taps go straight to the confirm dialog; position is passed along, but only the card
     * id is used.
     */
    private val onDeleteClickListener = object : CreditCardAdapter.OnDeleteClickListener {
        override fun onDelete(position: Int, info: CardList.Data) {
            showChangeDeleteDialog(position,info)
        }
    }

    /**
     * Success with rows fills the adapter and hides both panels. An empty list or isNull shows the
     * no-card panel. isFail and isNetworkError show the error panel and leave any rows from an
     * earlier load in the adapter.
     */
    private fun callCardList() {
        ApiCaller(CardList())
                .run {
                    dispatch(object : ApiCaller.Callback<CardList.Response> {
                        override fun isSuccessful(response: CardList.Response) {
                            if(response.data.isEmpty()){
                                showNoCard()
                            }else{
                                gNoCardInfo?.visibility = View.GONE
                                internetError?.visibility = View.GONE
                                adapter.data = response.data
                            }
                        }

                        override fun isFail(response: BaseApi.ApiResponse) {
                            showError()
                        }

                        override fun isNull() {
                            showNoCard()
                        }

                        override fun isNetworkError() {
                            showError()
                        }
                    })

                }
                .work(requireContext(), mainActivity)
    }

    private fun showNoCard(){
        gNoCardInfo?.visibility = View.VISIBLE
        internetError?.visibility = View.GONE
        // Drops the rows of an earlier load, such as the last card just deleted
        adapter.data = emptyList()
    }

    private fun showError(){
        gNoCardInfo?.visibility = View.GONE
        internetError?.visibility = View.VISIBLE
    }

    /**
     * On success the whole list is reloaded rather than patched, so the default flag shown comes
     * from the server. Every failure kind shows the same error dialog, titled with the action.
     */
    private fun callCardDefault(id: Int) {
        ApiCaller(CardDefault())
                .setRequest(CardDefault.Request(id))
                .run {
                    dispatch(object : ApiCaller.Callback<CardDefault.Response> {
                        override fun isSuccessful(response: CardDefault.Response) {
                            callCardList()
                        }

                        override fun isFail(response: BaseApi.ApiResponse) {
                            showNetworkErrorDialog("變更預設")
                        }

                        override fun isNull() {
                            showNetworkErrorDialog("變更預設")
                        }

                        override fun isNetworkError() {
                            showNetworkErrorDialog("變更預設")
                        }
                    })

                }
                .work(requireContext(), mainActivity)
    }

    /**
     * Like callCardDefault, success reloads the whole list instead of removing the row locally,
     * and every failure shows one error dialog.
     */
    private fun callCardDelete(id: Int) {
        ApiCaller(CardDel())
                .setRequest(CardDel.Request(id))
                .run {
                    dispatch(object : ApiCaller.Callback<CardDel.Response> {
                        override fun isSuccessful(response: CardDel.Response) {
                            callCardList()
                        }

                        override fun isFail(response: BaseApi.ApiResponse) {
                            showNetworkErrorDialog("刪除信用卡")
                        }

                        override fun isNull() {
                            showNetworkErrorDialog("刪除信用卡")
                        }

                        override fun isNetworkError() {
                            showNetworkErrorDialog("刪除信用卡")
                        }
                    })

                }
                .work(requireContext(), mainActivity)
    }

    private fun showChangeDefaultDialog(position: Int, cardInfo: CardList.Data) {
        MaterialDialogBuilder(requireContext())
                .setTitle("變更預設")
                .setMessage("您確定要變更此預設嗎？")
                .setPositiveButton("確定", object : DialogBuilder.OnDialogButtonClick {
                    override fun onClick(dialog: Dialog) {
                        callCardDefault(cardInfo.id)
                        dialog.dismiss()
                    }
                })
                .setNegativeButton("取消")
                .show()
    }

    private fun showChangeDeleteDialog(position: Int, cardInfo: CardList.Data) {
        MaterialDialogBuilder(requireContext())
                .setTitle("刪除信用卡")
                .setMessage("您確定要刪除此信用卡嗎？")
                .setNegativeButton("確定", object : DialogBuilder.OnDialogButtonClick {
                    override fun onClick(dialog: Dialog) {
                        callCardDelete(cardInfo.id)
                        dialog.dismiss()
                    }
                })
                .setPositiveButton("取消")
                .show()
    }

    /**
     * Reloads only when the fragment becomes visible with the flag set. Resetting the flag first
     * makes it a one-time trigger, so later hide and show cycles don't reload again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if(!hidden && StaticData.isCreditCardAdd) {
            StaticData.isCreditCardAdd = false
            callCardList()
        }
    }
}
