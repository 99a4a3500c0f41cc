/*
 * Feeds a grid with GridItem cells, each showing an HTML-rendered title and an image loaded by
 * Picasso from the item's image value. Count and items come from mGridData, not from the list held
 * by the ArrayAdapter base, so setGridData must replace that field and call notifyDataSetChanged
 * for the grid to redraw with new data. getView reuses recycled cells through a ViewHolder kept in
 * the view's tag.
 */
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
import com.apps.total.clesystem.model.GridItem
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

class GridViewAdapter(private val mContext: Context, private val layoutResourceId: Int, private var mGridData: ArrayList<GridItem>) : ArrayAdapter<GridItem>(mContext, layoutResourceId, mGridData) {

    fun setGridData(mGridData: ArrayList<GridItem>) {
        this.mGridData = mGridData
        notifyDataSetChanged()
    }

    override fun getCount(): Int = mGridData.size

    override fun getItem(position: Int): GridItem? = mGridData[position]

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View?
        var holder: ViewHolder? = null
        // The context must be an Activity, because its layout inflater is reached by a cast; any
        // other Context throws ClassCastException here.
        if (convertView == null) {
            // If holder not exist then locate all view from UI file.
            view = (mContext as Activity).layoutInflater
                    .inflate(layoutResourceId, parent, false)
            holder = ViewHolder()
            holder.titleTextView = view.findViewById<TextView>(R.id.grid_item_title)
            holder.imageView = view.findViewById<ImageView>(R.id.grid_item_image)
            // Set holder to like tag to view.
            view.tag = holder

        } else {
            // View is exist, just get the holder.
            view = convertView
            holder = view.tag as ViewHolder

        }
        val item = mGridData[position]

        if (holder.titleTextView != null) {
            holder.titleTextView!!.text = Html.fromHtml(item.title)
        }
        if (item.getsubTitle()!=null&&holder.subtitleTextView != null) {
            holder.subtitleTextView!!.text = Html.fromHtml(item.getsubTitle())
        }
        // Both memory policies are set, so the image is neither read from nor written to Picasso's
        // memory cache and is loaded again on every bind.
        Picasso.with(mContext).load(item.image)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(holder.imageView)

        return view
    }

    class ViewHolder {
        var titleTextView: TextView? = null
        var imageView: ImageView? = null
        var subtitleTextView: TextView? = null
    }
}
