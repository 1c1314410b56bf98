// Stands in for LitePal's FindCallback (the LitePal ORM library): the callback of an async call, run on the main thread.
package org.litepal.crud.callback;

public interface FindCallback<T> {
    void onFinish(T result);
}
