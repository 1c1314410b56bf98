/*
 * An OkHttp interceptor that rebuilds each request through its builder and forwards it down the
 * chain without changing it.
 */
package com.syvonor.hearing.http

import android.content.Context

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(private val context: Context): Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        return chain.proceed(builder.build())
    }
}
