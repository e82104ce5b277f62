/*
 * Shows question-and-answer entries in a RecyclerView, one inflated item_q_and_a row per entry.
 * onBindViewHolder fills each row through ViewHolder.setContent, which shows the answer only when
 * the entry's isOpen flag is set. Tapping a question flips isOpen on the list entry itself and
 * rebinds every row, so the open state lives in the data rather than the views.
 */
package com.lanrivio.memberapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.model.QAInfo

class QARecyclerAdapter(
    val context: Context,
    val qAItemInfo: List<QAInfo.Question>
) :
    RecyclerView.Adapter<QARecyclerAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_q_and_a,
            parent, false
        )
            return ViewHolder(view)
    }

    override fun getItemCount(): Int = qAItemInfo.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = qAItemInfo[position]
        holder.setContent(data)

        // The margin is set on both branches because a recycled holder keeps the params of its
        // previous position; e.g. with 5 entries only position 4 gets list_bottom_margin and
        // positions 0–3 are reset to 0.
        val params = holder.parentLayout.layoutParams as RecyclerView.LayoutParams
        if (position == qAItemInfo.size - 1) {
            params.bottomMargin = holder.view.context.resources.getDimension(
                R.dimen.list_bottom_margin
            ).toInt()
        } else {
            params.bottomMargin = 0
        }
        holder.parentLayout.layoutParams = params

        holder.questionLayout.setOnClickListener {
            data.isOpen = !data.isOpen
            // Rebinding all rows lets setContent apply the new answer visibility.
            notifyDataSetChanged()
        }
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val question by lazy { view.findViewById<TextView>(R.id.question_content) }
        val answerLayout by lazy { view.findViewById<ConstraintLayout>(R.id.answer_layout) }
        val answer by lazy { view.findViewById<TextView>(R.id.ans_content) }
        val questionLayout by lazy { view.findViewById<ConstraintLayout>(R.id.question_layout) }
        val parentLayout by lazy { view.findViewById<LinearLayout>(R.id.parent_layout) }

        fun setContent(qAInfo: QAInfo.Question) {
            question.text = qAInfo.question
            answer.text = qAInfo.answer
            answerLayout.visibility = if (qAInfo.isOpen) View.VISIBLE else View.GONE
        }
    }

}
