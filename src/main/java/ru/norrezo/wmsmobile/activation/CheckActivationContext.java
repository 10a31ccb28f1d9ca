package ru.norrezo.wmsmobile.activation;

import ru.norrezo.wmsmobile.common.BaseContext;

/**
 * Carries the ActivationInfo from an asynchronous activation check; failures are recorded through
 * the inherited exception setter instead.
 */
public class CheckActivationContext extends BaseContext {

    private ActivationInfo _activationInfo;

    public ActivationInfo getActivationInfo() {
        return _activationInfo;
    }

    public void setActivationInfo(ActivationInfo activationInfo) {
        this._activationInfo = activationInfo;
    }
}
