/*
 * Uses Robolectric's shadows and reflection to put host hardware in front of the app. A USB reader
 * is built through UsbDevice's non-public constructor, added to the shadow UsbManager and
 * announced with attach, detach or permission broadcasts. Bluetooth devices are bonded on an
 * enabled shadow adapter, and a presentation display is added through the shadow display manager.
 * All state lives in the application's system services and in SimulatedField, so these calls act
 * on the same application that Dart.start runs in. A USB broadcast reaches only receivers
 * registered through the context passed in.
 */
package com.pritevio.pritevio_mobile

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.display.DisplayManagerGlobal
import android.hardware.usb.UsbManager
import android.view.Display
import android.view.DisplayInfo
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import sim.SimulatedField
import java.lang.reflect.Proxy

/**
 * The host's part of the hardware that Android serves: a USB reader plugged and pulled, paired
 * Bluetooth devices, a presentation display; through Robolectric's shadows.
 */
object Devices {
    /**
     * Builds a UsbDevice by reflection in the order of the platform constructor's parameters. They
     * are path, vendor, product, the three zero ints for class, subclass and protocol,
     * manufacturer, product name, version, configurations, a serial reader and five capability
     * flags, all false. A constructor with any other parameter list is not found, and
     * callConstructor throws.
     */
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

    /**
     * Loaded by name because the interface is hidden from the public SDK; the same class serves as
     * the constructor's parameter type and as the interface the proxy implements.
     */
    private val SERIAL_READER = Class.forName("android.hardware.usb.IUsbSerialReader")

    /**
     * A dynamic proxy answers getSerial with a fixed serial and returns null from every other
     * method of the interface.
     */
    private fun serialReader() = Proxy.newProxyInstance(SERIAL_READER.classLoader, arrayOf(SERIAL_READER)) { _, method, _ ->
        if (method.name == "getSerial") "R3-0001" else null
    }

    /**
     * The non-null assertion throws if the application has no UsbManager service.
     */
    private fun usbManager() =
        RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)!!

    /** Attaches the reader with USB permission granted, and sends the attach broadcast if asked. */
    fun plugUsbReader(broadcast: Boolean, context: Context? = null, device: UsbDevice = usbDevice()): UsbDevice {
        // The permission stored with the device comes from the pos.usb.permission property: it is
        // granted unless the property is set to something other than true, so a session can attach
        // a reader the app must first ask for.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, System.getProperty("pos.usb.permission", "true") == "true")
        // With broadcast true, context must be non-null or the !! throws; with false the device is
        // only listed in the manager.
        if (broadcast) context!!.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        return device
    }

    fun pullUsbReader(context: Context) {
        val manager = usbManager()
        // The device list is copied with toList before devices are removed, so the loop does not
        // walk the map it changes; each removed device gets its own detach broadcast, and with no
        // device nothing is sent.
        manager.deviceList.values.toList().forEach {
            shadowOf(manager).removeUsbDevice(it)
            context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, it))
        }
    }

    /** The user's answer to the USB permission dialog for the attached reader. */
    fun answerUsbPermission(context: Context, granted: Boolean) {
        val manager = usbManager()
        // Every listed device gets the same answer; setPackage limits the broadcast to the app's
        // own package, and it reaches the app only through a receiver for this action.
        manager.deviceList.values.forEach { device ->
            shadowOf(manager).addOrUpdateUsbDevice(device, granted)
            context.sendBroadcast(
                Intent("com.pritevio.pritevio_mobile.USB_PERMISSION").setPackage(context.packageName)
                    .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted)
            )
        }
    }

    fun usbNewIntent(dart: Dart) {
        // The reader is listed without a broadcast, so the attach arrives only as the new intent
        // delivered to the running activity through its controller.
        val device = plugUsbReader(false)
        dart.controller.newIntent(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    /** Two tags in the readers' field, read at -45 and -61 dBm. */
    fun twoTagsInField() {
        // Clearing first means that repeated calls still leave exactly two tags.
        SimulatedField.tags.clear()
        SimulatedField.tags.add(SimulatedField.Tag("E2000001", -45))
        SimulatedField.tags.add(SimulatedField.Tag("E2000002", -61))
    }

    fun bluetoothAdapter(): BluetoothAdapter =
        RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter

    /** Pairs the devices (a class of 0x0680 is an imaging device, a printer) with an enabled adapter. */
    fun pair(vararg devices: Triple<String, String, Int>) {
        val adapter = bluetoothAdapter()
        shadowOf(adapter).setEnabled(true)
        // Each triple is address, name and class; setBondedDevices replaces the bonded set, so a
        // later call drops devices paired earlier, and toSet collapses a repeated address.
        shadowOf(adapter).setBondedDevices(devices.map { (address, name, deviceClass) ->
            adapter.getRemoteDevice(address).also {
                shadowOf(it).setName(name)
                // BluetoothClass has no public constructor, so it is built by reflection from the
                // raw int.
                shadowOf(it).setBluetoothClass(
                    ReflectionHelpers.callConstructor(BluetoothClass::class.java, ClassParameter.from(Int::class.javaPrimitiveType, deviceClass))
                )
            }
        }.toSet())
    }

    /** ShadowDisplayManager.addDisplay sets no flags, so a presentation display is added as its info. */
    fun addPresentationDisplay(): Int {
        // createDisplayInfo is not public, so it is called by reflection with a size qualifier, a
        // null second argument, the display name and the external type.
        val info = ReflectionHelpers.callStaticMethod<DisplayInfo>(
            ShadowDisplayManager::class.java, "createDisplayInfo",
            ClassParameter.from(String::class.java, "w480dp-h800dp"), ClassParameter.from(Integer::class.java, null),
            ClassParameter.from(String::class.java, "Customer display"), ClassParameter.from(Int::class.javaPrimitiveType, Display.TYPE_EXTERNAL))
        // Assigning rather than or-ing replaces any flags createDisplayInfo set, leaving only
        // FLAG_PRESENTATION.
        info.flags = Display.FLAG_PRESENTATION
        // The display info goes to the shadow of DisplayManagerGlobal, whose addDisplay returns
        // the new display id that later removal needs.
        return ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "addDisplay", ClassParameter.from(DisplayInfo::class.java, info))
    }
}
