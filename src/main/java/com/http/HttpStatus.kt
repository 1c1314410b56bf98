package com.http

/**
 * Status codes the server sends for a successful request.
 */
enum class HttpStatus(val code: Int) {
    HTTP_STATUS_OK(0),
    HTTP_STATUS_200(200)
}
