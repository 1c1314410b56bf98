/*
 * Configures OkHttp and Retrofit for API services, and leaves the base URL, debug flag and builder
 * hooks to subclasses. The constructor builds one shared OkHttpClient with 20-second timeouts, an
 * AuthInterceptor and a log interceptor. getService calls buildRetrofit, which asks getClient for
 * a client. An AuthInterceptor returns the shared client, and any other interceptor gets a fresh
 * client. Each resulting Retrofit parses JSON with Gson and returns RxJava 3 types.
 */
package com.syvonor.hearing.http

import com.google.gson.Gson
import com.garnerel.audio.App

import java.util.concurrent.TimeUnit

import okhttp3.ConnectionPool
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

abstract class BaseRetrofitClient {

    abstract fun getBaseUrl(): String
    abstract fun isDebug(): Boolean

    var client: OkHttpClient

    /**
     * This runs during superclass construction and calls the abstract isDebug through
     * getLogInterceptor. An override must therefore not depend on subclass fields, which are not
     * yet set at this point.
     */
    init {
        // OkHttpClient build builder 配置超时时长
        val builder = OkHttpClient.Builder()
                .connectTimeout(20L, TimeUnit.SECONDS)
                .readTimeout(20L, TimeUnit.SECONDS)
                .writeTimeout(20L, TimeUnit.SECONDS)
                .connectionPool(ConnectionPool(
                        5,
                        1,
                        TimeUnit.MINUTES
                ))

        // 创建 AuthInterceptor 实例
        val authInterceptor = AuthInterceptor(App.instance())

        // 添加日志拦截器
        client = builder.addInterceptor(authInterceptor)
                .addInterceptor(getLogInterceptor()).build()
    }

    private fun buildRetrofit(
            baseUrl: String = getBaseUrl(),
            authInterceptor: Interceptor = AuthInterceptor(App.instance())
    ): Retrofit {
        val builder = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(getClient(authInterceptor))
                .addCallAdapterFactory(RxJava3CallAdapterFactory.createSynchronous())
                .addConverterFactory(GsonConverterFactory.create(Gson()))
        handleRetrofitBuilder(builder)
        return builder.build()
    }

    private fun getClient(authInterceptor: Interceptor = AuthInterceptor(App.instance())):OkHttpClient {
        // The type check is all that decides reuse. Any AuthInterceptor, including the new
        // default, gets the shared client, and that client never passes through handleOkBuilder.
        if (authInterceptor is AuthInterceptor) {
            return client
        } else {
            // OkHttpClient build builder 配置超时时长
            val builder = OkHttpClient.Builder()
                    .connectTimeout(20L, TimeUnit.SECONDS)
                    .readTimeout(20L, TimeUnit.SECONDS)
                    .addInterceptor(getLogInterceptor())
                    .addInterceptor(authInterceptor)
                    .connectionPool(ConnectionPool(
                            5,
                            1,
                            TimeUnit.MINUTES
                    ))
            handleOkBuilder(builder)
            return builder.build()
        }
    }

    private fun getLogInterceptor(): HttpLoggingInterceptor {
        val interceptor = HttpLoggingInterceptor()
        // BODY logs headers and full bodies, while BASIC logs only the request line, the status
        // and sizes.
        if (isDebug()) {
            interceptor.level = HttpLoggingInterceptor.Level.BODY
        } else {
            interceptor.level = HttpLoggingInterceptor.Level.BASIC
        }
        return interceptor
    }


    abstract fun handleOkBuilder(builder: OkHttpClient.Builder)

    abstract fun handleRetrofitBuilder(builder: Retrofit.Builder)

    fun <T> getService(service: Class<T>, 
                       baseUrl: String = getBaseUrl(), 
                       authInterceptor: Interceptor = AuthInterceptor(App.instance())
    ): T {
        // No Retrofit is cached, so each call builds one and creates the service from it.
        return buildRetrofit(baseUrl, authInterceptor).create(service)
    }
}
