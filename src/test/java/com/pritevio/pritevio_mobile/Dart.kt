package com.pritevio.pritevio_mobile

import android.content.pm.ApplicationInfo
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

data class Reply(val kind: String, val value: Any?, val code: String? = null, val message: String? = null)

/**
 * The Dart side of the app, for the tests and the start command: it starts MainActivity, calls
 * the handlers that MainActivity registered in the engine's messenger, listens on the events
 * channel, and keeps what Android sends back.
 */
class Dart private constructor(val controller: ActivityController<MainActivity>) : BinaryMessenger.DartSide {
    val events = CopyOnWriteArrayList<Any?>()
    val invoked = CopyOnWriteArrayList<Triple<String, String, Any?>>()
    /** Where the start command prints what arrives; the tests leave it unset. */
    var print: ((String) -> Unit)? = null

    val activity: MainActivity get() = controller.get()
    val messenger: BinaryMessenger get() = activity.flutterEngine.dartExecutor.binaryMessenger

    override fun onInvoke(channel: String, method: String, arguments: Any?) {
        invoked.add(Triple(channel, method, arguments))
        print?.invoke("invoke $channel $method $arguments")
    }

    override fun onEvent(channel: String, kind: String, payload: Any?) {
        if (kind == "event") events.add(payload)
        print?.invoke("$kind $channel $payload")
    }

    fun call(channel: String, method: String, args: Any? = null, waitMs: Long = 3000): Reply {
        val name = channelName(channel)
        val handler = messenger.methodHandler(name) ?: return Reply("error", null, "NO_CHANNEL", name)
        var reply: Reply? = null
        var returned = false
        fun answer(r: Reply) {
            reply = r
            // a reply that comes after the wait is printed as it arrives
            if (returned) print?.invoke("<- $method (late) ${show(r)}")
        }
        handler.onMethodCall(MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) = answer(Reply("success", result))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                answer(Reply("error", errorDetails, errorCode, errorMessage))
            override fun notImplemented() = answer(Reply("notImplemented", null))
        })
        waitFor(waitMs) { reply != null }
        returned = true
        return reply ?: Reply("none", null)
    }

    fun rfid(method: String, args: Any? = null) = call("rfid/methods", method, args)

    /** The events of one type received on rfid/events, and the EPCs of the tagRead ones. */
    fun events(type: String) = events.map { it as Map<*, *> }.filter { it["type"] == type }

    fun tagIds() = events("tagRead").map { (it["data"] as Map<*, *>)["tagId"] }

    /** Listens, then initializes and connects the reader, as Flutter does first. */
    fun connected(): Dart {
        listen()
        check(rfid("initializeReader").value == true)
        check(rfid("connectReader").kind == "success")
        return this
    }

    fun listen() {
        val name = channelName("rfid/events")
        messenger.streamHandler(name).onListen(null, EventChannel.sinkFor(messenger, name))
    }

    fun cancel() = messenger.streamHandler(channelName("rfid/events")).onCancel(null)

    /** Lets simulated time pass on the main looper, running what falls due. */
    fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        waitFor(50) { false }
    }

    /** Runs the main looper, and waits real time for background threads, until cond holds. */
    fun waitFor(ms: Long = 3000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(5)
        }
    }

    fun destroy() {
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        fun show(r: Reply) = listOfNotNull(r.kind, r.code, r.message, (r.value as? ByteArray)?.let { "bytes[${it.size}]" } ?: r.value)
            .joinToString(" ")

        fun channelName(channel: String) =
            if (channel.startsWith("rfid/")) "com.pritevio.pritevio_mobile.$channel"
            else "com.pritevio.pritevio_mobile/$channel"

        /**
         * Starts MainActivity as a debug build does; set the device's state (Build, USB, the
         * stubs) before.
         */
        fun start(debuggable: Boolean = true): Dart {
            // Robolectric does not read the manifest without a resource APK: the debug flag that
            // the debug build's manifest sets is set here.
            val info = RuntimeEnvironment.getApplication().applicationInfo
            info.flags = if (debuggable) info.flags or ApplicationInfo.FLAG_DEBUGGABLE
            else info.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
            val controller = Robolectric.buildActivity(MainActivity::class.java)
            val dart = Dart(controller)
            BinaryMessenger.dart = dart
            controller.setup()
            shadowOf(Looper.getMainLooper()).idle()
            return dart
        }
    }
}
