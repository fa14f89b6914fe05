package com.quaveno.helios_sdk

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

/**
 * Captures the host application's build metadata alongside the active reader's
 * identity.
 */
object Analytics {

    /**
     * Reads the host application's `PackageInfo` and composes a
     * [ReaderAnalyticsData] payload for the active reader.
     *
     * @param context Any [Context]; `applicationContext` is fine.
     * @param modelNumber Reader model string.
     * @param serialNumber Reader serial string.
     * @throws PackageManager.NameNotFoundException if [Context.getPackageName]
     *         cannot be resolved.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun record(context: Context, modelNumber: String, serialNumber: String): ReaderAnalyticsData {
        // Throws NameNotFoundException if the package cannot be resolved; nothing here catches it.
        val pm = context.packageManager
        val packageName = context.packageName
        val packageInfo: PackageInfo = pm.getPackageInfo(packageName, 0)
        // PackageInfo.applicationInfo can be null, so fall back to the context's own
        // ApplicationInfo for the same package.
        val appInfo: ApplicationInfo = packageInfo.applicationInfo ?: context.applicationInfo
        // longVersionCode exists only from API 28 (P); older devices widen the int versionCode to
        // Long.
        val buildNumber: Long =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode
            else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()

        val appName = pm.getApplicationLabel(appInfo).toString()
        // versionName may be null; "0" keeps the payload non-null.
        val appVersion = packageInfo.versionName ?: "0"
        // trim drops the stray space when either part is blank.
        val deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        val osVersion = Build.VERSION.RELEASE

        val analyticsData = ReaderAnalyticsData(
            serialNumber = serialNumber,
            modelNumber = modelNumber,
            appName = appName,
            appVersion = appVersion,
            bundleId = packageName,
            deviceModel = deviceModel,
            osVersion = osVersion,
        )

        Log.d(
            "Analytics-record",
            "$appName, $appVersion, $buildNumber, $packageName, $deviceModel, $osVersion, $modelNumber, $serialNumber"
        )

        return analyticsData
    }
}
