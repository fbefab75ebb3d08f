package runtime

/**
 * A stateless singleton object.
 */
object EmptyObject
