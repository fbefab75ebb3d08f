/*
 * Equality and hash depend only on the wrapped Java class, so two references with different
 * moduleName values still compare equal.
 */
package runtime

/**
 * Java class corresponding to the referenced class.
 */
class ClassReference(override val jClass: Class<*>,
        private val moduleName: String) : ClassReferenceType {

    override fun equals(other: Any?): Boolean {
        return other is ClassReference && jClass == other.jClass
    }

    override fun hashCode(): Int {
        return jClass.hashCode()
    }

    override fun toString(): String {
        return "$jClass (Kotlin reflection is not available)"
    }
}
