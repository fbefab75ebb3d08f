package runtime

import reflection.DeclarationContainer

/**
 * Java class corresponding to the referenced class.
 */
interface ClassReferenceType : DeclarationContainer {
    /**
     * ClassReference equality and hash rely on this value alone.
     */
    val jClass: Class<*>
}
