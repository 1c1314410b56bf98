/*
 * Builds the device API service from the shared Retrofit client, and turns any request failure
 * into a short coded message for display. getExceptionMsg prints the stack trace and then picks a
 * message by exception type. ExecuteObserver hands that message to the request callback's onError.
 */
package com.syvonor.hearing.http

import com.google.gson.JsonIOException
import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException
import com.http.Constant
import com.syvonor.hearing.http.api.ApiService

import java.net.BindException
import java.net.ConnectException
import java.net.HttpRetryException
import java.net.MalformedURLException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URISyntaxException
import java.net.UnknownHostException
import java.net.UnknownServiceException

fun apiDeviceService(): ApiService {
    // getService builds a new Retrofit each call, so each call here returns a fresh ApiService
    // over the shared OkHttpClient.
    return RetrofitClient.newInstance().getService(ApiService::class.java, Constant.BASE_URL)
}

fun getExceptionMsg(e: Throwable?): String {
    val msg: String
    if (e == null) {
        // A null throwable returns C00 early, without printing anything.
        return "C00-未知错误"
    }
    e.printStackTrace()
    // Branches are tested top to bottom, so subclasses must come first. JsonSyntaxException and
    // JsonIOException extend JsonParseException, and Bind, Connect, NoRouteToHost and
    // PortUnreachable exceptions extend SocketException. For example, a ConnectException yields
    // C06 and never reaches C15. SocketTimeoutException is not a SocketException, so its branch
    // order does not matter.
    when (e) {
        is JsonSyntaxException -> {
            msg = "C01-查询数据错误"
        }
        is JsonIOException -> {
            msg = "C02-查询数据错误"
        }
        is JsonParseException -> {
            msg = "C03-查询数据错误"
        }
        // 拓展类型
        is BindException -> {
            msg = "C04-网络访问端口被占用"
        }
        is HttpRetryException -> {
            msg = "C05-网络访问失败"
        }
        is ConnectException -> {
            msg = "C06-无法连接服务器，请检查您的网络"
        }
        is UnknownHostException -> {
            msg = "C07-无法解析的域名，请检查网络配置"
        }
        is MalformedURLException -> {
            msg = "C08-网络访问地址错误，请检查网络配置"
        }
        is NoRouteToHostException -> {
            msg = "C09-网络访问被拦截，请检查路由器配置"
        }
        is PortUnreachableException -> {
            msg = "C10-端口异常错误"
        }
        is ProtocolException -> {
            msg = "C11-网络访问失败"
        }
        is UnknownServiceException -> {
            msg = "C12-网络访问失败"
        }
        is URISyntaxException -> {
            msg = "C13-网络访问失败"
        }
        is SocketTimeoutException -> {
            msg = "C14网络链接超时，请检查您的网络"
        }
        is SocketException -> {
            msg = "C15-网络访问失败"
        }
        is java.lang.IllegalArgumentException -> {
            msg = "C16-配置文件参数错误，请检查网络配置"
        }
        else -> {
            // Any other throwable, including plain IOException, falls to C200.
            msg = "C200-未知错误"
        }
    }
    return msg
}
