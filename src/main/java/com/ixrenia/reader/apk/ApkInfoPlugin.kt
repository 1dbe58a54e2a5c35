/*
 * Exposes device details, app version data and app-launch actions to Flutter over the
 * MethodChannel named ApkInfoPlugin. onAttachedToEngine creates the channel and makes this object
 * its handler. The ActivityAware callbacks keep the current activity, and the package-manager
 * queries and every startActivity call go through it. Instead of completing the call's result,
 * most branches send their answer back by invoking a separate Dart method on the same channel,
 * such as deviceBrand or skipResult. While no activity is attached, activity is null: the branches
 * using activity!! throw, and intent launches through activity?. are skipped.
 */
package com.ixrenia.reader.apk

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.annotation.RequiresApi
import androidx.core.net.toUri
import com.ixrenia.reader.utils.GsonUtils
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

class ApkInfoPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Created in onAttachedToEngine; every reply goes out through it with invokeMethod, and the ?.
     * calls send nothing while it is null.
     */
    private var channel: MethodChannel? = null

    /**
     * Set while attached to an activity and null after onDetachedFromActivity; supplies the
     * package manager and content resolver, and starts every intent.
     */
    private var activity: Activity? = null


    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        // The Dart side must open a channel with this same name to reach the handler.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "ApkInfoPlugin")
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
    }

    /**
     * Launches the installed app through its launcher intent. If there is no such intent, or if
     * getting or starting it throws, it falls back to that package's market page.
     */
    private fun openAppOrMarket(appPackName: String) {
        try {
            // 获取 PackageManager 对象。
            //此步供判断手机中是否安装 相应包名的app用
            val pm = activity?.packageManager

            // 通过包名获取启动相应app的Intent。
            val mainIntent = pm?.getLaunchIntentForPackage(appPackName)

            // mainIntent is also null when activity is null, which routes to openMarket, where the
            // launch is then skipped as well.
            if (mainIntent != null) {
                // 打开手机中已安装的app应用。
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity?.startActivity(mainIntent)
            } else {
                //手机未安装该appPackName对应包名的app应用。
                openMarket(appPackName)
            }
        } catch (e: Exception) {
            //启动失败时跳至应用市场。
            openMarket(appPackName)
        }
    }

    private fun openMarket(appPackName: String) {
        //让其跳至应用市场界面。
        val uri = "market://details?id=$appPackName".toUri()
        val intentMarket = Intent(Intent.ACTION_VIEW, uri)
        intentMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity?.startActivity(intentMarket)
    }

    /**
     * Reads the running app's own versionCode from its PackageInfo, queried with flags 0; null is
     * returned only when the manager or the info is null. The two lookups below follow the same
     * steps.
     */
    private fun getVersionCode(context: Activity): Int? {
        val packageManager: PackageManager? = context.packageManager
        if (packageManager != null) {
            val packageInfo: PackageInfo? =
                packageManager.getPackageInfo(context.packageName, 0)
            if (packageInfo != null) {
                return packageInfo.versionCode
            }
        }
        return null
    }

    /**
     * 获取App版本名
     */
    private fun getAppVersionName(context: Activity): String? {
        val packageManager: PackageManager? = context.packageManager
        if (packageManager != null) {
            val packageInfo: PackageInfo? =
                packageManager.getPackageInfo(context.packageName, 0)
            if (packageInfo != null) {
                return packageInfo.versionName
            }
        }
        return null
    }

    /**
     * Returns the packageName from the app's own PackageInfo, which is the same name passed to
     * getPackageInfo.
     */
    private fun getAppPackName(context: Activity): String? {
        val packageManager: PackageManager? = context.packageManager
        if (packageManager != null) {
            val packageInfo: PackageInfo? =
                packageManager.getPackageInfo(context.packageName, 0)
            if (packageInfo != null) {
                return packageInfo.packageName
            }
        }
        return null
    }

    /**
     * The HardwareIds suppression covers the ANDROID_ID read in the getDeviceId branch.
     */
    @SuppressLint("HardwareIds")
    @RequiresApi(Build.VERSION_CODES.N)
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {

        // There is no else branch, so an unlisted method name sends nothing back.
        when (call.method) {
            "getDeviceBrand" -> {
                channel?.invokeMethod("deviceBrand", Build.BRAND)
            }

            "getDeviceOSVersion" -> {
                channel?.invokeMethod("deviceOSVersion", Build.VERSION.RELEASE)
            }

            "getDeviceId" -> {
                // Any exception in the lookup is answered with an empty string, so the Dart side
                // still receives a uuid call.
                try {
                    // 获取 ANDROID_ID
                    val uuid = Settings.Secure.getString(
                        activity?.contentResolver,
                        Settings.Secure.ANDROID_ID
                    )

                    channel?.invokeMethod("uuid", uuid)
                } catch (e: Exception) {
                    channel?.invokeMethod("uuid", "") // 兜底
                }
            }

            "getVersionName" -> {
                channel?.apply {
                    // activity!! throws when no activity is attached, and that exception leaves
                    // onMethodCall without any reply.
                    this.invokeMethod("versionNameResult", getAppVersionName(activity!!))
                }
            }

            "getAppPackName" -> {
                val packName = getAppPackName(activity!!)
                channel?.invokeMethod("appPackName", packName)
            }

            "goToMarket" -> {
                // The package argument is required; !! throws when it is missing or null.
                val packageName =
                    call.argument<String>("package")!!
                openMarket(packageName)
            }

            "goToXiaomiMarket" -> {
                val xiaomiDeepLink: String? = call.argument("xiaomiDeepLink")
                val serviceUrl: String = call.argument<String>("serviceUrl")!!
                // A non-empty deep link takes priority. Otherwise serviceUrl must be present,
                // because !! throws on null even when the deep link is used.
                if (!xiaomiDeepLink.isNullOrEmpty()) {
                    val uri = xiaomiDeepLink.toUri()
                    val xiaoMiIntent = Intent(Intent.ACTION_VIEW, uri)

                    xiaoMiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity?.startActivity(xiaoMiIntent)
                } else {
                    val uri: Uri = serviceUrl.toUri()
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    activity?.startActivity(intent)
                }
            }

            "getVersionCode" -> {
                channel?.apply {
                    this.invokeMethod("versionCodeResult", getVersionCode(activity!!))
                }
            }

            "openAppOrMarket" -> {
                val appPackName =
                    call.argument<String>("package")!!
                openAppOrMarket(appPackName)
            }

            "skipApp" -> {
                var started = true
                // skipParams is a JSON string that Gson parses into SkipInfo; its action becomes
                // the intent action and its params become extras.
                val skipParams: String = call.argument<String>("skipParams")!!
                val info: SkipInfo = GsonUtils.gson.fromJson(skipParams, SkipInfo::class.java)
                val intent = Intent()

                intent.action = info.action
                // Only String, Int, Boolean and Double values become extras. A Double is truncated
                // to Int, so 2.0 and 2.7 both give 2, and values of any other type are dropped.
                info.params.forEach { (key, value) ->
                    when (value) {
                        is String -> {
                            intent.putExtra(key, value)
                        }

                        is Int -> {
                            intent.putExtra(key, value)
                        }

                        is Boolean -> {
                            intent.putExtra(key, value)
                        }

                        is Double -> {
                            intent.putExtra(key, value.toInt())
                        }
                    }
                }

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                // Only ActivityNotFoundException sets started to false; any other exception from
                // startActivity escapes before skipResult is sent.
                try {
                    activity?.startActivity(intent)
                } catch (_: ActivityNotFoundException) {
                    started = false
                }

                channel?.invokeMethod("skipResult", started)
            }
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // A config-change reattach replaces the activity, and detach clears it.
        this.activity = binding.activity
    }

    /**
     * Leaves activity set during the configuration change, so calls arriving before the reattach
     * still use the old instance.
     */
    override fun onDetachedFromActivityForConfigChanges() {

    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }
}
