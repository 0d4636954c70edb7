package com.belvolix.hxreaderid;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;

/**
 * Holds the reader's serial port, opened once and shared by the screens that read cards.
 */
public class Application extends android.app.Application {

	/** The UART the ID-card reader module is wired to, and its baud rate. */
	private static final String SERIAL_DEVICE = "/dev/ttyS1";
	private static final int SERIAL_BAUDRATE = 115200;

	private SerialPort mSerialPort = null;

	/**
	 * Opens the reader's serial port on first use; null when it cannot be opened.
	 */
	public SerialPort openSerialPort() {
		if (mSerialPort == null) {
			try {
				mSerialPort = new SerialPort(new File(SERIAL_DEVICE), SERIAL_BAUDRATE, 0);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return mSerialPort;
	}

	public void closeSerialPort() {
		if (mSerialPort != null) {
			mSerialPort.close();
			mSerialPort = null;
		}
	}
}
