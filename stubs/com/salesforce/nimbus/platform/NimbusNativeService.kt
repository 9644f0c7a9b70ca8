// Stand-in for the Nimbus platform layer (the maker's SDK, not on a public registry): the native-service
// contract of a plugin and the helpers a plugin calls to check enablement and permissions, log and mark tasks.
// The helpers come in two call shapes, as extensions and with the service as the first argument;
// checkPermissions in one, on the companion.
package com.salesforce.nimbus.platform

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.concurrent.CountDownLatch

interface NimbusNativeService {
    val pluginId: String
    val pluginVersion: String
    val enablementCheck: ((Map<String, Any>, (EnablementCheckResult) -> Unit) -> Unit)?
    val permissionCheck: ((Array<String>, String, () -> Unit) -> Unit)?
    var loggerDelegate: NimbusLogger?

    companion object
}

interface NimbusLogger {
    fun log(pluginId: String, taskName: String, message: String?, level: NimbusLogLevel)
}

enum class NimbusLogLevel(val priority: Int) { DEBUG(Log.DEBUG), INFO(Log.INFO), ERROR(Log.ERROR) }

class EnablementCheckResult(val enabled: Boolean, val error: String? = null)

class PermissionCheckResult(private val granted: Map<String, Boolean>) {
    fun areAllPermissionsGranted() = granted.values.all { it }
}

/** Asks the service's enablementCheck and waits for its answer; a service without one is enabled. */
fun NimbusNativeService.serviceIsEnabled(config: Map<String, Any>): EnablementCheckResult {
    val check = enablementCheck ?: return EnablementCheckResult(true)
    var result: EnablementCheckResult? = null
    val answered = CountDownLatch(1)
    check(config) {
        result = it
        answered.countDown()
    }
    answered.await()
    return result!!
}

@JvmName("serviceIsEnabledOf")
fun serviceIsEnabled(service: NimbusNativeService, config: Map<String, Any>) = service.serviceIsEnabled(config)

fun NimbusNativeService.log(taskName: String, message: String?, level: NimbusLogLevel) {
    loggerDelegate?.log(pluginId, taskName, message, level)
    Log.println(level.priority, pluginId, "$taskName: $message")
}

@JvmName("logOf")
fun log(service: NimbusNativeService, taskName: String, message: String?, level: NimbusLogLevel) =
    service.log(taskName, message, level)

fun NimbusNativeService.nimbusTaskStarted(taskName: String) = log(taskName, "task started", NimbusLogLevel.DEBUG)

@JvmName("nimbusTaskStartedOf")
fun nimbusTaskStarted(service: NimbusNativeService, taskName: String) = service.nimbusTaskStarted(taskName)

fun NimbusNativeService.nimbusTaskEnded(taskName: String, data: Map<String, Any>?, failure: Throwable?) =
    log(taskName, "task ended " + (failure?.let { "with failure: ${it.message}" } ?: data.orEmpty()), NimbusLogLevel.DEBUG)

@JvmName("nimbusTaskEndedOf")
fun nimbusTaskEnded(service: NimbusNativeService, taskName: String, data: Map<String, Any>?, failure: Throwable?) =
    service.nimbusTaskEnded(taskName, data, failure)

/**
 * Blocking: when a permission is missing, asks through permissionCheck (or, without one, requestPermissions),
 * waits for it to finish and reports what the system then says.
 */
fun NimbusNativeService.Companion.checkPermissions(
    context: Context,
    permissions: Array<String>,
    rationale: String?,
    requestPermissions: (Array<out String>, String?, () -> Unit) -> Unit,
    permissionCheck: ((Array<String>, String, () -> Unit) -> Unit)?,
): PermissionCheckResult {
    fun granted() = permissions.associateWith {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
    val missing = granted().filterValues { !it }.keys.toTypedArray()
    if (missing.isNotEmpty()) {
        val answered = CountDownLatch(1)
        if (permissionCheck != null) {
            permissionCheck(missing, rationale.orEmpty(), answered::countDown)
        } else {
            requestPermissions(missing, rationale, answered::countDown)
        }
        answered.await()
    }
    return PermissionCheckResult(granted())
}
