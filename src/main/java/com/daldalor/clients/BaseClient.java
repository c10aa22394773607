/*
 * Base for the API clients. It holds one optional ClientListener and reports each outcome through
 * callSuccessListener or callFailListener, which do nothing when no listener was given.
 */
package com.daldalor.clients;

public abstract class BaseClient {

    protected final String LOG_TAG;
    protected ClientListener clientListener = null;

    public BaseClient(ClientListener clientListener) {
        // Taken from the runtime subclass, so a CommentsClient instance gets "CommentsClient".
        LOG_TAG = getClass().getSimpleName();
        this.clientListener = clientListener;
    }

    public interface ClientListener<T> {
        void didExecuteWithResult(T result);
        void didFail();
    }

    /**
     * The listener field is a raw type, so result reaches didExecuteWithResult unchecked, and
     * callers must expect the type the subclass passes.
     */
    protected void callSuccessListener(Object result) {
        if (clientListener != null) {
            clientListener.didExecuteWithResult(result);
        }
    }

    protected void callFailListener() {
        if (clientListener != null) {
            clientListener.didFail();
        }
    }

}
