/*
 * Stand-in for the promise that React Native's bridge hands a @ReactMethod (its PromiseImpl builds
 * JNI-backed maps): it keeps what the method resolved or rejected, the way the JS caller sees it.
 */
package reactnative

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class JsPromise : Promise {
    private val done = CountDownLatch(1)
    @Volatile var value: Any? = null
        private set
    /** The reject code, or null while the promise is resolved or pending. */
    @Volatile var errorCode: String? = null
        private set
    @Volatile var errorMessage: String? = null
        private set

    /** Waits for the module to settle the promise; false on timeout. */
    fun await(seconds: Long = 30): Boolean = done.await(seconds, TimeUnit.SECONDS)

    override fun toString(): String = if (errorCode != null) "rejected $errorCode: $errorMessage" else "resolved $value"

    override fun resolve(value: Any?) {
        this.value = value
        done.countDown()
    }

    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
        errorCode = code ?: "EUNSPECIFIED"
        errorMessage = message ?: throwable?.message
        done.countDown()
    }

    override fun reject(code: String, message: String?) = reject(code, message, null, null)
    override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
    override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
    override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
    @Deprecated("Prefer passing a code")
    override fun reject(message: String) = reject(null, message, null, null)
}
