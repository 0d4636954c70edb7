/*
 * Stand-in for the licensed WLT photo decoder, which cannot be had. It writes a 102x126 24-bit
 * BMP whose grey levels come from the WLT bytes, so the screens show and send a photo.
 */
package com.guoguang.jni;

public class JniCall {

	private static final int WIDTH = 102;
	private static final int HEIGHT = 126;
	private static final int ROW = 308;

	public static int hxgc_Wlt2Bmp(byte[] wlt, byte[] bmp, int unused) {
		int size = 54 + ROW * HEIGHT;
		bmp[0] = 'B';
		bmp[1] = 'M';
		putInt(bmp, 2, size);
		putInt(bmp, 10, 54);
		putInt(bmp, 14, 40);
		putInt(bmp, 18, WIDTH);
		putInt(bmp, 22, HEIGHT);
		bmp[26] = 1;
		bmp[28] = 24;
		putInt(bmp, 34, ROW * HEIGHT);
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				byte grey = wlt[(y * WIDTH + x) % wlt.length];
				int offset = 54 + y * ROW + x * 3;
				bmp[offset] = grey;
				bmp[offset + 1] = grey;
				bmp[offset + 2] = grey;
			}
		}
		return 1;
	}

	private static void putInt(byte[] bytes, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			bytes[offset + i] = (byte) (value >> (8 * i));
		}
	}
}
