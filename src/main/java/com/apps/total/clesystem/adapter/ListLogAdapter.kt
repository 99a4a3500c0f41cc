/*
 * Shows LogItem entries as single-text rows: each row joins date, time, name and description into
 * one HTML string and is colored by its log name. mListData is the list on screen; setListData and
 * the filter's publishResults both replace it and call notifyDataSetChanged, while getCount and
 * getItem never read the list given to the ArrayAdapter base.
 */
package com.apps.total.clesystem.adapter

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.apps.total.clesystem.R
import com.apps.total.clesystem.model.LogItem

class ListLogAdapter(private val mContext: Context, private val layoutResourceId: Int, private var mListData: ArrayList<LogItem>) : ArrayAdapter<LogItem>(mContext, layoutResourceId, mListData), Filterable  {

    fun setListData(mListData: ArrayList<LogItem>) {
        this.mListData = mListData
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return mListData.size
    }

    override fun getItem(position: Int): LogItem? {
        return mListData[position]
    }

    /**
     * Ids are row positions, so an item's id changes whenever the list is replaced.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    override fun notifyDataSetChanged() {
        super.notifyDataSetChanged()
    }
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View?
        var holder: ViewHolder? = null
        if (convertView == null) {
            view = (mContext as Activity).layoutInflater
                    .inflate(layoutResourceId, parent, false)
            holder = ViewHolder()
            holder.titleTextView = view.findViewById<TextView>(R.id.text_log)
            view.tag = holder

        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        val item = mListData[position]

        if (holder.titleTextView != null) {
            // For logname "error" and logdesc "timeout", the second line reads "[error] timeout",
            // under a bold line of date and time joined by a space.
            holder.titleTextView!!.text = Html.fromHtml(
                    "<b>"+item.logdate + " " + item.logtime + "</b><br>"+
                            "["+item.logname+"]"+" "+item.logdesc
            )

        }
        // Both branches set a color, so a recycled row never keeps the red or blue of the item it
        // showed before.
        if(item.logname.equals("error")){
            if (holder.titleTextView != null) {
                holder.titleTextView!!.setTextColor(Color.RED)
            }
        }
        else{
            if (holder.titleTextView != null) {
                holder.titleTextView!!.setTextColor(Color.BLUE)
            }
        }
        return view
    }

    override fun getFilter(): Filter {
        return object : Filter() {

            override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
                val results = Filter.FilterResults()

                return results
            }

            override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {

                // Replacing this field, not the base ArrayAdapter list, is what getCount and
                // getView see after the redraw.
                mListData = results.values as ArrayList<LogItem>
                notifyDataSetChanged()
            }
        }
    }
    class ViewHolder {
        var titleTextView: TextView? = null
    }
}
