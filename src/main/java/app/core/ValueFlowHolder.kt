package app.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

/** A once-a-second countdown in [scope], published as the seconds left. */
class ValueFlowHolder(private val scope: CoroutineScope) {
    /**
     * Starts at zero, so the countdown reads as inactive until start is called.
     */
    private val state = MutableStateFlow(TimedValue(0))
    private var job: Job? = null

    fun stateFlow(): StateFlow<TimedValue> = state

    /** Restarts the countdown: seconds, seconds - 1, ... 0, one a second. */
    fun start(seconds: Long) {
        // The old countdown is cancelled first, so two jobs never write the state at once.
        job?.cancel()
        job = scope.launch {
            flow {
                // A negative count gives an empty range, so nothing is emitted and the state keeps
                // its last value.
                for (left in seconds downTo 0) {
                    emit(left)
                    // No delay after zero: start(3) emits 3, 2, 1, 0 over three seconds, and the
                    // job then ends.
                    if (left > 0) delay(1000)
                }
            }.collect(state)
        }
    }
}
