/*
 * Holds the outcome of an activation check: whether it passed and, if not, a user-facing message.
 */
package ru.norrezo.wmsmobile.activation;

public class ActivationInfo {

    public final boolean IsActivated;

    public final String ErrorMessage;

    public ActivationInfo(boolean isActivated, String errorMessage) {
        IsActivated = isActivated;
        ErrorMessage = errorMessage;
    }
}
