package webappdata

/**
 * The web app a transaction step's launch action opens: its address, the integration app it
 * belongs to and the title shown over it (filled from the transaction's custom data).
 */
class WebAppLinkData(
    val url: String?,
    val appId: String?,
    val title: String?
)
