/*
 * Stand-in for the serial-port library and for the ID-card reader module behind the port (a
 * device that cannot be had here). Each command frame written to the output stream queues the
 * reader's answer on the input stream. The card on the reader is a UTF-8 properties file named by
 * the system property hxreader.card (name, sex, nation, birth, address, id, issuer, start, end,
 * and photo, a file whose first 1024 bytes are the photo's WLT data); no property or no file means
 * no card.
 */
package android_serialport_api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class SerialPort {

	private static final byte[] PREAMBLE = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69};

	private final ByteArrayOutputStream mCommand = new ByteArrayOutputStream();
	private byte[] mAnswer = new byte[0];
	private int mAnswerOffset = 0;
	private Properties mCard = null;

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
	}

	public InputStream getInputStream() {
		return mInputStream;
	}

	public OutputStream getOutputStream() {
		return mOutputStream;
	}

	public void close() {
		mAnswer = new byte[0];
		mAnswerOffset = 0;
	}

	private final InputStream mInputStream = new InputStream() {
		@Override
		public int available() {
			return mAnswer.length - mAnswerOffset;
		}

		@Override
		public int read() {
			return available() > 0 ? mAnswer[mAnswerOffset++] & 0xFF : -1;
		}

		@Override
		public int read(byte[] b, int off, int len) {
			int size = Math.min(len, available());
			if (size <= 0) {
				return len == 0 ? 0 : -1;
			}
			System.arraycopy(mAnswer, mAnswerOffset, b, off, size);
			mAnswerOffset += size;
			return size;
		}
	};

	private final OutputStream mOutputStream = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			mCommand.write(b);
			byte[] frame = mCommand.toByteArray();
			// A frame is complete once its two length bytes are covered.
			if (frame.length >= 7 && frame.length >= 7 + ((frame[5] & 0xFF) << 8 | frame[6] & 0xFF)) {
				mCommand.reset();
				if (startsWithPreamble(frame)) {
					answer(frame[7], frame[8]);
				}
			}
		}
	};

	private static boolean startsWithPreamble(byte[] frame) {
		for (int i = 0; i < PREAMBLE.length; i++) {
			if (frame[i] != PREAMBLE[i]) {
				return false;
			}
		}
		return true;
	}

	private void answer(byte command, byte parameter) throws IOException {
		if (command == 0x20 && parameter == 0x01) {
			mCard = loadCard();
			queue(mCard != null ? 0x9F : 0x80, new byte[0]);
		} else if (mCard == null) {
			queue(0x81, new byte[0]);
		} else if (command == 0x20 && parameter == 0x02) {
			queue(0x90, new byte[0]);
		} else if (command == 0x30 && parameter == 0x10) {
			queue(0x90, readData(mCard));
		}
	}

	private static Properties loadCard() throws IOException {
		String name = System.getProperty("hxreader.card");
		if (name == null || !new File(name).isFile()) {
			return null;
		}
		Properties card = new Properties();
		InputStreamReader reader = new InputStreamReader(new FileInputStream(name), StandardCharsets.UTF_8);
		try {
			card.load(reader);
		} finally {
			reader.close();
		}
		return card;
	}

	/** Text length 256, photo length 1024, no fingerprint; then the text and the photo. */
	private static byte[] readData(Properties card) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(new byte[] {0x01, 0x00, 0x04, 0x00, 0x00, 0x00});
		String[] keys = {"name", "sex", "nation", "birth", "address", "id", "issuer", "start", "end"};
		int[] widths = {30, 2, 4, 16, 70, 36, 30, 16, 16};
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			text.append(pad(card.getProperty(keys[i], ""), widths[i] / 2));
		}
		data.write(pad(text.toString(), 128).getBytes(StandardCharsets.UTF_16LE));
		byte[] wlt = new byte[1024];
		String photo = card.getProperty("photo");
		if (photo != null) {
			FileInputStream in = new FileInputStream(new File(photo));
			try {
				in.read(wlt);
			} finally {
				in.close();
			}
		}
		data.write(wlt);
		return data.toByteArray();
	}

	private static String pad(String value, int width) {
		StringBuilder padded = new StringBuilder(value.length() > width ? value.substring(0, width) : value);
		while (padded.length() < width) {
			padded.append(' ');
		}
		return padded.toString();
	}

	/** AA AA AA 96 69, length, SW1 SW2 SW3, data, XOR of the bytes from the length on. */
	private void queue(int sw3, byte[] data) {
		int length = 3 + data.length + 1;
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(PREAMBLE, 0, PREAMBLE.length);
		frame.write(length >> 8);
		frame.write(length & 0xFF);
		frame.write(0x00);
		frame.write(0x00);
		frame.write(sw3);
		frame.write(data, 0, data.length);
		byte[] bytes = frame.toByteArray();
		int checksum = 0;
		for (int i = PREAMBLE.length; i < bytes.length; i++) {
			checksum ^= bytes[i];
		}
		frame.write(checksum);
		// Whatever was not read is dropped, as a new command starts a new exchange.
		mAnswer = frame.toByteArray();
		mAnswerOffset = 0;
	}
}
