package com.syvonor.hearing.http

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Runs a request on the io scheduler and hands its result to the callback on the main thread.
 */
class NetExecute {

    fun <T : Any> execute(observable: Observable<T>, callback: Callback<T>) {
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ExecuteObserver(callback))
    }

    abstract class Callback<T> {
        abstract fun onStart()
        abstract fun onFinish()
        abstract fun onError(e: String)
        abstract fun onSuccess(data: T)
    }
}
