package ro.renriza.ppbacore.repository.sealkeystorage.models;

/**
 * The public and secret key of one encryption key pair, as base64 strings.
 */
public class SealKeyPair {

    private final String publicKey;
    private final String secretKey;

    public SealKeyPair(String publicKey, String secretKey) {
        this.publicKey = publicKey;
        this.secretKey = secretKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
