/*
 * Request lifecycle hooks that presenter view callbacks extend, with untyped presenter and request
 * arguments.
 */
package com.syvonor.hearing.http

interface BaseCallback {
    fun onRequestBegin(presenter: Any?, request: Any?)
    fun onRequestFinish(presenter: Any?, request: Any?)
    fun onFail(presenter: Any?, msg: String?, request: Any?)
}
