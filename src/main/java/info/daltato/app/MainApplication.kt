package info.daltato.app

import android.app.Application
import android.content.pm.ApplicationInfo
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), DaltaToAlarmPackage())

        override fun getJSMainModuleName(): String = "index"

        // A debuggable build loads its bundle from the development server.
        override fun getUseDeveloperSupport(): Boolean =
            (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

        // The old architecture: MainActivity keeps fabricEnabled false to match.
        override val isNewArchEnabled: Boolean = false
      }

  override fun onCreate() {
    super.onCreate()
    // React Native's native libraries load through SoLoader. A JVM host such as Robolectric has no
    // native library folder, and nothing for SoLoader to load.
    if (applicationInfo.nativeLibraryDir != null) SoLoader.init(this, OpenSourceMergedSoMapping)
  }
}
