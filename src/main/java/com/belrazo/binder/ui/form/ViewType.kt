/*
 * Selects which page and URL FormFragment loads for a form.
 */
package com.belrazo.binder.ui.form

enum class ViewType {
    TEMPLATE_PREVIEW,
    FORM_PREVIEW,
    FORM_FILLING,
    RESPONSE
}
