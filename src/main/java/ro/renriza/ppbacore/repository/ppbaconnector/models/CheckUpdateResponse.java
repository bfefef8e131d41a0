/*
 * Holds the server's answer to an update check, read from the update_needed JSON field into a
 * final flag that callers only read.
 */
package ro.renriza.ppbacore.repository.ppbaconnector.models;

import com.google.gson.annotations.SerializedName;

public class CheckUpdateResponse {

    @SerializedName("update_needed")
    private final boolean updateNeeded;

    public CheckUpdateResponse(boolean updateNeeded) {
        this.updateNeeded = updateNeeded;
    }

    public boolean isUpdateNeeded() {
        return updateNeeded;
    }
}
