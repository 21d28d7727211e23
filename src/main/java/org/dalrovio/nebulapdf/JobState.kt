/*
 * The state of the one translation job, as TranslationService publishes it through
 * TranslationState and the translator screen and notifications show it.
 */
package org.dalrovio.nebulapdf

import java.io.File

import org.dalrovio.nebulapdf.core.Summary

sealed class JobState {
    data object Idle : JobState()

    /** A total of 0 means the page count is not known yet. */
    data class Running(val fileName: String, val page: Int, val total: Int, val message: String) : JobState()

    data class Done(val fileName: String, val output: File, val summary: Summary) : JobState()

    data class Failed(val fileName: String, val message: String) : JobState()
}
