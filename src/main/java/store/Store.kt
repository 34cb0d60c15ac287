/*
 * Declares a store read as a Flow and updated by a suspending transform, plus versioned states.
 * FinalState takes Int.MAX_VALUE, above any other version.
 */
package store

import L0.k0_2
import kotlinx.coroutines.flow.Flow

/** A data store, handed in by its caller. */
interface StateSource {
    fun data(): Flow<Any?>

    suspend fun updateData(transform: suspend (Any?) -> Any?): Any?
}

object InitialState : k0_2(0)

class DataState(val value: Any?, version: Int) : k0_2(version)

class ReadFailedState(val error: Throwable, version: Int) : k0_2(version)

class FinalState(val error: Throwable) : k0_2(Int.MAX_VALUE)
