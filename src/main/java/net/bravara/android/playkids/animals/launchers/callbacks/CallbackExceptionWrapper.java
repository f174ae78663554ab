package net.bravara.android.playkids.animals.launchers.callbacks;

/**
 * Carries an exception from the loader's background thread to the callback on the main thread.
 */
public class CallbackExceptionWrapper {

    private volatile Exception mException;

    public void setException(Exception exception) {
        mException = exception;
    }

    public boolean hasExceptionBeenThrown() {
        return mException != null;
    }

    public Exception getException() {
        return mException;
    }

    public void clean() {
        mException = null;
    }
}
