/*
 * Concrete client that fixes the base URL and turns on debug logging. It lazily creates one shared
 * instance and leaves both builder hooks empty.
 */
package com.syvonor.hearing.http

import okhttp3.OkHttpClient

import retrofit2.Retrofit

class RetrofitClient : BaseRetrofitClient() {

    companion object {
        /**
         * Created on first call to newInstance, and the same object is returned from then on.
         */
        private var instance: RetrofitClient? = null

        fun newInstance(): RetrofitClient {
            if (instance == null) {
                instance = RetrofitClient()
            }
            return instance!!
        }
    }

    override fun getBaseUrl(): String {
        // 网络请求BaseUrl
        return "https://api.example"
    }

    override fun isDebug(): Boolean {
        // Returning true gives BODY-level HTTP logging on every client.
        return true
    }

    override fun handleOkBuilder(builder: OkHttpClient.Builder) {
    }

    override fun handleRetrofitBuilder(builder: Retrofit.Builder) {

    }
}
