package com.privinor.app.ui.home

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.privinor.app.R

/** CarLink's waiting screen inside the CarPlay engine: a spinner over the idle line, on the dark stage. */
object CarPlayWaitingContent {
    fun create(context: Context): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(0xFF0C1016.toInt())
        addView(ProgressBar(context).apply { isIndeterminate = true })
        addView(TextView(context).apply {
            text = context.getString(R.string.carlink_home_carplay_idle)
            setTextColor(0xFFE6EAF0.toInt())
            textSize = 20f
            gravity = Gravity.CENTER
            setPadding(32, 32, 32, 0)
        })
    }
}
