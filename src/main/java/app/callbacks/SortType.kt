package app.callbacks

/**
 * How the action lists are ordered.
 */
enum class SortType { CREATION_TIME, DUE_DATE, ALPHABETICALLY }
