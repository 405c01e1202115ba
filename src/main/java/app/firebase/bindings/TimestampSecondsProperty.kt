package app.firebase.bindings

import com.google.firebase.Timestamp
import kotlin.jvm.internal.PropertyReference1Impl

class TimestampSecondsProperty(c: Class<*>, s: String, s1: String, i: Int)
    : PropertyReference1Impl(c, s, s1, i) {
    override fun get(receiver: Any?): Any? = (receiver as Timestamp).seconds

    companion object {
        @JvmField
        val SECONDS = TimestampSecondsProperty(Timestamp::class.java, "seconds", "getSeconds()J", 0)
    }
}
