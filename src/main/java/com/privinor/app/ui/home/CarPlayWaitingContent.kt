package com.privinor.app.ui.home

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.privinor.app.R

/** CarLink's waiting screen inside the CarPlay engine: a spinner over the idle line, on the engine's day or night background. */
object CarPlayWaitingContent {
    fun create(context: Context): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        addView(ProgressBar(context).apply { isIndeterminate = true })
        addView(TextView(context).apply {
            text = context.getString(R.string.carlink_home_carplay_idle)
            textSize = 20f
            gravity = Gravity.CENTER
            setPadding(32, 32, 32, 0)
        })
    }
}
