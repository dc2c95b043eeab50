// Stand-in for Fast Android Networking (com.androidnetworking.AndroidNetworking): starts requests and cancels them.
package com.androidnetworking

import com.androidnetworking.common.ANRequest

object AndroidNetworking {
    fun post(url: String) = ANRequest.PostRequestBuilder(url)

    fun get(url: String) = ANRequest.GetRequestBuilder(url)

    // Requests still running when this is called never reach their listeners.
    fun cancelAll() {
        ANRequest.generation.incrementAndGet()
    }
}
