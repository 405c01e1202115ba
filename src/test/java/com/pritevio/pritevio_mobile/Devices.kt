package com.pritevio.pritevio_mobile

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.lang.reflect.Proxy

/** The host's part of plugging and pulling a USB reader, through Robolectric's UsbManager. */
object Devices {
    fun usbDevice(vendor: Int = 8263, product: Int = 769, name: String = "UHF Reader"): UsbDevice =
        ReflectionHelpers.callConstructor(
            UsbDevice::class.java,
            ClassParameter.from(String::class.java, "/dev/bus/usb/001/002"),
            ClassParameter.from(Int::class.javaPrimitiveType, vendor),
            ClassParameter.from(Int::class.javaPrimitiveType, product),
            ClassParameter.from(Int::class.javaPrimitiveType, 0),
            ClassParameter.from(Int::class.javaPrimitiveType, 0),
            ClassParameter.from(Int::class.javaPrimitiveType, 0),
            ClassParameter.from(String::class.java, "Chainway"),
            ClassParameter.from(String::class.java, name),
            ClassParameter.from(String::class.java, "1.0"),
            ClassParameter.from(Array<UsbConfiguration>::class.java, arrayOf<UsbConfiguration>()),
            ClassParameter.from(SERIAL_READER, serialReader()),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false),
        )

    private val SERIAL_READER = Class.forName("android.hardware.usb.IUsbSerialReader")

    private fun serialReader() = Proxy.newProxyInstance(SERIAL_READER.classLoader, arrayOf(SERIAL_READER)) { _, method, _ ->
        if (method.name == "getSerial") "R3-0001" else null
    }

    private fun usbManager() =
        RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)!!

    /** Attaches the reader with USB permission granted, and sends the attach broadcast if asked. */
    fun plugUsbReader(broadcast: Boolean, context: Context? = null, device: UsbDevice = usbDevice()): UsbDevice {
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, System.getProperty("pos.usb.permission", "true") == "true")
        if (broadcast) context!!.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        return device
    }

    fun pullUsbReader(context: Context) {
        val manager = usbManager()
        manager.deviceList.values.toList().forEach {
            shadowOf(manager).removeUsbDevice(it)
            context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, it))
        }
    }

    fun usbNewIntent(dart: Dart) {
        val device = plugUsbReader(false)
        dart.controller.newIntent(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }
}
