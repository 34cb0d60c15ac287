/*
 * Checks how CompatWrapper drives futures: attaching a completer to a ChainedFuture once, running
 * a MapFunction into a finished future, and routing onSuccess and onFailure by the integer kind.
 */
package app.camera.compat

import function.MapFunction
import futures.ChainedFuture
import H.ArrayImage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import resolver.FutureResult
import usecase.ImageHolder

@RunWith(RobolectricTestRunner::class)
class FutureTest {
    @Test
    fun attachesCompleterOnce() {
        val chain = ChainedFuture()
        val wrapper = CompatWrapper(0, chain)
        val completer = FutureResult()
        // The completer lands on the chain, and the call returns text built from the chain.
        assertEquals("FutureChain[$chain]", wrapper.attachCompleter(completer))
        assertSame(completer, chain.completer)
        // A second attach fails, even with a different completer.
        val error = assertThrows(IllegalStateException::class.java) { wrapper.attachCompleter(FutureResult()) }
        assertEquals("The result can only set once!", error.message)
    }

    @Test
    fun appliesFunctionToDoneFuture() {
        // The function runs at once: 3 becomes "got 3" inside an already completed future.
        val future = CompatWrapper(0, MapFunction { "got $it" }).apply(3)
        assertTrue(future.isDone)
        assertEquals("got 3", future.get())
    }

    @Test
    fun callbacksFollowKind() {
        val image = ArrayImage(1, 1)
        val held = ArrayImage(1, 1)
        // Kinds 12 and 13 close the image, directly or through ImageHolder, only on failure.
        for ((wrapper, closes) in listOf(CompatWrapper(12, image) to image, CompatWrapper(13, ImageHolder(held)) to held)) {
            wrapper.onSuccess(null)
            assertFalse(closes.closed)
            wrapper.onFailure(null)
            assertTrue(closes.closed)
        }
        var runs = 0
        // Kind 2 runs the task on success only.
        val task = CompatWrapper(2, X.i { runs++ })
        task.onFailure(null)
        assertEquals(0, runs)
        task.onSuccess(null)
        assertEquals(1, runs)
    }
}
