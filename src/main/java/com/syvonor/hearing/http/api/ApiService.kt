package com.syvonor.hearing.http.api

import com.bean.DeviceInfoBean
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 网络请求接口
 *
 */
interface ApiService {
    /**
     * 按厂商获取设备信息
     */
    @POST("/device/device/byManufacturer")
    fun getDeviceInfo(@Body request: DeviceInfoBean.DataDTO): Observable<DeviceInfoBean>
}
