// Stands in for LitePal's UpdateOrDeleteCallback (the LitePal ORM library): the callback of an async call, run on the main thread.
package org.litepal.crud.callback;

public interface UpdateOrDeleteCallback {
    void onFinish(int rowsAffected);
}
