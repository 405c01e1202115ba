package app.firebase.bindings

import com.google.firebase.Timestamp
import kotlin.jvm.internal.PropertyReference1Impl

class TimestampNanosecondsProperty(c: Class<*>, s: String, s1: String, i: Int)
    : PropertyReference1Impl(c, s, s1, i) {
    override fun get(receiver: Any?): Any? = (receiver as Timestamp).nanoseconds

    companion object {
        @JvmField
        val NANOSECONDS = TimestampNanosecondsProperty(Timestamp::class.java, "nanoseconds", "getNanoseconds()I", 0)
    }
}
