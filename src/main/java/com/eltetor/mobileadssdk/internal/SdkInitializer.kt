/*
 * Runs SDK start-up in two phases. The synchronous part stores the context, app identity and API
 * key, sets the log level from system properties once, reports INITIALIZING and starts the
 * download service. The IO coroutine then prepares TLS, builds DeviceInfo and AdapterInfo, and
 * posts them. A 200 response with canContinue true sets initialized, clamps three timeouts into
 * LoadTimeouts, stores the feature flag and hands off to SdkSetupTask on the main thread. Any
 * other response or exception goes through resetState. The device and aaid fields are only
 * assigned inside that coroutine.
 */
package com.eltetor.mobileadssdk.internal

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import androidx.media3.exoplayer.offline.DownloadService
import com.eltetor.mobileadssdk.EltetorMobileAds
import com.eltetor.mobileadssdk.common.BMALog
import com.eltetor.mobileadssdk.player.EltetorDownloadService
import com.google.android.gms.security.ProviderInstaller
import javax.net.ssl.SSLContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Orchestrates the full SDK initialization sequence.
 *
 * Flow:
 * 1. Store application context, set up WebView user-agent
 * 2. Dispatch to IO thread: install TLS provider, collect device info, get ad ID
 * 3. POST [AdapterInfo] to the mediation init endpoint via [HttpClient]
 * 4. On success ([canContinue] = true): configure SDK, run [SdkSetupTask] on main thread
 * 5. Notify [EltetorMobileAds.OnCompletionListener] with result
 */
object SdkInitializer {
    /**
     * True only after a 200 response whose config has canContinue set; resetState clears it on
     * every failure path.
     */
    var initialized: Boolean = false
        private set

    /**
     * Assigned synchronously at the start of initialize; reading any lateinit field before it is
     * assigned throws UninitializedPropertyAccessException.
     */
    lateinit var applicationContext: Context
        private set
    lateinit var device: DeviceInfo
        private set
    lateinit var aaid: String
        private set
    lateinit var appName: String
        private set
    lateinit var appBundle: String
        private set
    lateinit var adapterVersion: String
        private set
    lateinit var adapterName: String
        private set
    /**
     * Computed by exact string comparison with the all-zero ID, so an ID in any other format gives
     * false.
     */
    var adIdZero: Boolean = false
        private set

    /** Whether log level was already read from system properties (one-shot). */
    private var logSettingsChecked = false

    /**
     * When false, OMSDK is not initialized.
     * Set from the init response via [SdkConfig.omsdkEnabled].
     */
    var featureEnabled: Boolean = true
        private set

    /**
     * The failure callback runs on the main thread and returns before initialized is cleared and
     * the three timeouts go back to 15000. These are the same defaults that the success path uses
     * for out-of-range values.
     */
    private suspend fun resetState(
        listener: EltetorMobileAds.OnCompletionListener?,
        message: String,
    ) {
        withContext(Dispatchers.Main) {
            InitFailureNotifier(listener, message).notifyFailure()
        }
        initialized = false
        LoadTimeouts.loadTimeoutMs = 15000
        LoadTimeouts.maxTimeoutMs = 15000
        LoadTimeouts.readTimeoutMs = 15000
    }

    /**
     * Entry point for SDK initialization. Non-blocking; returns immediately.
     *
     * @param context Any context; application context is extracted.
     * @param apiKey Publisher API key.
     * @param adapterVersion Adapter library version string.
     * @param adapterName Adapter library identifier.
     * @param listener Optional callback for init result.
     */
    fun initialize(
        context: Context,
        apiKey: String,
        adapterVersion: String,
        adapterName: String,
        listener: EltetorMobileAds.OnCompletionListener?,
    ) {
        // The application context is kept. The original context is still what the IO coroutine and
        // SdkSetupTask receive.
        applicationContext = context.applicationContext
        appBundle = context.packageName

        NetworkUtils.initWebViewUserAgent(context)
        // The API key is stored before the coroutine starts, so it is in place before the init
        // request is made.
        HttpClient.authToken = apiKey
        this.adapterVersion = adapterVersion
        this.adapterName = adapterName

        // Any failure reading the label is logged, and an empty name is used instead.
        appName =
            try {
                context.packageManager.getApplicationLabel(context.applicationInfo).toString()
            } catch (t: Throwable) {
                BMALog.d("BMAS", "Couldn't read app name", t)
                ""
            }

        BMALog.initializeDDLogger(applicationContext)

        // The flag makes system properties be read only on the first initialize call for the life
        // of this object.
        if (logSettingsChecked.not()) {
            val shouldLogDebug = SystemProperties["bmas.debug"] == "1"
            if (shouldLogDebug) {
                BMALog.d("BMAS", "Sys Prop should log debug: true")
                BMALog.setBMASLogLevel(Log.DEBUG)
            } else {
                BMALog.d("BMAS", "Sys Prop should log debug: false")
            }

            // Verbose is checked after debug, so when both properties are "1", VERBOSE is the last
            // level set.
            val shouldLogVerbose = SystemProperties["bmas.verbose"] == "1"
            if (shouldLogVerbose) {
                BMALog.d("BMAS", "Sys Prop should log verbose: true")
                BMALog.setBMASLogLevel(Log.VERBOSE)
            } else {
                BMALog.d("BMAS", "Sys Prop should log verbose: false")
            }
            logSettingsChecked = true
        }
        BMALog.i("BMAS", "Initializing EltetorMobileAds 2.0.0 ...")
        // This callback fires synchronously on the caller's thread before any network work. The
        // final result arrives later from resetState or SdkSetupTask.
        listener?.onComplete(EltetorMobileAds.InitializationStatus.INITIALIZING, null)
        DownloadService.start(context, EltetorDownloadService::class.java)

        // Everything below runs on an IO thread, so initialize returns before the request
        // completes.
        CoroutineScope(Dispatchers.IO).launch {
            // Install/update Google Play Services security provider
            try {
                // A failure here is only printed and does not stop initialization.
                ProviderInstaller.installIfNeeded(context)
                val sslContext = SSLContext.getInstance("TLSv1.2")
                sslContext.init(null, null, null)
                sslContext.createSSLEngine()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Log ABI architectures
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                var abis = android.os.Build.SUPPORTED_ABIS
                BMALog.d("BMAS", "ABIs: ${abis.joinToString()}")
            }

            // Fetch the advertising ID
            aaid = AdIdHelper.getAdvertisingId()

            adIdZero = aaid == "00000000-0000-0000-0000-000000000000"

            val deviceManufacturer = android.os.Build.MANUFACTURER
            val deviceModel = android.os.Build.MODEL
            val deviceOs = android.os.Build.VERSION.SDK_INT.toString()
            val deviceLanguage = java.util.Locale.getDefault().language

            // A null operator name becomes "Unknown".
            val simCarrier = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperatorName?.let {
                it
            } ?: "Unknown"
            val connectivity =  NetworkUtils.getNetworkType(context)
            val webViewUserAgent = NetworkUtils.webViewUserAgent

            val deviceHeight = ScreenSize.currentHeight
            val deviceWidth = ScreenSize.currentWidth

            val deviceInfo =
                DeviceInfo(
                    manufacturer = deviceManufacturer,
                    model = deviceModel,
                    osVersion = deviceOs,
                    language = deviceLanguage,
                    carrier = simCarrier,
                    connectionType = connectivity,
                    userAgent = webViewUserAgent,
                    advertisingId = aaid,
                    screenHeight = deviceHeight,
                    screenWidth = deviceWidth
                )

            // The device field becomes readable only from this point in the coroutine.
            device = deviceInfo

            // appVersion carries the host app's versionName, or "" if it can't be read.
            val adapterInfo = AdapterInfo(
                adapterName = adapterName,
                adapterVersion = adapterVersion,
                appVersion = getAppVersionName(context),
                appBundle = appBundle,
                device = deviceInfo
            )

            try {
                // Any exception thrown by the request or the mapping lands in the catch below and
                // is reported through resetState.
                val initResponse = HttpClient.requestMapped(
                        url = HttpClient.serverUrl("https://server.eltetor.com/mediation-adapter/init"),
                        body = adapterInfo,
                        transform = SdkConfigMapper
                    )

                val responseCode = initResponse.code
                val responseMessage = initResponse.message
                if (responseCode == 200) {
                    val sdkConfig = initResponse.data
                    // A 200 response still fails when data is null or canContinue is false. With
                    // null data the message reads "CanContinue: null".
                    if (sdkConfig != null && sdkConfig.canContinue) {
                        BMALog.i("BMAS", "EltetorMobileAds successfully initialized")

                        initialized = true

                        // The mapping works like this: below -1 becomes 15000, -1 means no
                        // practical limit (Int.MAX_VALUE), 0 becomes 15000, and any positive value
                        // passes through. For example, -5 becomes 15000, -1 becomes 2147483647,
                        // and 8000 stays 8000.
                        LoadTimeouts.loadTimeoutMs = when {
                            sdkConfig.loadTimeoutMs < -1 -> 15000
                            sdkConfig.loadTimeoutMs == -1 -> Int.MAX_VALUE
                            sdkConfig.loadTimeoutMs == 0 -> 15000
                            else -> sdkConfig.loadTimeoutMs
                        }

                        LoadTimeouts.maxTimeoutMs = when {
                            sdkConfig.maxTimeoutMs < -1 -> 15000
                            sdkConfig.maxTimeoutMs == -1 -> Int.MAX_VALUE
                            sdkConfig.maxTimeoutMs == 0 -> 15000
                            else -> sdkConfig.maxTimeoutMs
                        }

                        LoadTimeouts.readTimeoutMs = when {
                            sdkConfig.readTimeoutMs < -1 -> 15000
                            sdkConfig.readTimeoutMs == -1 -> Int.MAX_VALUE
                            sdkConfig.readTimeoutMs == 0 -> 15000
                            else -> sdkConfig.readTimeoutMs
                        }

                        // SdkSetupTask.run reads this flag, so it must be set before the task is
                        // started below.
                        featureEnabled = sdkConfig.omsdkEnabled
                        BMALog.setDataDogLogLevel(sdkConfig.datadogLevel)

                        // The success callback is not sent here; SdkSetupTask sends it on the main
                        // thread.
                        withContext(Dispatchers.Main) {
                            SdkSetupTask(context, listener).run()
                        }
                    } else {
                        val message = "Initialization failed. Response code: $responseCode; Message: $responseMessage; CanContinue: ${sdkConfig?.canContinue}"
                        resetState(listener, message)
                        BMALog.i("BMAS", message)
                    }
                } else {
                    val message = "Initialization failed. Response code: $responseCode; Message: $responseMessage;"
                    resetState(listener, message)
                    // The HTTP status class decides the log level. For example, 404 gives 4 and
                    // 500 gives 5, both outside 1..3, so they are logged as errors. A 302 gives 3
                    // and is logged as a warning.
                    if (responseCode / 100 !in 1..3) {
                        BMALog.e("BMAS", message)
                    } else {
                        BMALog.w("BMAS", message)
                    }
                }
            } catch (e: Exception) {
                // Exceptions from earlier steps in the coroutine, such as reading the ad ID or
                // device info, also end up here.
                val message = "Initialization failed: ${e.message}"
                resetState(listener, message)
                BMALog.e("BMAS", message)
            }
        }
    }

    /**
     * On API 33 and newer, the PackageInfoFlags overload is used; older APIs use the int-flag
     * overload. A null versionName or any Throwable gives "".
     */
    fun getAppVersionName(context: Context): String =
        try {
            val packageName = context.packageName
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                context.packageManager.getPackageInfo(packageName, 0)
            }.versionName ?: ""
        } catch (e: Throwable) {
            BMALog.e("BMAS", ErrorMessage.COULD_NOT_GET_APP_VERSION.message, e)
            ""
        }
}
