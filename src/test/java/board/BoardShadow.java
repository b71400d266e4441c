/*
 * Installs a ProgrammerBoard as a USB device in Robolectric's UsbManager and answers the
 * connection calls for it. plugIn keeps the board in a static field that every connection shares,
 * then registers a device built around it. The shadowed claimInterface, getSerial and bulkTransfer
 * then all serve from that one board. plugIn must run before a connection is used, since the
 * shadowed methods read the field, and a later plugIn replaces the board for every connection.
 */
package board;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plugs a ProgrammerBoard into Robolectric's UsbManager: a device with interface 0 holding a bulk
 * IN and a bulk OUT endpoint, whose connection (this shadow, registered with
 * {@code @Config(shadows = BoardShadow.class)}) passes every bulk transfer to the board.
 */
@Implements(UsbDeviceConnection.class)
public class BoardShadow {
	private static ProgrammerBoard board;

	public static void plugIn(Context context, ProgrammerBoard plugged) {
		board = plugged;
		UsbInterface usbIf = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_HID, 0, 0);
		// The IN endpoint comes first at address 0x81, since bit 7 of a USB endpoint address marks
		// the device-to-host direction; bulkTransfer tells the two endpoints apart only by that
		// direction.
		usbIf.setEndpoints(new Parcelable[]{
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration config = new UsbConfiguration(1, null, 0, 50);
		config.setInterfaces(new Parcelable[]{usbIf});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", ProgrammerBoard.VENDOR_ID,
				ProgrammerBoard.PRODUCT_ID, 0, 0, 0, "Stand-in", "Programmer board", "1.0",
				new UsbConfiguration[]{config}, plugged.getSerial(), false, false, false, false, false).build(new IUsbSerialReader.Default());
		// Passing true grants permission for the device, so the code under test can open it
		// without a permission request.
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
	}

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		// Always reports the interface as claimed, so a claim never fails here.
		return true;
	}

	@Implementation
	protected String getSerial() {
		return board.getSerial();
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		// Reads from the IN endpoint and writes to the OUT endpoint both go to board.transfer,
		// with the flag true only for IN; whatever transfer returns is what the caller gets as the
		// transferred length.
		return board.transfer(endpoint.getDirection() == UsbConstants.USB_DIR_IN, buffer, length);
	}
}
