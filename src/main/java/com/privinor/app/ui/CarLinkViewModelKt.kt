package com.privinor.app.ui

/**
 * True when Android Auto on the car screen is enabled, installed and able to run the car,
 * and the link is idle.
 */
fun ConnectionPrefs.offersAndroidAutoOnScreen(idle: Boolean): Boolean =
    androidAutoOnScreen && androidAutoInstalled && androidAutoCanRunCar && idle
