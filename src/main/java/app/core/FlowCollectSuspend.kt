package app.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the flow through FlowValueCollector, handing each number on as a TimedValue.
 */
suspend fun Flow<Number>.collect(flowCollector: FlowCollector<TimedValue>) {
    this.collect(FlowValueCollector(flowCollector))
}
