/*
 * Checks DESede on fixed vectors: DES encrypt and decrypt, a triple-DES round trip, triple DES
 * with equal key halves matching single DES, and an SM3 digest over part of its input.
 */
package dorbetec.utility.algorithm;

import static org.junit.Assert.assertArrayEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class DESedeTest {
	private final DESede des = new DESede();

	/**
	 * The leading 1 keeps leading zero digits. For example, "0123456789ABCDEF" becomes 01 01 23 …
	 * EF, and the last 8 bytes are 01 23 45 67 89 AB CD EF.
	 */
	private static byte[] hex(String text, int length) {
		byte[] bytes = new BigInteger("1" + text, 16).toByteArray();
		return Arrays.copyOfRange(bytes, bytes.length - length, bytes.length);
	}

	@Test
	public void desEncryptsAndDecrypts() {
		byte[] plain = hex("0123456789ABCDEF", 8);
		byte[] cipher = new byte[8];
		byte[] back = new byte[8];
		des.DesEncrypt(plain, hex("133457799BBCDFF1", 8), cipher);
		assertArrayEquals(hex("85E813540F0AB405", 8), cipher);
		des.DesDecrypt(cipher, hex("133457799BBCDFF1", 8), back);
		assertArrayEquals(plain, back);
	}

	@Test
	public void tripleDesUsesK1K2K1() {
		byte[] plain = hex("0123456789ABCDEF0011223344556677", 16);
		byte[] cipher = new byte[16];
		byte[] back = new byte[16];
		des.Des3Encrypt(plain, hex("0123456789ABCDEFFEDCBA9876543210", 16), cipher);
		des.Des3Decrypt(cipher, hex("0123456789ABCDEFFEDCBA9876543210", 16), back);
		assertArrayEquals(plain, back);

		// With K1 equal to K2, encrypt-decrypt-encrypt reduces to one DES encryption, which the
		// next line computes.
		des.Des3Encrypt(plain, hex("133457799BBCDFF1133457799BBCDFF1", 16), cipher);
		des.DesEncrypt(plain, hex("133457799BBCDFF1", 8), back);
		assertArrayEquals(back, cipher);
	}

	@Test
	public void sm3Digests() {
		byte[] digest = new byte[32];
		// The length 3 limits hashing to "abc", whose SM3 digest is the expected value.
		des.SM3Alg("abcdef".getBytes(StandardCharsets.US_ASCII), 3, digest);
		assertArrayEquals(hex("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", 32), digest);
	}
}
