/*
 * Gives each presenter its own NetExecute and a nullable view reference, which bindView sets and
 * unBindView clears.
 */
package com.syvonor.hearing.http

abstract class BasePresenter<I> {
    protected var instance: I? = null
    protected val netExecute: NetExecute = NetExecute()
    open fun bindView(instance: I) {
        this.instance = instance
    }

    open fun unBindView() {
        instance = null
    }
}
