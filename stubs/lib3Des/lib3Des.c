/*
 * lib3Des.c - a stand-in for the native library lib3Des behind
 * dorbetec.utility.algorithm.DESede, which no registry serves.
 * It implements the class's native methods (DES, triple DES, SM3)
 * by handing the work to OpenSSL's libcrypto.
 */
#include <jni.h>
#include <openssl/evp.h>
#include <openssl/provider.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	/* single DES lives in the legacy provider in OpenSSL 3 */
	OSSL_PROVIDER_load(NULL, "legacy");
	OSSL_PROVIDER_load(NULL, "default");
	return JNI_VERSION_1_6;
}

/* ECB over the whole input, padding off; the result goes into output */
static void ecb(JNIEnv *env, const EVP_CIPHER *cipher, jbyteArray input,
		jbyteArray key, jbyteArray output, int enc)
{
	jsize len = (*env)->GetArrayLength(env, input);
	jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
	jbyte *k = (*env)->GetByteArrayElements(env, key, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	int n = 0, m = 0;

	EVP_CipherInit_ex(ctx, cipher, NULL, (unsigned char *)k, NULL, enc);
	EVP_CIPHER_CTX_set_padding(ctx, 0);
	EVP_CipherUpdate(ctx, (unsigned char *)out, &n, (unsigned char *)in, len);
	EVP_CipherFinal_ex(ctx, (unsigned char *)out + n, &m);
	EVP_CIPHER_CTX_free(ctx);

	(*env)->ReleaseByteArrayElements(env, output, out, 0);
	(*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
}

/* a 16-byte key is K1 K2 K1, a 24-byte key K1 K2 K3 */
static const EVP_CIPHER *des3(JNIEnv *env, jbyteArray key)
{
	if ((*env)->GetArrayLength(env, key) == 16)
		return EVP_des_ede_ecb();
	return EVP_des_ede3_ecb();
}

JNIEXPORT void JNICALL Java_dorbetec_utility_algorithm_DESede_Des3Encrypt(
		JNIEnv *env, jobject self, jbyteArray input, jbyteArray key,
		jbyteArray output)
{
	ecb(env, des3(env, key), input, key, output, 1);
}

JNIEXPORT void JNICALL Java_dorbetec_utility_algorithm_DESede_Des3Decrypt(
		JNIEnv *env, jobject self, jbyteArray input, jbyteArray key,
		jbyteArray output)
{
	ecb(env, des3(env, key), input, key, output, 0);
}

JNIEXPORT void JNICALL Java_dorbetec_utility_algorithm_DESede_DesEncrypt(
		JNIEnv *env, jobject self, jbyteArray input, jbyteArray key,
		jbyteArray output)
{
	ecb(env, EVP_des_ecb(), input, key, output, 1);
}

JNIEXPORT void JNICALL Java_dorbetec_utility_algorithm_DESede_DesDecrypt(
		JNIEnv *env, jobject self, jbyteArray input, jbyteArray key,
		jbyteArray output)
{
	ecb(env, EVP_des_ecb(), input, key, output, 0);
}

JNIEXPORT void JNICALL Java_dorbetec_utility_algorithm_DESede_SM3Alg(
		JNIEnv *env, jobject self, jbyteArray SrcData, jint SrcLen,
		jbyteArray result)
{
	jbyte *src = (*env)->GetByteArrayElements(env, SrcData, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, result, NULL);
	EVP_MD *md = EVP_MD_fetch(NULL, "SM3", NULL);

	EVP_Digest(src, SrcLen, (unsigned char *)out, NULL, md, NULL);
	EVP_MD_free(md);

	(*env)->ReleaseByteArrayElements(env, result, out, 0);
	(*env)->ReleaseByteArrayElements(env, SrcData, src, JNI_ABORT);
}
