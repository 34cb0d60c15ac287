/*
 * Declares the completer type and a source that accepts one.
 */
package resolver

interface FutureSource {
    fun attachCompleter(completer: FutureResult): Any?
}

/** The completer of a future chain. */
class FutureResult
