/*
 * Stand-in for React Native's native side under Robolectric: Arguments.createMap() / createArray()
 * make JNI-backed maps that need RN's Android-only library, so this shadow hands out RN's own
 * Java-only map and array instead. Registered with `shadows=` in robolectric.properties.
 */
package reactnative

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()

        @JvmStatic
        @Implementation
        fun createArray(): WritableArray = JavaOnlyArray()
    }
}
