/*
 * Holds the latest job state in a process-wide flow that the service writes and the UI reads.
 */
package org.dalrovio.nebulapdf

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** App-lifetime holder for the current translation job, bridging service -> UI. */
object TranslationState {
    internal val mutable = MutableStateFlow<JobState>(JobState.Idle)
    val state: StateFlow<JobState> = mutable

    fun reset() {
        // A running job is never cleared, so only Idle, Done or Failed states go back to Idle.
        if (mutable.value !is JobState.Running) mutable.value = JobState.Idle
    }
}
