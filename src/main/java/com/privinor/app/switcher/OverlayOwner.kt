package com.privinor.app.switcher

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/** A resumed lifecycle, saved-state and view-model store owner for overlay window content
    views, which have none of those themselves. */
internal class OverlayOwner : LifecycleOwner, SavedStateRegistryOwner, ViewModelStoreOwner {
    private val registry = LifecycleRegistry(this)
    private val savedState = SavedStateRegistryController.create(this)
    override val viewModelStore = ViewModelStore()

    init {
        // The saved-state registry must be restored before use; there is no state to restore.
        savedState.performRestore(null)
        // There is no host activity to drive the lifecycle, so it goes straight to RESUMED.
        registry.currentState = Lifecycle.State.RESUMED
    }

    override val lifecycle: Lifecycle get() = registry
    override val savedStateRegistry: SavedStateRegistry get() = savedState.savedStateRegistry

    /** Sets this as the view tree's lifecycle, saved-state and view-model store owner. */
    fun attach(view: View) {
        // A ComposeView looks these owners up from the view tree when it is attached to a window,
        // so call this before adding the view.
        view.setViewTreeLifecycleOwner(this)
        view.setViewTreeSavedStateRegistryOwner(this)
        view.setViewTreeViewModelStoreOwner(this)
    }

    fun destroy() {
        // Moving to DESTROYED disposes compositions bound to this lifecycle. Clearing the store
        // then releases its view models.
        registry.currentState = Lifecycle.State.DESTROYED
        viewModelStore.clear()
    }
}
