package com.privinor.app.switcher

/** A horizontal screen edge. */
enum class Edge { LEFT, RIGHT }
