/*
 * Offers a precondition check whose message arrives as an already built String.
 */
package Q

object p_2 {
    /** Throws IllegalStateException([message]) when [condition] is false. */
    fun m(message: String, condition: Boolean) {
        check(condition) { message }
    }
}
