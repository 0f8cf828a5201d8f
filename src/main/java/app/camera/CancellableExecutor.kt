/*
 * Forwards commands to a delegate executor until cancelled is set, and drops new commands after
 * that.
 */
package app.camera

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class CancellableExecutor(private val delegate: Executor) : Executor {
    val cancelled: AtomicBoolean = AtomicBoolean()
    private fun runUnlessCancelled(command: Runnable) {
        if (cancelled.get()) {
            return
        }
        command.run()
    }

    override fun execute(command: Runnable) {
        if (cancelled.get()) {
            return
        }
        // The flag is checked again on the delegate, so commands queued before cancelling are
        // skipped.
        delegate.execute { this.runUnlessCancelled(command) }
    }
}
