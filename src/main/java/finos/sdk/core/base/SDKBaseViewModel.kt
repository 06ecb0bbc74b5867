package finos.sdk.core.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.utils.EKLog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Base of the SDK view models: jobs run in [viewModelScope] (main thread) and are kept by tag,
 * so a caller can cancel or check them by name.
 */
abstract class SDKBaseViewModel : ViewModel() {

    /** Running jobs by tag; guarded by itself. */
    private val jobs = HashMap<String, MutableSet<Job>>()

    /**
     * Launches [block] under [jobTagName].
     *
     * A job already running under the tag keeps running next to the new one, unless
     * [replaceRunning] cancels it first; [cancelJob] cancels every job of the tag.
     * A throwable escaping [block] goes to [onError] (logged when there is none); cancellation
     * does not.
     */
    fun launchOnViewModelScope(
        jobTagName: String,
        replaceRunning: Boolean = false,
        onError: ((Throwable) -> Unit)? = null,
        block: suspend () -> Unit,
    ): Job {
        if (replaceRunning) cancelJob(jobTagName)
        // Started only once registered, since the main dispatcher may run it at once.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                block()
            } catch (t: Throwable) {
                // A timeout inside the block is a CancellationException of a job still active.
                if (t is CancellationException && !currentCoroutineContext().isActive) throw t
                if (onError != null) {
                    onError(t)
                } else {
                    EKLog.e(TAG, "$jobTagName failed: ${t.message}", t)
                }
            }
        }
        synchronized(jobs) { jobs.getOrPut(jobTagName) { HashSet() }.add(job) }
        job.invokeOnCompletion {
            synchronized(jobs) {
                val tagged = jobs[jobTagName] ?: return@synchronized
                tagged.remove(job)
                if (tagged.isEmpty()) jobs.remove(jobTagName)
            }
        }
        job.start()
        return job
    }

    /** Cancels every job running under [jobTagName]; their onError is not called. */
    fun cancelJob(jobTagName: String) {
        val tagged = synchronized(jobs) { jobs.remove(jobTagName) } ?: return
        tagged.forEach { it.cancel() }
    }

    fun isRunningJob(jobTagName: String): Boolean =
        synchronized(jobs) { jobs[jobTagName]?.any { it.isActive } == true }

    /** Delivers a success on the main thread; a cancelled job delivers nothing. */
    suspend fun <T> callbackSuccessOnMain(
        callback: (EKYCEvent, T) -> Unit,
        event: EKYCEvent,
        result: T,
    ) {
        withContext(Dispatchers.Main.immediate) { callback(event, result) }
    }

    /** Delivers an error on the main thread; a cancelled job delivers nothing. */
    suspend fun callbackErrorOnMain(
        callback: (EKYCErrorEvent, EKYCErrorResult) -> Unit,
        event: EKYCErrorEvent,
        error: EKYCErrorResult,
    ) {
        withContext(Dispatchers.Main.immediate) { callback(event, error) }
    }

    /** Same as [callbackErrorOnMain]. */
    suspend fun notifyError(
        callback: (EKYCErrorEvent, EKYCErrorResult) -> Unit,
        event: EKYCErrorEvent,
        error: EKYCErrorResult,
    ) = callbackErrorOnMain(callback, event, error)

    private companion object {
        const val TAG = "SDKBaseViewModel"
    }
}
