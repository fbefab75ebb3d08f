/*
 * Names the three states of a load: initial, success and failure.
 */
package com.belrazo.binder.ui.action

enum class LoadStatus { INIT, SUCCESS, FAILURE }
