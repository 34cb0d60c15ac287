/*
 * Keeps a mutable, insertion-ordered list of any items, nulls allowed.
 */
package registry

class ItemRegistry {
    val items: MutableList<Any?> = ArrayList()
}
