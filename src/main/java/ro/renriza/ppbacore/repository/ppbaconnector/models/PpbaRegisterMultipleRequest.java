/*
 * Registration request body shaped like the login one, but carrying several hefvs, which are sent
 * as a JSON array.
 */
package ro.renriza.ppbacore.repository.ppbaconnector.models;

import com.google.gson.annotations.SerializedName;

public class PpbaRegisterMultipleRequest {

    @SerializedName("rsid")
    private final String rsid;
    @SerializedName("uid")
    private final String uid;
    @SerializedName("hefvs")
    private final String[] hefvs;
    @SerializedName("decryption_key")
    private final String decryptionKey;

    public PpbaRegisterMultipleRequest(String rsid, String uid, String[] hefvs, String decryptionKey) {
        this.rsid = rsid;
        this.uid = uid;
        // Keeps the caller's array reference, so any later edit to its elements shows up in the
        // serialised body.
        this.hefvs = hefvs;
        this.decryptionKey = decryptionKey;
    }
}
