/*
 * Declares a no-argument task that Kotlin lambdas convert to, being a fun interface.
 */
package X

/** A task run when a future succeeds. */
fun interface i {
    fun run()
}
