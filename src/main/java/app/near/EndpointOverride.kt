package app.near

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * The one setting for every address the code names: with the system property
 * `meldavel.endpoint` set (e.g. `http://127.0.0.1:8545`), each request goes to that server instead,
 * keeping its path and its original host in the Host header; unset, requests go where addressed.
 */
object EndpointOverride : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val base = System.getProperty("meldavel.endpoint")?.toHttpUrlOrNull() ?: return chain.proceed(request)
        val url = request.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
        return chain.proceed(request.newBuilder().url(url).header("Host", request.url.host).build())
    }
}
