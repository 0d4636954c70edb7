/*
 * Bridges to a native library for triple DES, single DES and SM3; each method fills a
 * caller-supplied output array.
 */
package dorbetec.utility.algorithm;

public class DESede {

    static {
        // Runs once at class load; if the library cannot be found, loadLibrary throws
        // UnsatisfiedLinkError.
        System.loadLibrary("3Des");
    }

    public native void Des3Encrypt(byte[] input, byte[] key, byte[] output);

    public native void Des3Decrypt(byte[] input, byte[] key, byte[] output);

    public native void DesEncrypt(byte[] input, byte[] key, byte[] output);

    public native void DesDecrypt(byte[] input, byte[] key, byte[] output);

    public native void SM3Alg(byte[] SrcData, int SrcLen, byte[] result);
}
