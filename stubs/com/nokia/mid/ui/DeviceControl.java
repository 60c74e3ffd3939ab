// Stand-in for the Nokia UI API's DeviceControl, which no registry serves:
// the phone's vibrator is a device, so a call is reported on standard output.
package com.nokia.mid.ui;

public class DeviceControl {
	public static void startVibra(int frequency, long duration) {
		System.out.println("Vibra: frequency " + frequency + ", " + duration + " ms");
	}
}
