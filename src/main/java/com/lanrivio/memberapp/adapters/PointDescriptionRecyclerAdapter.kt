/*
 * Lists point rules as rows of a title and an HTML description taken from maps, followed by one
 * fixed image row. The row count is the list size plus one, and getItemViewType marks the last
 * position as type 1. onCreateViewHolder inflates the image layout for that type, and
 * onBindViewHolder sets the drawable there. Every other position binds its map's title and desc.
 */
package com.lanrivio.memberapp.adapters

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanrivio.memberapp.R
import java.util.ArrayList
import java.util.HashMap

class PointDescriptionRecyclerAdapter(val context: Context, val itemInfoList: ArrayList<HashMap<String, String>>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView by lazy {
            view.findViewById(R.id.text_title)
        }
        val description: TextView by lazy {
            view.findViewById(R.id.text_description)
        }
        /**
         * Descriptions are parsed as HTML so that markup in the text shows as styling.
         */
        fun setContent(itemTitle: String, itemDescription: String) {
            title.text = itemTitle
            description.text =
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    Html.fromHtml(itemDescription, Html.FROM_HTML_MODE_COMPACT)
                } else {
                    Html.fromHtml(itemDescription)
                }
        }
    }
    class ImageHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView by lazy { view.findViewById(R.id.img)}
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 1) {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_img, parent, false)
            return ImageHolder(view)
        }
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_point_description, parent, false)
        return ViewHolder(view)
    }

    // One extra row at the end for the image
    override fun getItemCount(): Int {
        return itemInfoList.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // With three maps, positions 0 to 2 are text rows and position 3 is the image.
        if (position == itemInfoList.size) {
            return 1
        }
        return 0
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder.itemViewType == 1) {
            (viewHolder as ImageHolder).imageView.setImageResource(R.drawable.img_member_point_description)
            return
        }
        // Each map must hold both "title" and "desc"; a missing key fails at the !! below with a
        // NullPointerException.
        val title = itemInfoList[position]["title"]
        val description = itemInfoList[position]["desc"]
        (viewHolder as ViewHolder).setContent(title!!, description!!)
    }
}
