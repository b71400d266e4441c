/*
 * Finds, opens and talks to a USB device through Android's UsbManager. connect takes the first
 * permitted device with the expected product id in set iteration order. It claims that device's
 * first interface, records its identity strings and a speed level parsed from its serial, and
 * locates its bulk endpoints. send and receive are bulk transfers with a 5000 ms timeout that log
 * an error code on -1. They use the connection set by connect, so they must only be called after
 * it succeeds. The identity getters return empty strings until then.
 */
package transceiver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.error.ErrorCode;
import app.error.ErrorLogger;

public class UsbDeviceConnector {
    private final String logTag = getClass().getSimpleName();
    private UsbDeviceConnection connection;
    private UsbInterface usbIf;
    private UsbDevice usbDevice;

    private String productId;
    private String vendorId;
    private String deviceName;
    private String manufacturer;
    private String productName;
    private String serial;

    private UsbEndpoint inEndpoint = null;
    private UsbEndpoint outEndpoint = null;
    private boolean connected = false;

    private PendingIntent permissionIntent = null;

    private int speedLevel = 0;

    /**
     * Collects every attached device whose product id is 60048; a HashSet gives no fixed order
     * among several matches.
     */
    private Set findDevices(UsbManager manager) {
        Map deviceList = manager.getDeviceList();
        Iterator iterator = deviceList.values().iterator();
        HashSet devices = new HashSet();
        while (iterator.hasNext()) {
            UsbDevice dev = (UsbDevice) iterator.next();
            // Only devices with the supported product id
            if (dev.getProductId() == 60048) {
                devices.add(dev);
            }
        }
        return devices;
    }

    /**
     * Level comes from the sixth character of the serial read as a decimal digit: 3 gives 3, 0 or
     * 5 give 2, 4, 6 or 7 give 1. Other digits, a non-digit or a serial under six characters give
     * 0. Only level 3 makes MftBus send mode frames.
     */
    private void parseSpeedLevel(String serial) {
        if (serial != null && serial.length() >= 6) {
            int levelDigit = Character.digit(serial.charAt(5), 10);
            switch (levelDigit) {
                case 0x07:
                case 0x06:
                case 0x04:
                    speedLevel = 1;
                    break;
                case 0x00:
                case 0x05:
                    speedLevel = 2;
                    break;
                case 0x03:
                    speedLevel = 3;
                    break;
                default:
                    speedLevel = 0;
                    connected = false;
                    break;
            }
        } else {
            speedLevel = 0;
            connected = false;
        }
    }

    /**
     * Does nothing when either endpoint is already set, so endpoints found earlier are kept. If an
     * interface lists several endpoints in one direction, the last one wins. A missing direction
     * is only logged, and its field stays null.
     */
    private void findEndpoints(UsbInterface usbInterface) {
        if (null == usbInterface || null != inEndpoint || null != outEndpoint) {
            return;
        }

        int count = usbInterface.getEndpointCount();
        for (int i = 0; i < count; i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            int direction = endpoint.getDirection();
            if (direction == UsbConstants.USB_DIR_OUT) {
                outEndpoint = endpoint;
            } else if (direction == UsbConstants.USB_DIR_IN) {
                inEndpoint = endpoint;
            }
        }

        if (null == inEndpoint)
            ErrorLogger.error(logTag, ErrorCode.USB_NO_ENDPOINT_IN);

        if (null == outEndpoint)
            ErrorLogger.error(logTag, ErrorCode.USB_NO_ENDPOINT_OUT);
    }

    public int getSpeedLevel() {
        return speedLevel;
    }

    /**
     * While not connected these getters return empty strings. Once connected, they return whatever
     * the device reported, and Android may report null names.
     */
    public String getManufacturer() {
        return !connected ? "" : this.manufacturer;
    }

    public String getProductName() {
        return !connected ? "" : this.productName;
    }

    public String getSerial() {
        return !connected ? "" : this.serial;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean connect(Context context) {
        // Device is already connected
        if (connected)
            return true;

        // The PendingIntent is created once and reused for every later permission request.
        if (null == permissionIntent) {
            permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), PendingIntent.FLAG_IMMUTABLE);
        }
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice dev : (Set<UsbDevice>) findDevices(manager)) {
            // requestPermission returns before the user answers, so a device without permission is
            // usually skipped now and can be used by a later connect call once permission is
            // granted.
            if (!manager.hasPermission(dev)) {
                manager.requestPermission(dev, permissionIntent);
                if (!manager.hasPermission(dev)) {
                    continue;
                }
            }

            usbDevice = dev;
            // Only interface 0 is used. Claiming it with force detaches a kernel driver if one
            // holds it.
            usbIf = usbDevice.getInterface(0);
            connection = manager.openDevice(usbDevice);
            connection.claimInterface(usbIf, true);

            productId = Integer.toString(dev.getProductId());
            vendorId = Integer.toString(dev.getVendorId());
            deviceName = usbDevice.getDeviceName();
            manufacturer = usbDevice.getManufacturerName();
            productName = usbDevice.getProductName();
            serial = connection.getSerial();

            // The speed level is parsed before endpoints are found, and MftBus.setMode reads it on
            // every read and write.
            parseSpeedLevel(serial);

            findEndpoints(usbIf);

            // Device found and connected
            connected = true;
            return true;
        }

        // No device found
        ErrorLogger.error(logTag, ErrorCode.USB_CONNECTION_FAILED);
        return false;
    }


    /**
     * Blocks for up to 5000 ms and returns the number of bytes received, or -1 after logging
     * OTG_RECEIVE_FAIL.
     */
    public int receive(byte[] buffer) {
        int bulkInputResult = connection.bulkTransfer(inEndpoint, buffer, buffer.length, 5000);
        if (bulkInputResult == -1) {
            ErrorLogger.error(logTag, ErrorCode.OTG_RECEIVE_FAIL, "bulkInputResult: " + bulkInputResult);
        }
        return bulkInputResult;
    }


    /**
     * Returns the number of bytes sent, or -1 after logging OTG_SEND_FAIL. MftBus.sendPage treats
     * any result other than 64 as a failed page.
     */
    public int send(byte[] sendBytes) {
        int bulkOutResult = connection.bulkTransfer(outEndpoint, sendBytes, sendBytes.length, 5000);
        if (bulkOutResult == -1) {
            ErrorLogger.error(logTag, ErrorCode.OTG_SEND_FAIL, "bulkOutputResult: " + bulkOutResult);
        }
        return bulkOutResult;
    }
}
