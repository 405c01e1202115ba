package channel.callbacks

import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.FunctionAdapter
import permissions.FunctionDelegateType

/**
 * Wraps MethodChannel.Result.success as a FunctionDelegateType.
 * Equality and hash code follow the wrapped function reference.
 */
class ResultSuccessFunction(val result: MethodChannel.Result) : FunctionDelegateType, FunctionAdapter {
    /**
     * Bound references to the same method on the same receiver compare equal, so two wrappers of
     * one Result are equal and hash alike.
     */
    override fun getFunctionDelegate(): Function<*> = result::success

    override fun equals(other: Any?): Boolean {
        return other is FunctionDelegateType && other is FunctionAdapter &&
            getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
