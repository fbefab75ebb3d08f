package com.belrazo.binder.ui.properties

/** A property row of EditPropsFragment whose typed value is written back to its property. */
interface EditablePropView {
    fun commitValue()
}
