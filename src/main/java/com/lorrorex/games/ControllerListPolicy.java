/*
 * Pure boolean rules that decide whether an Android input device counts as a gamepad and whether a
 * USB device is worth considering.
 */
package com.lorrorex.games;

final class ControllerListPolicy
{
	static boolean androidGamepad(boolean keyboard, boolean rawMouse, boolean gamepad, boolean joystick,
	                              boolean dpad, boolean hat)
	{
		return !keyboard && !rawMouse && ((gamepad && joystick) || (dpad && hat));
	}

	static boolean usbCandidate(boolean known, boolean excluded, boolean interfaces, boolean match)
	{
		return known || (!excluded && (interfaces || match));
	}
}
