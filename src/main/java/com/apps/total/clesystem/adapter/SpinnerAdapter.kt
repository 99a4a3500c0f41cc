/*
 * Shows each DataObject's name as HTML in a spinner row, reusing convertView when one is given.
 * The row layout's root must itself be a TextView, or the cast in getView fails.
 */
package com.apps.total.clesystem.adapter

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.apps.total.clesystem.model.DataObject

/**
 * One row per choice, showing its name as HTML; the row layout is a single TextView.
 */
class SpinnerAdapter(private val mContext: Context, private val layoutResourceId: Int, private val mListData: ArrayList<DataObject>) : ArrayAdapter<DataObject>(mContext, layoutResourceId, mListData) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(mContext).inflate(layoutResourceId, parent, false)
        (view as TextView).text = Html.fromHtml(mListData[position].name)
        return view
    }
}
