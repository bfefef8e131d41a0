/*
 * Bridges to a native library that is loaded once, when the class initializes. It produces a key
 * pair as two strings and encrypts a double array under a Base64 public key.
 */
package ro.renriza.ppbacore;

import ro.renriza.ppbacore.repository.sealkeystorage.models.SealKeyPair;

public class PpbaNative {

    static {
        System.loadLibrary("ppba-native");
    }

    public SealKeyPair generateKeyPair() {
        String[] keyPair = generateKeyPairJNI();
        // The native side must return exactly two strings, which go to SealKeyPair in array order.
        if (keyPair.length != 2) {
            throw new IllegalStateException("Invalid key pair data");
        }
        return new SealKeyPair(keyPair[0], keyPair[1]);
    }

    private native String[] generateKeyPairJNI();

    public native String encryptDoubleArrayJNI(String publicKeyBase64, double[] array);
}
