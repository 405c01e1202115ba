/*
 * Saves and restores per-thread state for a coroutine context. updateThreadContext folds the
 * context with countAccumulator when no earlier state is passed. A count of zero yields the
 * NoThreadElements marker. An Int count builds a ThreadState that is then folded through
 * updateAccumulator. restoreThreadContext returns at once when given the marker.
 */
package app.coroutines

import androidx.media3.common.audio.d
import coroutinecore.ContextFolder
import kotlin.coroutines.CoroutineContext
import messaging.NotificationParams

val NoThreadElements = NotificationParams("NO_THREAD_ELEMENTS", 5)

internal fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
    // Identity check against the marker that updateThreadContext returns for a zero count.
    if (oldState === NoThreadElements) return
    if (oldState !is ThreadState) {
        val element = context.fold(null, findOneAccumulator) as Any
        d.w(element)
        throw NullPointerException()
    }
    val elements = oldState.elements
    val lastIndex = elements.size - 1
    if (lastIndex >= 0) {
        val element = elements[lastIndex]!!
        val value = oldState.values[lastIndex]
        throw NullPointerException()
    }
}

val countAccumulator = ContextFolder(4)

internal fun countThreadElements(context: CoroutineContext): Any {
    return context.fold(0, countAccumulator)!!
}

val findOneAccumulator = ContextFolder(5)

val updateAccumulator = ContextFolder(6)

internal fun updateThreadContext(context: CoroutineContext, oldState: Any?): Any? {
    // A non-null oldState is used as it stands and takes the place of a fresh count.
    val countOrState = oldState ?: countThreadElements(context)
    return when (countOrState) {
        0 -> NoThreadElements
        is Int -> context.fold(ThreadState(countOrState, context), updateAccumulator)
        else -> {
            d.w(countOrState)
            throw NullPointerException()
        }
    }
}
