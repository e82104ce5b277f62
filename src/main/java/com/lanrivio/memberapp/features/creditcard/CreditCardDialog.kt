/*
 * Builds a dialog that lists credit cards in a RecyclerView backed by a RadioCreditCardAdapter and
 * reports an index back to the caller when it closes. Callers chain setCreditCardList and
 * setOnCreditCardSaveListener before build. The view-init block that build registers reads
 * creditCardList, and the listener is read on click. Save passes the adapter's defaultIndex to the
 * listener, close passes its oldIndex, and both then dismiss the dialog.
 */
package com.lanrivio.memberapp.features.creditcard

import android.app.Dialog
import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.CardList
import com.lanrivio.memberapp.components.DialogBuilder

class CreditCardDialog(ctx : Context) : DialogBuilder(ctx, R.layout.dialog_credit_card), View.OnClickListener {

    private var onCreditCardSaveListener : ((Int) -> Unit)? = null
    private val adapter by lazy { RadioCreditCardAdapter() }
    private var creditCardList: List<CardList.Data> = emptyList()

    fun setOnCreditCardSaveListener(onCreditCardSaveListener: ((Int) -> Unit)) : CreditCardDialog {
        this.onCreditCardSaveListener = onCreditCardSaveListener
        return this
    }

    fun setCreditCardList(list: List<CardList.Data>) : CreditCardDialog {
        this.creditCardList = list
        return this
    }

    override fun build(): Dialog? {
        setOnViewInit { it.run {
            findViewById<RecyclerView>(R.id.rvCreditCardList).apply {
                layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                this@CreditCardDialog.adapter.data = creditCardList
                // indexOfFirst gives -1 when no card is default or the list is empty, and then
                // oldIndex keeps the adapter's own value. For example, with cards [A, B(default),
                // C], oldIndex becomes 1.
                val index = creditCardList.indexOfFirst { item -> item.default }
                if (index != -1) {
                    this@CreditCardDialog.adapter.oldIndex = index
                }
                this.adapter = this@CreditCardDialog.adapter
            }
            findViewById<View>(R.id.tvSave).setOnClickListener(this@CreditCardDialog)
            findViewById<View>(R.id.ivClose).setOnClickListener(this@CreditCardDialog)
        } }
        return super.build()
    }

    /**
     * A null view or any other id falls through the when and does nothing.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.tvSave -> {
                onCreditCardSaveListener?.invoke(adapter.defaultIndex)
                dialog?.dismiss()
            }
            R.id.ivClose -> {
                // Close reports oldIndex, which was preset from the default card, not
                // defaultIndex.
                onCreditCardSaveListener?.invoke(adapter.oldIndex)
                dialog?.dismiss()
            }
        }
    }
}
