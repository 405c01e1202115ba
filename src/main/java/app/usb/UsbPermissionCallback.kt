package app.usb

/** Told whether the user granted the USB permission. */
typealias UsbPermissionCallback = (Boolean) -> Unit
