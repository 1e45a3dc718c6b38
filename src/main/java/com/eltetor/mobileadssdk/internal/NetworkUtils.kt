/*
 * Reports the device's current network as a short text label and caches a WebView user agent
 * string. getNetworkType reads NetworkCapabilities on API 23 and above and the older NetworkInfo
 * API below it, returning "Unknown" when nothing matches. initWebViewUserAgent fills
 * webViewUserAgent once, falling back to the http.agent system property, which is read when the
 * object is first used.
 */
package com.eltetor.mobileadssdk.internal

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.webkit.WebSettings
import com.eltetor.mobileadssdk.common.BMALog

object NetworkUtils {
    /**
     * An absent property gives the empty default; an exception is logged and also gives an empty
     * string, so this value is never null.
     */
    private val DEFAULT_USER_AGENT: String = try {
        System.getProperty("http.agent", "")
    } catch (e: Exception) {
        BMALog.w(
            "BMAS",
            ErrorMessage.UNABLE_TO_GET_SYSTEM_USER_AGENT.message
        )
        ""
    }

    @Volatile
    var webViewUserAgent: String = ""
        private set

    @SuppressLint("NewApi")
    fun getNetworkType(context: Context): String {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return if (Build.VERSION.SDK_INT >= 23) {
            val network = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return "Unknown"

            // The first matching transport wins, so a network that has both WiFi and cellular
            // transports is reported as "WiFi".
            return when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Wired"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_USB) -> "USB"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "Bluetooth"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) -> "WiFi_Aware"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN) -> "LoWPAN"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
                else -> "Unknown"
            }
        } else {
            // On older releases a missing or disconnected active network gives "Unknown".
            val activeNetwork = connectivityManager.activeNetworkInfo ?: return "Unknown"
            return if (!activeNetwork.isConnected) "Unknown"
            else when (activeNetwork.type) {
                ConnectivityManager.TYPE_ETHERNET -> "Wired"
                ConnectivityManager.TYPE_VPN -> "VPN"
                ConnectivityManager.TYPE_WIFI -> "WiFi"
                ConnectivityManager.TYPE_BLUETOOTH -> "Bluetooth"
                ConnectivityManager.TYPE_MOBILE -> "Cellular"
                else -> "Unknown"
            }
        }
    }

    @SuppressLint("NewApi")
    fun initWebViewUserAgent(context: Context) {
        // Returns early once a non-empty agent is cached, so WebSettings is not queried again; an
        // empty fallback leaves the next call free to try again.
        if (webViewUserAgent.isNotEmpty()) {
            return
        }

        val userAgent: String = try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            BMALog.w(
                "BMAS",
                ErrorMessage.UNABLE_TO_GET_WEB_VIEW_USER_AGENT.message
            )
            DEFAULT_USER_AGENT
        }

        webViewUserAgent = userAgent
    }
}
