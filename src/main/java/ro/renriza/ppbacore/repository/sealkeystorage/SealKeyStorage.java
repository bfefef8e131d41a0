/*
 * Contract for persisting a single seal key pair: storing it, reading it back, or clearing it.
 */
package ro.renriza.ppbacore.repository.sealkeystorage;

import ro.renriza.ppbacore.repository.sealkeystorage.models.SealKeyPair;

public interface SealKeyStorage {

    void storeSealKeyPair(SealKeyPair sealKeyPair);

    SealKeyPair readSealKeyPair();

    void clear();

}
