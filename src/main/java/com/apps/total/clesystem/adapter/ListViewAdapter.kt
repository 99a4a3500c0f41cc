/*
 * Lists ListItem entries with a title, a timestamp, two destination texts and a thumbnail, and
 * narrows the list by a case-insensitive match on the title. mListData is always the list on
 * screen; the filter keeps the unfiltered list in originalData and writes its matches back into
 * mListData, so later searches still start from the full set. setListData clears that snapshot.
 * The context must be an Activity, as getView casts it to reach the layout inflater.
 */
package com.apps.total.clesystem.adapter

import android.app.Activity
import android.content.Context
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import com.apps.total.clesystem.R
import com.apps.total.clesystem.model.ListItem
import com.apps.total.clesystem.utils.Config
import com.squareup.picasso.Picasso

class ListViewAdapter(private val mContext: Context, private val layoutResourceId: Int, private var mListData: ArrayList<ListItem>) : ArrayAdapter<ListItem>(mContext, layoutResourceId, mListData), Filterable  {
    /**
     * Source list for filtering. It is taken from mListData on the first filter pass and kept
     * until setListData brings new data.
     */
    private var originalData: ArrayList<ListItem>? = null
    fun setListData(mListData: ArrayList<ListItem>) {
        this.mListData = mListData
        // Without clearing it, a later search would run over the old list and publish stale items
        // over the new ones.
        originalData = null
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return mListData.size
    }

    override fun getItem(position: Int): ListItem? {
        return mListData[position]
    }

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
            holder.titleTextView = view.findViewById<TextView>(R.id.nama)
            holder.subtitleTextView = view.findViewById<TextView>(R.id.harga)
            holder.subtitleTextView2 = view.findViewById<TextView>(R.id.tEta)
            holder.pick_time = view.findViewById<TextView>(R.id.duration)
            holder.imageView = view.findViewById<ImageView>(R.id.list_image)

            view.tag = holder

        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        val item = mListData[position]

        if (holder.titleTextView != null) {
            holder.titleTextView!!.text = Html.fromHtml(item.title)
        }
        if (holder.pick_time != null) {
            holder.pick_time!!.text = Html.fromHtml(item.timestamp)
        }
        if (holder.subtitleTextView != null) {
            holder.subtitleTextView!!.text = Html.fromHtml(item.dstname)
        }
        if (holder.subtitleTextView2 != null) {
            holder.subtitleTextView2!!.text = Html.fromHtml(item.destination)
        }
        // The item's image value is appended to the base URL from Config, and Picasso scales the
        // picture to 150 by 150 pixels before placing it.
        Picasso.with(mContext).load(Config.IMG_URL+item.image).resize(150,150).into(holder.imageView)

        return view
    }

    class ViewHolder {
        var titleTextView: TextView? = null
        var pick_time: TextView? = null
        var imageView: ImageView? = null
        var subtitleTextView: TextView? = null
        var subtitleTextView2: TextView? = null
    }
    override fun getFilter(): Filter {
        return object : Filter() {

            override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
                val results = Filter.FilterResults()
                val filteredList = ArrayList<ListItem>()
                // Only the first pass takes the snapshot; later passes reuse it. For example, 10
                // items narrowed to 3 by one word are searched again as 10 for the next word, not
                // as 3.
                if (originalData == null) {
                    originalData = mListData
                }
                // Android's Filter runs performFiltering on a worker thread and publishResults on
                // the UI thread, so mListData is swapped only on the UI thread.
                if (constraint != null) {
                    if (originalData != null && originalData!!.size > 0) {
                        for (item in originalData!!) {
                            // Title and typed text are both lowercased, so "Bu" finds "Bus".
                            if (item.title?.lowercase()?.contains(constraint.toString().lowercase(), ignoreCase = false)!!) {
                                filteredList.add(item)
                            }
                        }
                    }
                    // An empty constraint is kept by every title, since any string contains the
                    // empty string, so clearing the search lists all items again in a new list.
                    results.values = filteredList
                } else {
                    // No constraint: the whole source list again.
                    results.values = originalData
                }
                return results
            }

            override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults) {

                // With a null constraint the published list is the snapshot itself, so the screen
                // shows originalData again.
                mListData = results.values as ArrayList<ListItem>
                notifyDataSetChanged()
            }
        }
    }
}
