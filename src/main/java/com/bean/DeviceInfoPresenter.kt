/*
 * Sends the device-info request through the presenter's NetExecute and relays each request stage
 * to the bound Callback. Begin, finish and failure go to the BaseCallback methods with the request
 * attached, and the parsed DeviceInfoBean goes to onDeviceSuccess.
 */
package com.bean

import com.syvonor.hearing.http.BaseCallback
import com.syvonor.hearing.http.BasePresenter
import com.syvonor.hearing.http.NetExecute
import com.syvonor.hearing.http.apiDeviceService

class DeviceInfoPresenter : BasePresenter<DeviceInfoPresenter.Callback>() {

    fun getDeviceInfo(request: DeviceInfoBean.DataDTO) {
        netExecute.execute(apiDeviceService().getDeviceInfo(request), object : NetExecute.Callback<DeviceInfoBean>() {
            override fun onStart() {
                // instance is read at each event, so once unBindView has run, later events are
                // dropped without error.
                instance?.onRequestBegin(this, request)
            }

            override fun onFinish() {
                instance?.onRequestFinish(this, request)
            }

            override fun onError(e: String) {
                instance?.onFail(this, e, request)
            }

            override fun onSuccess(data: DeviceInfoBean) {
                instance?.onDeviceSuccess(data)
            }
        })
    }

    interface Callback : BaseCallback {
        fun onDeviceSuccess(data: DeviceInfoBean)
    }
}
