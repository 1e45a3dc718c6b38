package com.eltetor.mobileadssdk.common

import android.content.Context
import android.os.Build
import android.util.Log
import com.eltetor.mobileadssdk.EltetorMobileAds
import com.eltetor.mobileadssdk.internal.DatadogLevel
import com.eltetor.mobileadssdk.internal.ErrorMessage
import com.eltetor.mobileadssdk.internal.PreferencesStore
import com.eltetor.mobileadssdk.internal.SdkInitializer
import com.datadog.android.log.Logger
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.UUID
import kotlin.jvm.JvmStatic

/**
 * Eltetor Mobile Ads logging class
 */
internal object BMALog {
    var ddLogger: Logger? = null
    /**
     * First five characters of a random UUID, e.g. "3f2a9", fixed for the process. Every Datadog
     * message is prefixed with it so one run's messages can be told apart.
     */
    val sessionTag: String = UUID.randomUUID().toString().substring(0, 5)

    /**
     * Console log level
     * Uses the android.util.Log constants
     * */
    var logLevel: Int = Log.INFO

    /**
     * Stays OFF, so nothing goes to Datadog, until initializeDDLogger or setDataDogLogLevel
     * changes it.
     */
    var dataDogLogLevel: DatadogLevel = DatadogLevel.OFF
        private set

    /**
     * Post a debug log.
     * It will post to console if the log level is less or matches <LOG_LEVEL>
     * It is also forwarded to Datadog if the DatadogLevel allows it
     * */
    @JvmStatic
    @JvmOverloads
    fun d(tag: String, message: String, e: Throwable?=null) {
        log(android.util.Log.DEBUG, tag, message, e)
        postDataDogLog(android.util.Log.DEBUG, tag, message, e)
    }

    /**
     * Post an error log.
     * It will post to console if the log level is less or matches <LOG_LEVEL>
     * It is also forwarded to Datadog if the DatadogLevel allows it
     * */
    @JvmStatic
    @JvmOverloads
    fun e(tag: String, message: String, e:Throwable?=null) {
        log(android.util.Log.ERROR, tag, message, e)
        postDataDogLog(android.util.Log.ERROR, tag, message, e)
    }

    /**
     * Post an info log.
     * It will post to console if the log level is less or matches <LOG_LEVEL>
     * It is also forwarded to Datadog if the DatadogLevel allows it
     * */
    @JvmStatic
    @JvmOverloads
    fun i(tag: String, message: String, e:Throwable?=null) {
        log(android.util.Log.INFO, tag, message, e)
        postDataDogLog(android.util.Log.INFO, tag, message, e)
    }

    /**
     * Post a verbose log.
     * It will post to console if the log level is less or matches <LOG_LEVEL>
     * It is also forwarded to Datadog if the DatadogLevel allows it
     * */
    @JvmStatic
    @JvmOverloads
    fun v(tag: String, message: String, e:Throwable?=null) {
        log(android.util.Log.VERBOSE, tag, message, e)
        postDataDogLog(android.util.Log.VERBOSE, tag, message, e)
    }

    /**
     * Post a warning log.
     * It will post to console if the log level is less or matches <LOG_LEVEL>
     * It is also forwarded to Datadog if the DatadogLevel allows it
     * */
    @JvmStatic
    @JvmOverloads
    fun w(tag: String, message: String, e:Throwable?=null) {
        log(android.util.Log.WARN, tag, message, e)
        postDataDogLog(android.util.Log.WARN, tag, message, e)
    }

    /**
     * Finds the Build.VERSION_CODES constant equal to SDK_INT by reflection, e.g. 33 gives
     * "TIRAMISU". Returns an empty string if no constant matches.
     */
    private fun getOsVersionName(): String {
        val fields: Array<Field> = Build.VERSION_CODES::class.java.getFields()
        var codeName = "".replace("_", "")
        for (field in fields) {
            // Only the constants count: the test host's copy of the class adds an instance field.
            if (!Modifier.isStatic(field.modifiers)) continue
            val fieldValue: Int = field.getInt(null)
            if (fieldValue == Build.VERSION.SDK_INT) {
                codeName = field.name
                break
            }
        }
        return codeName
    }

    fun initializeDDLogger(context: Context) {
        // Falls back to 0 if the preference is absent. A stored value that matches no DatadogLevel
        // becomes OFF.
        val logLevel = PreferencesStore.getInstance(context).prefs.getInt("DATA_DOG_LEVEL_PREF", 0)
        dataDogLogLevel = DatadogLevel.parse(logLevel)
        // If building fails, the warning below is logged and ddLogger keeps its previous value.
        // When that value is null, Datadog forwarding stays off.
        try {
            val logger = Logger.Builder()
                .setNetworkInfoEnabled(true)
                .setLogcatLogsEnabled(false)
                .setDatadogLogsEnabled(true)
                .setBundleWithTraceEnabled(true)
                .setServiceName("$LOG_TAG ${SdkInitializer.adapterName} ${SdkInitializer.appName}")
                .setLoggerName(EltetorMobileAds.getVersion())
                .build()

            logger.addAttribute("device-model", Build.MANUFACTURER + " " + Build.MODEL)
            logger.addAttribute("BMAS-version", "2.0.0")
            logger.addAttribute("os-version", "Android " + getOsVersionName() + " (API: ${Build.VERSION.SDK_INT})")
            logger.addAttribute("bundle-id", SdkInitializer.appBundle)
            logger.addAttribute("adapter-name", SdkInitializer.adapterName)
            // Assigned only after every attribute is added, so postDataDogLog never uses a partly
            // configured logger.
            ddLogger = logger
        }catch (e: Exception) {
            w(LOG_TAG, ErrorMessage.DATADOG_LOGGER_NOT_INITIALIZED.message, e)
        }
    }

    /**
     * Prints only when level >= logLevel. Android priorities run VERBOSE=2 to ERROR=6, so the
     * default INFO drops d and v. The console threshold does not affect Datadog forwarding.
     */
    fun log(level: Int, tag: String, message:String, e:Throwable?=null) {
        if(logLevel <= level) {
            e?.let {
                Log.println(level, tag, "$message ${Log.getStackTraceString(e)}")
            } ?: kotlin.run {
                Log.println(level, tag, message)
            }
        }
    }

    /**
     * ERROR forwards only errors. INFO forwards errors, warnings and info. FULL forwards
     * everything. OFF sends nothing.
     */
    private fun postDataDogLog(level: Int, tag: String, message:String, e: Throwable?=null) {
        ddLogger?.let {
            when {
                dataDogLogLevel == DatadogLevel.ERROR && level == Log.ERROR -> ddLogger?.log(level, "[$sessionTag] $tag: $message", e)
                dataDogLogLevel == DatadogLevel.INFO && (level == Log.ERROR || level == Log.INFO || level == Log.WARN) -> ddLogger?.log(level, "[$sessionTag] $tag: $message", e)
                dataDogLogLevel == DatadogLevel.FULL -> ddLogger?.log(level, "[$sessionTag] $tag: $message", e)
            }
        }
    }

    /**
     * Set the SDK log level
     * */
    @JvmStatic
    fun setBMASLogLevel(lvl: Int) {
        logLevel = lvl
        // Logged after the assignment, so the new threshold decides whether this line appears.
        log(Log.INFO, LOG_TAG, "Setting log level to $lvl")
    }

    /**
     * Unlike setBMASLogLevel, this also persists the level through PreferencesStore.
     */
    fun setDataDogLogLevel(logLevel: DatadogLevel) {
        dataDogLogLevel = logLevel
        PreferencesStore.getInstance(SdkInitializer.applicationContext).setLogLevel(logLevel)
    }
}
