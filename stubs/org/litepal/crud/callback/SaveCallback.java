// Stands in for LitePal's SaveCallback (the LitePal ORM library): the callback of an async call, run on the main thread.
package org.litepal.crud.callback;

public interface SaveCallback {
    void onFinish(boolean success);
}
