/*
 * The host's part of the self-update: an APK of the app made with Debian's aapt, to be served by
 * the pricing stand-in, and the React instance that carries the module's events to JS.
 */
package com.torranix.KazKef.example

import android.content.Context
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import java.io.File
import java.lang.reflect.Proxy
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

/** Writes an APK of [packageName] at [versionCode] into the stand-in's file folder. */
fun buildUpdateApk(packageName: String, versionCode: Int, name: String = "kazkef-$versionCode.apk"): File {
    val work = kotlin.io.path.createTempDirectory("apk").toFile()
    val manifest = File(work, "AndroidManifest.xml")
    manifest.writeText(
        """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName" """ +
            """android:versionCode="$versionCode" android:versionName="$versionCode.0"/>""",
    )
    // Some bulk, so a download takes more than one read and can be resumed.
    File(work, "assets").mkdirs()
    File(work, "assets/payload.bin").writeBytes(Random(versionCode).nextBytes(300_000))
    val apk = File(System.getProperty("stub.files"), name)
    val aapt = ProcessBuilder(
        "aapt", "package", "-f", "-M", manifest.path, "-A", File(work, "assets").path,
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path,
    ).redirectErrorStream(true).start()
    val output = aapt.inputStream.bufferedReader().readText()
    check(aapt.waitFor() == 0) { output }
    return apk
}

fun sha256Hex(file: File): String =
    MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

/** A React context with a running JS instance: each event a module emits is kept and printed. */
class JsHostContext(context: Context, private val print: Boolean = false) : BridgeReactContext(context) {
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()

    override fun hasActiveReactInstance(): Boolean = true

    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
            if (method.name == "emit") {
                events += (args[0] as String) to args[1]
                if (print) println("event ${args[0]} ${args[1]}")
            }
            null
        } as T
}
