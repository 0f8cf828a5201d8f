/*
 * Casts each emitted value to Number and converts it with toLong, so 2.9 becomes 2, then forwards
 * it wrapped in TimedValue.
 */
package app.core

import kotlinx.coroutines.flow.FlowCollector

class FlowValueCollector<T>(private val flowCollector: FlowCollector<TimedValue>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val emit = (value as Number).toLong()
        flowCollector.emit(TimedValue(emit))
    }

}
