/*
 * Orders role items by display name lowercased with Locale.ROOT, so alpha sorts before Beta
 * regardless of case.
 */
package binder.members

import java.util.Locale

internal class LocaleNameComparator : java.util.Comparator<RoleItem> {
    public override fun compare(o: RoleItem, o2: RoleItem): Int {
        val name1: String = o.role.displayName.lowercase(Locale.ROOT)
        val name2: String = o2.role.displayName.lowercase(Locale.ROOT)
        return compareValues(name1, name2)
    }
}
