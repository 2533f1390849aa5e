package info.daltato.app

import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.mockito.MockedStatic
import org.mockito.Mockito
import org.robolectric.RuntimeEnvironment

/** The DaltaToAlarm module as React Native's bridge creates it from MainApplication's package list. */
fun alarmModule(): DaltaToAlarmModule {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val context = BridgeReactContext(app)
    val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    val packages = getPackages.invoke(app.reactNativeHost) as List<ReactPackage>
    return packages
        .flatMap { if (it is BaseReactPackage) listOfNotNull(it.getModule("DaltaToAlarm", context)) else it.createNativeModules(context) }
        .single { it.name == "DaltaToAlarm" } as DaltaToAlarmModule
}

/** Stands in for the native (JNI) arrays and maps that Arguments builds on a device. */
fun javaOnlyArguments(): MockedStatic<Arguments> =
    Mockito.mockStatic(Arguments::class.java).apply {
        `when`<Any> { Arguments.createArray() }.thenAnswer { JavaOnlyArray() }
        `when`<Any> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
    }
