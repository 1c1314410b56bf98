/*
 * Generic response envelope parsed by Gson. status is read from either a "status" or a "code" JSON
 * key, and data and msg may be null.
 */
package com.syvonor.hearing.http

import com.google.gson.annotations.SerializedName
import com.http.HttpStatus

data class HttpResponse<T>(
    @SerializedName(value = "status", alternate = ["code"]) val status: Int,
    val msg: String?,
    val data: T?
) {
    fun success(): Boolean {
        // Success is true when status equals either of the two HttpStatus codes.
        return status == HttpStatus.HTTP_STATUS_OK.code || status == HttpStatus.HTTP_STATUS_200.code
    }
}
