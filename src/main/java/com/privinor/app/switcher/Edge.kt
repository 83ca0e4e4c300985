package com.privinor.app.switcher

/** A horizontal screen edge. */
internal enum class Edge { LEFT, RIGHT }
