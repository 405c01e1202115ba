/*
 * Exposes Timestamp.seconds as a Kotlin property reference whose get reads the value straight from
 * a Timestamp receiver.
 */
package app.firebase.bindings

import com.google.firebase.Timestamp
import kotlin.jvm.internal.PropertyReference1Impl

class TimestampSecondsProperty(owner: Class<*>, name: String, signature: String, flags: Int)
    : PropertyReference1Impl(owner, name, signature, flags) {
    /**
     * A receiver that is not a Timestamp fails the cast and throws.
     */
    override fun get(receiver: Any?): Any? = (receiver as Timestamp).seconds

    companion object {
        /**
         * The descriptor getSeconds()J names a long-returning getter.
         */
        @JvmField
        val SECONDS = TimestampSecondsProperty(Timestamp::class.java, "seconds", "getSeconds()J", 0)
    }
}
