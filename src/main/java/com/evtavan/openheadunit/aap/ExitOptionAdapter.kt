/*
 * Turns exit options into dialog rows, each with a tinted icon and a title, inflating
 * dialog_exit_item or reusing a recycled row.
 */
package com.evtavan.openheadunit.aap

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.evtavan.openheadunit.R

class ExitOptionAdapter(
    private val options: List<AapProjectionActivity.ExitOption>,
    private val activity: AapProjectionActivity
) : BaseAdapter() {
    override fun getCount(): Int = options.size
    override fun getItem(position: Int): Any = options[position]
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row keeps its old content, so the text, icon and tint below are set on every
        // call.
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.dialog_exit_item, parent, false)
        val option = options[position]
        val icon = view.findViewById<ImageView>(R.id.icon)!!
        val text = view.findViewById<TextView>(R.id.text)!!

        // A literal title takes precedence; the string resource id is used only when title is
        // null.
        if (option.title != null) {
            text.text = option.title
        } else {
            text.setText(option.titleResId)
        }

        icon.setImageResource(option.iconResId)
        icon.setColorFilter(option.iconColor)

        return view
    }
}
