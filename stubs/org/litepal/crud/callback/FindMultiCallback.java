// Stands in for LitePal's FindMultiCallback (the LitePal ORM library): the callback of an async call, run on the main thread.
package org.litepal.crud.callback;

import java.util.List;

public interface FindMultiCallback<T> {
    void onFinish(List<T> list);
}
