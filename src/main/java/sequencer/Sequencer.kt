/*
 * Declares ordered capture states, a sequencer class and items with a retained flag.
 */
package sequencer

enum class CaptureState { PENDING, CREATING, CREATED }

class ConcurrentSequencer

class QueuedItem(val retained: Boolean)
