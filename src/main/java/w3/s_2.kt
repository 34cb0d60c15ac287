/*
 * Keeps one shared instance in i_2; the private constructor forbids any other.
 */
package w3

/** The delegate shared by the kinds without one of their own. */
class s_2 private constructor() {
    companion object {
        @JvmField
        val i_2 = s_2()
    }
}
