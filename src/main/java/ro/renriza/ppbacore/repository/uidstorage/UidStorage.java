/*
 * Contract for saving, reading, checking and clearing a single user identifier.
 */
package ro.renriza.ppbacore.repository.uidstorage;

public interface UidStorage {

    boolean isUidStored();

    void storeUid(String uid);

    String getUid();

    void clear();

}
