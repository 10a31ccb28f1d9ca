package ru.norrezo.wmsmobile.activation;

/**
 * Signals failure to save or remove the stored activation key. It extends Throwable directly, so
 * catch blocks for Exception do not catch it.
 */
public class StorageException extends Throwable {

    private static final long serialVersionUID = 1L;

    public StorageException(String detailMessage) {
        super(detailMessage);
    }

    public StorageException(Throwable throwable) {
        super(throwable);
    }

    public StorageException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
