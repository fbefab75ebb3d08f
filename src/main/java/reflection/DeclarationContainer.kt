package reflection

/**
 * A container of declarations (a class or a package) that a reference can stand for.
 */
interface DeclarationContainer
