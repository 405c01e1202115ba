package com.pritevio.pritevio_mobile

import android.content.Intent
import android.os.Build
import android.view.KeyEvent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import sim.SimulatedField
import java.io.File

/**
 * The start command: MainActivity under Robolectric with the stand-ins, driven by lines read from
 * standard input (README, "Start"). The device and the simulated hardware come from -Dpos.* options.
 */
@RunWith(RobolectricTestRunner::class)
class StartSession {
    private lateinit var dart: Dart

    @Test
    fun run() {
        ShadowLog.stream = System.out
        setUpDevice()
        dart = Dart.start()
        dart.print = { println(it) }
        println("started ${dart.activity.rfidHandler.getDeviceType()}; type a line (README), end with EOF")
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine() ?: break
            if (line.isBlank() || line.startsWith("#")) continue
            println("> $line")
            try {
                handle(line.trim())
            } catch (t: Throwable) {
                println("failed: $t")
            }
        }
    }

    private fun setUpDevice() {
        when (System.getProperty("pos.device", "zebra")) {
            "chainway" -> { ShadowBuild.setManufacturer("Chainway"); ShadowBuild.setModel("C72") }
            "usb" -> Devices.plugUsbReader(false)
        }
        System.getProperty("pos.tags", "").split(',').filter { it.isNotBlank() }.forEach {
            val (epc, rssi) = (it.split(':') + "-50")
            SimulatedField.tags.add(SimulatedField.Tag(epc, rssi.toInt()))
        }
        System.getProperty("pos.battery")?.let {
            SimulatedField.battery = it.trimEnd('c').toInt()
            SimulatedField.charging = it.endsWith("c")
        }
    }

    private fun handle(line: String) {
        val parts = line.split(Regex("\\s+"), limit = 3)
        val arg1 = parts.getOrNull(1)
        val rest = parts.getOrNull(2)
        when (parts[0]) {
            "listen" -> dart.listen()
            "cancel" -> dart.cancel()
            "wait" -> dart.idle(arg1!!.toLong())
            "key" -> {
                val action = if (arg1 == "up") KeyEvent.ACTION_UP else KeyEvent.ACTION_DOWN
                println("<- ${dart.activity.dispatchKeyEvent(KeyEvent(action, rest!!.toInt()))}")
            }
            "broadcast" -> {
                val intent = Intent(arg1)
                rest?.let { json -> JSONObject(json).let { o -> o.keys().forEach { intent.putExtra(it, o.getString(it)) } } }
                dart.activity.sendBroadcast(intent)
            }
            "usb" -> when (arg1) {
                "plug" -> Devices.plugUsbReader(true, dart.activity)
                "pull" -> Devices.pullUsbReader(dart.activity)
                "newintent" -> Devices.usbNewIntent(dart)
            }
            "destroy" -> dart.destroy()
            "start" -> dart = Dart.start().also { it.print = dart.print }
            else -> {
                val reply = dart.call(parts[0], arg1 ?: "", rest?.let { parse(it) }, 25000)
                println("<- ${reply.kind} ${reply.code ?: ""} ${reply.message ?: ""} ${show(reply.value)}".replace(Regex(" +"), " "))
            }
        }
        dart.waitFor(300) { false }
    }

    /** A JSON value as the Flutter codec hands it over; "@file:PATH" and "@hex:HEX" give bytes. */
    private fun parse(json: String): Any? = convert(JSONTokenerValue(json))

    private fun JSONTokenerValue(json: String): Any? = org.json.JSONTokener(json).nextValue()

    private fun convert(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { convert(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { convert(v.get(it)) }
        JSONObject.NULL -> null
        is String -> when {
            v.startsWith("@file:") -> File(v.removePrefix("@file:")).readBytes()
            v.startsWith("@hex:") -> v.removePrefix("@hex:").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            else -> v
        }
        else -> v
    }

    private fun show(v: Any?): String = when (v) {
        is ByteArray -> "bytes[${v.size}]"
        else -> v.toString()
    }
}

/** Runs the start session through JUnit, so that Robolectric hosts it. */
object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(StartSession::class.java)
        result.failures.forEach { println(it.trace) }
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }
}
