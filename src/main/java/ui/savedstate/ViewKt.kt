package ui.savedstate

import android.view.View
import androidx.savedstate.SavedStateRegistryOwner

/**
 * Stores the given [SavedStateRegistryOwner] as a tag on this [View].
 *
 * @param owner SavedStateRegistryOwner associated with the View tree
 */
fun View.setViewTreeOwner(owner: SavedStateRegistryOwner) {
    // setTag with a key replaces any owner stored earlier under this id.
    setTag(ViewTreeIds.ownerTag, owner)
}
