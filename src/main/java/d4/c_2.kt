/*
 * Declares an empty class with no members or state.
 */
package d4

class c_2
