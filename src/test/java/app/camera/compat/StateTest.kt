/*
 * Checks CompatWrapper as a versioned state holder, a pass-through to a StateSource, a capture
 * state marker over an atomicfu AtomicRef, and a registry that releases items. tryUpdate is
 * expected to accept a state only when its version exceeds the current one.
 */
package app.camera.compat

import kotlinx.atomicfu.AtomicRef
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import registry.ItemRegistry
import sequencer.CaptureState
import sequencer.ConcurrentSequencer
import sequencer.QueuedItem
import store.DataState
import store.FinalState
import store.InitialState
import store.ReadFailedState
import store.StateSource
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class StateTest {
    @Test
    fun stateOnlyMovesForward() {
        val wrapper = CompatWrapper(20)
        // Kind 20 starts at InitialState, version 0.
        assertSame(InitialState, wrapper.currentState())
        val failed = ReadFailedState(IOException(), 1)
        wrapper.tryUpdate(failed)
        assertSame(failed, wrapper.currentState())
        val three = DataState("a", 3)
        wrapper.tryUpdate(three)
        assertSame(three, wrapper.currentState())
        // An equal version 3 is refused, so the first state of a version stays.
        wrapper.tryUpdate(DataState("b", 3))
        assertSame(three, wrapper.currentState())
        val four = DataState("c", 4)
        wrapper.tryUpdate(four)
        assertSame(four, wrapper.currentState())
        val final = FinalState(IOException())
        wrapper.tryUpdate(final)
        // FinalState has Int.MAX_VALUE, so no later version, 9 included, replaces it.
        wrapper.tryUpdate(DataState("d", 9))
        assertSame(final, wrapper.currentState())
    }

    @Test
    fun passesThroughToStore() = runBlocking {
        val store = object : StateSource {
            val state = MutableStateFlow<Any?>(1)

            override fun data(): Flow<Any?> = state

            override suspend fun updateData(transform: suspend (Any?) -> Any?) = transform(state.value).also { state.value = it }
        }
        val wrapper = CompatWrapper(0, store)
        // Trace: the store holds 1 and the transform adds 5, so both updateData and the flow give
        // 6.
        assertEquals(6, wrapper.updateData { it as Int + 5 })
        assertEquals(6, wrapper.data().first())
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun marksCreated() {
        val wrapper = CompatWrapper(ConcurrentSequencer())
        // The sequencer constructor exposes its AtomicRef as delegate; the test writes CREATING
        // into it directly.
        val state = wrapper.delegate as AtomicRef<CaptureState>
        state.value = CaptureState.CREATING
        wrapper.markCreated()
        assertEquals(CaptureState.CREATED, state.value)
        // markCreated expects CREATING: once the state is CREATED, a second call throws
        // NullPointerException.
        assertThrows(NullPointerException::class.java) { wrapper.markCreated() }
    }

    @Test
    fun releasesOnlyUnretainedItems() {
        val registry = ItemRegistry()
        val kept = QueuedItem(true)
        val dropped = QueuedItem(false)
        registry.items.addAll(listOf(kept, dropped))
        // A retained item stays and an unretained one is removed from the shared registry, leaving
        // only kept.
        CompatWrapper(0, registry).release(kept)
        CompatWrapper(0, registry).release(dropped)
        assertEquals(listOf(kept), registry.items)
    }
}
