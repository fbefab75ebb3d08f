/*
 * Value pair of a page id and a page value; equality and hashing cover both fields, and toString
 * prints them under the PageDDR label.
 */
package app.model2

data class PageDdr(val pageId: String, val pageValue: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PageDdr) return false

        if (pageId != other.pageId) return false
        if (pageValue != other.pageValue) return false

        return true
    }

    override fun hashCode(): Int {
        var result = pageId.hashCode()
        result = 31 * result + pageValue.hashCode()
        return result
    }

    override fun toString(): String {
        return "PageDDR(id=$pageId, value=$pageValue)"
    }
}
