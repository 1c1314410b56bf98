// Stands in for LitePal's FindExecutor (the LitePal ORM library).
package org.litepal.crud.async;

import org.litepal.crud.callback.FindCallback;

import java.util.concurrent.Callable;

public class FindExecutor<T> extends AsyncExecutor<T> {
    public FindExecutor(Callable<T> work) {
        super(work);
    }

    public void listen(FindCallback<T> callback) {
        start(callback::onFinish);
    }
}
