/*
 * Adapts an RxJava Observer to a NetExecute.Callback. Subscribing calls onStart, each item calls
 * onSuccess and completion calls onFinish. On error, onFinish runs first and then onError receives
 * getExceptionMsg's coded text.
 */
package com.syvonor.hearing.http

import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

internal class ExecuteObserver<T : Any>(private val callback: NetExecute.Callback<T>) : Observer<T> {
    override fun onComplete() {
        callback.onFinish()
    }

    override fun onSubscribe(d: Disposable) {
        callback.onStart()
    }

    override fun onNext(t: T) {
        callback.onSuccess(t)
    }

    override fun onError(e: Throwable) {
        // 结束请求
        callback.onFinish()
        // 请求错误
        callback.onError(getExceptionMsg(e))
    }

}
