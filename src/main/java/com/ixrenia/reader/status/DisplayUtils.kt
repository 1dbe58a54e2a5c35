/*
 * Adjusts the status bar of an Activity's window and converts between dp, sp and pixels, all
 * through functions on the companion object. The style functions change window flags, the status
 * bar color and the decor view's system UI visibility, then set two vendor-specific dark-icon
 * flags by reflection and ignore any failure there. Each style function assigns systemUiVisibility
 * outright instead of adding bits, so the last one called decides the icon tone, and showStatusBar
 * always ends on dark icons. Most functions take a nullable Activity and do nothing through safe
 * calls when it is null.
 */
package com.ixrenia.reader.status

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.WindowManager

import androidx.core.content.ContextCompat

import java.lang.reflect.Method

class DisplayUtils {

    companion object {

        fun getDisplayMetrics(context: Context): DisplayMetrics {
            return context.resources.displayMetrics
        }

        fun dpToPx(context: Context, dp: Int): Int {
            // The result is truncated, not rounded: 10 dp at a density of 2.75 gives 27.5 and
            // returns 27.
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                getDisplayMetrics(context)
            ).toInt()
        }

        fun pxToDp(context: Context, px: Int): Int {
            val displayMetrics = getDisplayMetrics(context)
            // This also truncates: 100 px at density 2.75 is about 36.36 and returns 36, so a dp
            // to px to dp round trip can lose a unit.
            return (px / displayMetrics.density).toInt()
        }

        fun spToPx(context: Context, sp: Int): Int {
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                sp.toFloat(),
                getDisplayMetrics(context)
            ).toInt()
        }

        fun pxToSp(context: Context, px: Int): Int {
            val displayMetrics = getDisplayMetrics(context)
            // Divides by scaledDensity, which includes the user's font scale, so the same px gives
            // a smaller sp when the system font is enlarged.
            return (px / displayMetrics.scaledDensity).toInt()
        }

        @SuppressLint("InternalInsetResource")
        fun getStatusBarHeight(context: Context): Int {
            // Looks up the platform's own dimension by name at runtime, because it is not part of
            // the public resource set.
            val resourceId =
                context.resources.getIdentifier("status_bar_height", "dimen", "android")
            return context.resources.getDimensionPixelSize(resourceId)
        }

        /**
         * 获取顶部高度：Android P 及以上优先使用刘海安全区高度，否则为状态栏高度
         */
        fun getTopHeight(context: Activity): Int {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val insets = context.window.decorView.rootWindowInsets
                // 无刘海的设备 displayCutout 为 null
                val safeInsetTop = insets.displayCutout?.safeInsetTop ?: 0;
                // A zero top inset, from no cutout or a cutout that is not at the top, falls back
                // to the status bar height, so such a display gets the same value as below Android
                // P.
                if (safeInsetTop == 0) {
                    return getStatusBarHeight(context)
                }
                safeInsetTop
            } else {
                // With an Activity argument both calls resolve to the Activity overload of
                // getStatusBarHeight, the more specific match, and the two overloads compute the
                // same value.
                getStatusBarHeight(context)
            }
        }

        /**
         * 通过 MIUI 的 setExtraFlags 设置状态栏文字及图标颜色
         *
         * @param dark     是否把状态栏文字及图标颜色设置为深色
         */
        private fun setMIUIStatusBarDarkIcon(activity: Activity?, dark: Boolean) {
            val clazz = activity?.window?.javaClass
            try {
                // The class exists only on some builds; elsewhere Class.forName throws and the
                // catch leaves the window unchanged.
                val miWindowManagerLP =
                    Class.forName("android.view.MiuiWindowManager\$LayoutParams")
                val darkModeFlag =
                    miWindowManagerLP.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(
                        miWindowManagerLP
                    )
                val setExtraFlagsMethod: Method? =
                    clazz?.getMethod("setExtraFlags", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                if (setExtraFlagsMethod != null) {
                    // The flag is always the second argument and the first is the flag or 0, so
                    // dark passes (flag, flag) and not dark passes (0, flag).
                    setExtraFlagsMethod.invoke(activity?.window, if (dark) darkModeFlag else 0, darkModeFlag)
                }
            } catch (e: Exception) {

            }
        }

        //设置状态栏图标为深色和魅族特定的文字风格
        private fun setMeizuStatusBarDarkIcon(activity: Activity?, dark: Boolean) {
            try {
                val lp = activity?.window?.attributes
                val darkFlag = WindowManager.LayoutParams::class.java
                    .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
                val meizuFlags =
                    WindowManager.LayoutParams::class.java.getDeclaredField("meizuFlags")
                darkFlag.isAccessible = true
                meizuFlags.isAccessible = true
                // The bit comes from a static field, hence the null receiver, while the current
                // flags are read from this window's attributes instance.
                val bit = darkFlag.getInt(null)
                var value = meizuFlags.getInt(lp)
                // Sets or clears only that bit and keeps the others: with bit 4 and value 5, dark
                // gives 5 and not dark gives 1.
                value = if (dark) {
                    value or bit
                } else {
                    value and bit.inv()
                }
                meizuFlags.setInt(lp, value)
                // Assigning the attributes back is what makes the window apply the changed field.
                activity?.window?.attributes = lp
            } catch (e: Exception) {

            }
        }

        private fun transparentStatusBar(activity: Activity?) {
            // The status bar color only takes effect when the window draws system bar backgrounds
            // and the translucent-status flag is off.
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            activity?.window?.statusBarColor = Color.TRANSPARENT
        }

        /**
         * 设置为Full 全透明状态栏, 并且为黑色文字和图片
         */
        private fun setStatusBarFullTranslucentWithBlackFont(activity: Activity?) {
            transparentStatusBar(activity);
            setMIUIStatusBarDarkIcon(activity, true);
            setMeizuStatusBarDarkIcon(activity, true);
            val decorView = activity?.window?.decorView
            // Assigning replaces all visibility flags: content is laid out under the status bar
            // and the light-status-bar flag turns the icons dark.
            decorView?.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        }

        fun getStatusBarHeight(context: Activity): Int {
            val resourceId: Int = context.resources
                .getIdentifier("status_bar_height", "dimen", "android")
            return context.resources.getDimensionPixelSize(resourceId)
        }

        fun setStatusBarBlackFontBgColor(activity: Activity, color: Int) {
            setMIUIStatusBarDarkIcon(activity, true)
            setMeizuStatusBarDarkIcon(activity, true)
            // color is a color resource id resolved through ContextCompat, not an ARGB value.
            activity.window.statusBarColor = ContextCompat.getColor(activity, color)
            // This replaces any layout-fullscreen flag, so content no longer extends under the
            // status bar.
            activity.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        fun setStatusBarColor(activity: Activity?, color: Int) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            if (activity != null && activity.window != null) {
                activity.window.statusBarColor = ContextCompat.getColor(activity, color)
            }
            setMIUIStatusBarDarkIcon(activity, false);
            setMeizuStatusBarDarkIcon(activity, false);
            // Dropping the light-status-bar flag here matches the vendor calls with false and
            // leaves light icons on the colored bar.
            activity?.window?.decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }

        @SuppressLint("ObsoleteSdkInt")
        fun setStatusBarFullTranslucent(activity: Activity?) {
            activity?.window?.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            )
            // The light-status-bar flag is left out, so icons go back to light while content is
            // laid out under a transparent bar.
            activity?.window?.decorView?.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            activity?.window?.statusBarColor = Color.TRANSPARENT
        }

        fun setStatusStyle(activity: Activity?, style: String) {
            // Only the exact string "light" selects light icons; any other value gets dark icons.
            if (style == "light") {
                setStatusBarFullTranslucent(activity)
            } else {
                setStatusBarFullTranslucentWithBlackFont(activity);
            }
        }

        fun hideStatusBar(activity: Activity?) {
            // FLAG_FULLSCREEN hides the status bar; on Android P and later the cutout mode below
            // lets the window extend into the cutout at the short edges.
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            val attrs = activity?.window?.attributes
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                attrs?.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            // Reassigning the attributes applies the cutout mode; when the activity is null this
            // assignment is skipped.
            activity?.window?.attributes = attrs;
        }

        fun showStatusBar(activity: Activity?) {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // Showing always ends with a transparent bar and dark icons, whatever style was set
            // before hiding.
            setStatusBarFullTranslucentWithBlackFont(activity);
        }

    }
}
