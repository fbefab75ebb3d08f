package ui.savedstate

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

internal class SavedStateController private constructor(private val owner: SavedStateRegistryOwner) {
    private var restored = false
    // The library's controller does the registry's attach, restore and save (its Recreator is internal).
    private val controller = SavedStateRegistryController.create(owner)
    val registry: SavedStateRegistry get() = controller.savedStateRegistry

    /**
     * Attaches the registry to the owner's lifecycle; only allowed while the owner is initializing.
     */
    fun performAttach() {
        val lifecycle = owner.lifecycle
        // Observers must be registered while the owner is still INITIALIZED; a later call fails
        // with IllegalStateException.
        check(lifecycle.currentState == Lifecycle.State.INITIALIZED) { "Restarter must be created only during owner's initialization stage" }

        controller.performAttach()

        // Set after attaching so performRestore attaches at most once.
        restored = true
    }

    /**
     * Restores the registry state from [savedState], attaching first if needed.
     */
    fun performRestore(savedState: Bundle?) {

        // Attach here when the owner never called performAttach.
        if (!restored) {
            performAttach()
        }

        val lifecycle = owner.lifecycle

        // Restoring is rejected once the owner is STARTED or beyond.
        check(!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            "performRestore cannot be called when owner is ${lifecycle.currentState}"
        }

        controller.performRestore(savedState)
    }

    /**
     * Saves the registry state into [outBundle].
     */
    fun performSave(outBundle: Bundle) {
        controller.performSave(outBundle)
    }

    companion object {
        @JvmStatic
        fun create(owner: SavedStateRegistryOwner): SavedStateController {
            return SavedStateController(owner)
        }
    }
}
