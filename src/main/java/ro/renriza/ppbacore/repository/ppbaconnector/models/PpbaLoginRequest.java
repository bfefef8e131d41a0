/*
 * Login request body holding four strings, each written under the JSON key named in its
 * SerializedName annotation, so renaming a Java field leaves the wire format unchanged. The fields
 * are final and have no getters.
 */
package ro.renriza.ppbacore.repository.ppbaconnector.models;

import com.google.gson.annotations.SerializedName;

public class PpbaLoginRequest {

    @SerializedName("lsid")
    private final String lsid;
    @SerializedName("uid")
    private final String uid;
    @SerializedName("hefv")
    private final String hefv;
    @SerializedName("decryption_key")
    private final String decryptionKey;

    public PpbaLoginRequest(String lsid, String uid, String hefv, String decryptionKey) {
        this.lsid = lsid;
        this.uid = uid;
        this.hefv = hefv;
        this.decryptionKey = decryptionKey;
    }
}
