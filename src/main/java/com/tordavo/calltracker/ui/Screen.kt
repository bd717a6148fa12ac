/*
 * Base for a screen tied to a MainActivity: subclasses supply its view and show each Snapshot in
 * render, and onSelected does nothing by default.
 */
package com.tordavo.calltracker.ui

import android.view.View
import com.tordavo.calltracker.data.Snapshot

abstract class Screen(val act: MainActivity) {

    abstract val view: View

    /** Null unless a subclass overrides it. */
    open val header: View? = null

    abstract fun render(snapshot: Snapshot)

    open fun onSelected() {
    }
}
