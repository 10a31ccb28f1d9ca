package ru.norrezo.wmsmobile.activation;

/**
 * Loads and saves the single activation key that ActivationManager uses.
 */
public interface IActivationKeyStorage {

    ActivationKey getKey();

    void setKey(ActivationKey activationInfo) throws StorageException;
}
