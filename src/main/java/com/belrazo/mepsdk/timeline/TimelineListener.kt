/*
 * Receives each rebuilt timeline result; baseData defaults to false.
 */
package com.belrazo.mepsdk.timeline

import app.chatsearch.SearchResultBase

interface TimelineListener {
    fun onModeDataUpdated(data: SearchResultBase, baseData: Boolean = false)
}
