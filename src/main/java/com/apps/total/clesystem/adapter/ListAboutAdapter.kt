package com.apps.total.clesystem.adapter

import android.app.Activity
import android.content.Context
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.apps.total.clesystem.R

/**
 * mContext has to be an Activity, because getView casts it to reach the layoutInflater.
 */
class ListAboutAdapter(private val mContext: Context, private val layoutResourceId: Int, private var mListData: ArrayList<ListAboutItem>) : ArrayAdapter<ListAboutItem>(mContext, layoutResourceId, mListData) {

    fun setListData(mListData: ArrayList<ListAboutItem>) {
        this.mListData = mListData
        notifyDataSetChanged()
    }

    override fun getCount(): Int = mListData.size

    override fun getItem(position: Int): ListAboutItem? = mListData[position]

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View?
        var holder: ViewHolder? = null
        // A null convertView means there is no row to reuse, so inflate one and store its
        // looked-up views as the tag for later reuse.
        if (convertView == null) {
            // If holder not exist then locate all view from UI file.
            view = (mContext as Activity).layoutInflater
                    .inflate(layoutResourceId, parent, false)
            holder = ViewHolder()
            holder.titleTextView = view.findViewById<TextView>(R.id.item_title)
            holder.subtitleTextView = view.findViewById<TextView>(R.id.item_value)
            holder.iCopy = view.findViewById<ImageView>(R.id.icopy)
            // Set holder to like tag to view.
            view.tag = holder
        } else {
            // View is exist, just get the holder.
            view = convertView
            holder = view.tag as ViewHolder

        }

        val item = mListData[position]

        if (holder.titleTextView != null) {
            holder.titleTextView!!.text = Html.fromHtml(item.title)
        }
        if (holder.subtitleTextView != null) {
            holder.subtitleTextView!!.text = Html.fromHtml(item.getsubTitle())
        }
        // The icon string only decides whether the fixed copy image is shown; its value is never
        // displayed. A reused row loses the image of the item it showed before.
        if (item.icon!=null&&holder.iCopy != null) {
            holder.iCopy!!.setImageResource(R.mipmap.copy)
        } else {
            holder.iCopy?.setImageDrawable(null)
        }
        return view
    }

    class ViewHolder {
        var titleTextView: TextView? = null
        var iCopy: ImageView? = null
        var subtitleTextView: TextView? = null
    }
}
