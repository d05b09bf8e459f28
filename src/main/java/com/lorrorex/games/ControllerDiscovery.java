/*
 * Which connected devices count as controllers: Android input devices by ControllerListPolicy's
 * gamepad rule, USB devices by its candidate rule, and a readable name for a USB device.
 */
package com.lorrorex.games;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.view.InputDevice;
import android.view.MotionEvent;

final class ControllerDiscovery {
    static boolean gamepad(InputDevice d) {
        if (d == null || d.isVirtual()) return false;
        return ControllerListPolicy.androidGamepad(
                d.supportsSource(InputDevice.SOURCE_KEYBOARD)
                        && d.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC,
                d.supportsSource(InputDevice.SOURCE_MOUSE),
                d.supportsSource(InputDevice.SOURCE_GAMEPAD),
                d.supportsSource(InputDevice.SOURCE_JOYSTICK),
                d.supportsSource(InputDevice.SOURCE_DPAD),
                d.getMotionRange(MotionEvent.AXIS_HAT_X) != null);
    }

    /** A known receiver, or a HID device or one whose name says it is a controller. */
    static boolean usbCandidate(UsbDevice device) {
        boolean hid = false, excluded = device.getDeviceClass() == UsbConstants.USB_CLASS_HUB;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            int type = device.getInterface(i).getInterfaceClass();
            hid |= type == UsbConstants.USB_CLASS_HID;
            excluded |= type == UsbConstants.USB_CLASS_MASS_STORAGE;
        }
        String name = ControllerProfiles.normalized(usbName(device));
        return ControllerListPolicy.usbCandidate(
                TwinUsbSession.target(device) || UsbPadHost.target(device), excluded, hid,
                name.matches(".*(pad|joy|game|controller|controle).*"));
    }

    static String usbName(UsbDevice device) {
        String name = device.getProductName();
        if (name == null || name.trim().isEmpty()) name = device.getManufacturerName();
        if (name == null || name.trim().isEmpty())
            name = String.format(java.util.Locale.ROOT, "USB %04x:%04x", device.getVendorId(), device.getProductId());
        return name.trim();
    }

    private ControllerDiscovery() {}
}
