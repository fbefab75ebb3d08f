/*
 * Generic marker interface with no members, parameterised by result type T.
 */
package app.callbacks

interface ResultCallback<T>
