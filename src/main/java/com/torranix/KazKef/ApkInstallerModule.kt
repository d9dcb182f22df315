package com.torranix.KazKef

import widget.RequiredVersionStore
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.StatFs
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.LifecycleState
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class ApkInstallerModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    override fun getName(): String = "KazKefApkInstaller"

    /**
     * One thread, so downloads and installs run one after another, never in parallel.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val downloading = AtomicBoolean(false)
    private val installing = AtomicBoolean(false)
    private val cancelled = AtomicBoolean(false)
    private var receiver: BroadcastReceiver? = null
    /**
     * -1 means no session; written on the executor and read in the receiver.
     */
    @Volatile private var currentSessionId: Int = -1
    /**
     * Confirmation that could not be shown yet, waiting for resumePendingInstall.
     */
    @Volatile private var pendingConfirm: Intent? = null

    private fun statusAction() = "${context.packageName}.APK_INSTALL_STATUS"

    private fun dir(): File =
        File(context.cacheDir, "apk_update").apply { mkdirs() }

    private fun canRequestInstalls(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            context.packageManager.canRequestPackageInstalls()

    private fun emit(event: String, body: WritableMap) {
        if (context.hasActiveReactInstance()) {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(event, body)
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(1 shl 18)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase hex, 64 characters, the form download() checks against.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private class InstallException(val code: String, message: String) : Exception(message)

    private fun verifyArchive(file: File, expectedVersionCode: Long) {
        val info = context.packageManager.getPackageArchiveInfo(file.path, 0)
        /**
         * Unreadable archive info gives -1, which never equals the positive expected code.
         */
        val code = if (info == null) -1L else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        if (info?.packageName != context.packageName || code != expectedVersionCode) {
            file.delete()
            throw InstallException("APK_MISMATCH", "Update file does not match the manifest")
        }
    }

    /** Downloads (with resume) and verifies the APK; returns the verified file's path. */
    private fun downloadBlocking(url: String, sha: String, expectedSize: Long): String {
        val final = File(dir(), "kazkef-$sha.apk")
        // A finished file is reused only after rechecking both size and digest.
        if (final.exists() && final.length() == expectedSize && sha256(final) == sha) {
            return final.absolutePath
        }
        // Drop everything but this target's partial download.
        dir().listFiles()?.forEach {
            if (it.name != "kazkef-$sha.apk.part") it.delete()
        }
        val part = File(dir(), "kazkef-$sha.apk.part")
        // A partial longer than the target cannot be a prefix of it, so the download restarts from
        // zero.
        if (part.length() > expectedSize) part.delete()

        // Require the bytes left to fetch plus a fifth of the size as free space.
        val needed = expectedSize - part.length() + expectedSize / 5
        val free = StatFs(dir().path).availableBytes
        if (free < needed) throw InstallException("NO_SPACE", "Not enough free space")

        var attempt = 0
        var stagnantAttempts = 0
        while (part.length() < expectedSize) {
            if (cancelled.get()) throw InstallException("CANCELLED", "Download cancelled")
            val before = part.length()
            try {
                fetchRange(url, part, expectedSize)
            } catch (e: InstallException) {
                // These pass through so cancellations, size errors, 4xx responses and interrupts
                // are not retried.
                throw e
            } catch (e: InterruptedException) {
                throw e
            } catch (_: Exception) {
                // Retry up to 5 tries with a growing backoff.
                attempt += 1
                if (attempt >= 5) throw InstallException("NETWORK", "Download failed")
                // Sleeps 1, 4, 9 and 16 s after failures one to four; the fifth failure gives up.
                Thread.sleep(1000L * attempt * attempt)
                continue
            }
            // A fetch that ends without adding bytes counts as stagnant; three in a row end the
            // loop instead of repeating empty responses forever.
            if (part.length() <= before) stagnantAttempts += 1 else stagnantAttempts = 0
            if (stagnantAttempts >= 3) {
                part.delete()
                throw InstallException("SIZE_MISMATCH", "Unexpected file size")
            }
        }

        if (part.length() != expectedSize) {
            part.delete()
            throw InstallException("SIZE_MISMATCH", "Unexpected file size")
        }
        if (sha256(part) != sha) {
            part.delete()
            throw InstallException("SHA_MISMATCH", "Checksum mismatch")
        }
        // The final name is only ever given to a part whose size and digest matched.
        if (!part.renameTo(final)) throw InstallException("IO", "Cannot store the update")
        return final.absolutePath
    }

    private fun fetchRange(url: String, part: File, expectedSize: Long) {
        var downloaded = part.length()
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.instanceFollowRedirects = true
        var appendMode = true
        if (downloaded > 0) connection.setRequestProperty("Range", "bytes=$downloaded-")
        try {
            val code = connection.responseCode
            when {
                // A 206 is accepted only when Content-Range starts at the local length; otherwise
                // the partial is dropped and the retry starts from zero.
                downloaded > 0 && code == HttpURLConnection.HTTP_PARTIAL -> {
                    val range = connection.getHeaderField("Content-Range") ?: ""
                    if (!range.startsWith("bytes $downloaded-")) {
                        part.delete()
                        throw IOException("Unexpected range")
                    }
                }
                // Appending is off, so the stream truncates the partial and the count restarts.
                code == HttpURLConnection.HTTP_OK -> {
                    appendMode = false // server ignored the Range header
                    downloaded = 0L
                }
                // The offset lies past the server's file; dropping the partial lets the retry
                // start over.
                code == 416 -> {
                    part.delete()
                    throw IOException("Range not satisfiable")
                }
                // Other 4xx responses are final; 5xx and other codes become IOException and are
                // retried.
                code in 400..499 -> throw InstallException("NOT_FOUND", "Update file unavailable")
                else -> throw IOException("HTTP $code")
            }
            connection.inputStream.use { input ->
                FileOutputStream(part, appendMode).use { output ->
                    val buffer = ByteArray(1 shl 16)
                    var lastProgress = 0L
                    while (true) {
                        // Polled between reads, so a stalled read notices a cancel only after the
                        // 30 s read timeout.
                        if (cancelled.get()) throw InstallException("CANCELLED", "Download cancelled")
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        // Stops as soon as the stream passes the manifest size instead of reading
                        // the whole body.
                        if (downloaded > expectedSize) {
                            part.delete()
                            throw InstallException("SIZE_MISMATCH", "Unexpected file size")
                        }
                        val now = System.currentTimeMillis()
                        // Progress is sent at most every 250 ms; the event after the loop always
                        // reports the end count.
                        if (now - lastProgress > 250) {
                            lastProgress = now
                            val p = Arguments.createMap()
                            p.putDouble("downloaded", downloaded.toDouble())
                            p.putDouble("total", expectedSize.toDouble())
                            emit("KazKefApkProgress", p)
                        }
                    }
                }
            }
            val p = Arguments.createMap()
            p.putDouble("downloaded", downloaded.toDouble())
            p.putDouble("total", expectedSize.toDouble())
            emit("KazKefApkProgress", p)
        } finally {
            connection.disconnect()
        }
    }

    private fun registerReceiver() {
        // Registered once per module instance; invalidate unregisters it.
        if (receiver != null) return
        val statusReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // Broadcasts for any other session are ignored, including late ones from abandoned
                // sessions; currentSessionId stays -1 until a session is created.
                if (intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != currentSessionId) return
                val status = intent.getIntExtra(
                    PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE,
                )
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    if (confirm != null) {
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // Unless the app is in the foreground, keep the confirmation
                        // for a later resume.
                        pendingConfirm = if (
                            context.lifecycleState == LifecycleState.RESUMED
                        ) null else confirm
                        // The confirmation is started even when it was also kept; if starting
                        // throws, it is kept so resumePendingInstall can retry.
                        try {
                            ctx.startActivity(confirm)
                        } catch (_: Exception) {
                            pendingConfirm = confirm
                        }
                    }
                }
                // Any final status clears the kept confirmation, so a later resume cannot reopen a
                // finished session.
                if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    pendingConfirm = null
                    if (status != PackageInstaller.STATUS_SUCCESS) {
                        // Diagnostic-only: logcat, never to the UI/event.
                        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
                        // The platform message is cut to 160 characters.
                        Log.w("KazKefApkInstaller", "install status=$status ${message.take(160)}")
                    }
                }
                val p = Arguments.createMap()
                // Platform codes map to the names the JS side receives; unknown codes become
                // "failure".
                val name = when (status) {
                    PackageInstaller.STATUS_SUCCESS -> "success"
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> "pending_user_action"
                    PackageInstaller.STATUS_FAILURE_ABORTED -> "aborted"
                    PackageInstaller.STATUS_FAILURE_BLOCKED -> "blocked"
                    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "incompatible"
                    PackageInstaller.STATUS_FAILURE_CONFLICT -> "conflict"
                    PackageInstaller.STATUS_FAILURE_STORAGE -> "storage"
                    PackageInstaller.STATUS_FAILURE_INVALID -> "invalid"
                    else -> "failure"
                }
                p.putString("status", name)
                emit("KazKefApkInstallStatus", p)
            }
        }
        // Not exported; the PendingIntent is sent with this app's identity, so the installer's
        // status still arrives.
        ContextCompat.registerReceiver(
            context,
            statusReceiver,
            IntentFilter(statusAction()),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        receiver = statusReceiver
    }

    // --- React surface -------------------------------------------------------

    @ReactMethod
    fun canRequestPackageInstalls(promise: Promise) = promise.resolve(canRequestInstalls())

    @ReactMethod
    fun openUnknownSourcesSettings(promise: Promise) {
        try {
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ) else Intent(Settings.ACTION_SECURITY_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            promise.resolve(true)
        } catch (_: Exception) {
            promise.reject("SETTINGS_UNAVAILABLE", "Install permission settings unavailable")
        }
    }

    @ReactMethod
    fun getInfo(promise: Promise) {
        try {
            val pm = context.packageManager
            val info = pm.getPackageInfo(context.packageName, 0)
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
                else @Suppress("DEPRECATION") info.versionCode.toLong()
            val p = Arguments.createMap()
            p.putString("packageName", context.packageName)
            p.putDouble("versionCode", versionCode.toDouble())
            p.putString("versionName", info.versionName ?: "")
            p.putBoolean("canRequestInstalls", canRequestInstalls())
            p.putInt("sdk", Build.VERSION.SDK_INT)
            // Measured on cacheDir, the volume that holds the update folder.
            p.putDouble("freeBytes", StatFs(context.cacheDir.path).availableBytes.toDouble())
            promise.resolve(p)
        } catch (_: Exception) {
            promise.reject("INFO_FAILED", "Package info unavailable")
        }
    }

    @ReactMethod
    fun download(url: String, sha256: String, size: Double, versionCode: Double, promise: Promise) {
        // Lowercased to match the hex form produced by sha256().
        val sha = sha256.lowercase()
        val length = size.toLong()
        val target = versionCode.toLong()
        // Requires an https URL, a 64-character hex digest, and a positive size and version code.
        if (!url.startsWith("https://") || !Regex("^[a-f0-9]{64}$").matches(sha) ||
            length <= 0 || target <= 0
        ) {
            promise.reject("INVALID_ARGS", "Invalid update manifest")
            return
        }
        // One download at a time; the flag is cleared in finally.
        if (!downloading.compareAndSet(false, true)) {
            promise.reject("BUSY", "Download already running")
            return
        }
        // Reset before queueing so a cancel meant for an earlier download does not stop this one.
        cancelled.set(false)
        executor.execute {
            try {
                val path = downloadBlocking(url, sha, length)
                // A matching digest is not enough: the archive must be this package at the
                // expected version code, otherwise it is deleted.
                verifyArchive(File(path), target)
                promise.resolve(path)
            } catch (e: InstallException) {
                promise.reject(e.code, e.message)
            } catch (_: InterruptedException) {
                promise.reject("CANCELLED", "Download cancelled")
            } catch (_: Exception) {
                promise.reject("NETWORK", "Download failed")
            } finally {
                downloading.set(false)
            }
        }
    }

    @ReactMethod
    fun cancelDownload() {
        cancelled.set(true)
    }

    @ReactMethod
    fun install(path: String, promise: Promise) {
        val file = File(path)
        // Only .apk files directly in the update folder are accepted; comparing canonical paths
        // rejects paths with .. or links that resolve elsewhere.
        if (file.parentFile?.canonicalPath != dir().canonicalPath ||
            !file.name.endsWith(".apk") || !file.exists()
        ) {
            promise.reject("INVALID_FILE", "Update file not found")
            return
        }
        if (!canRequestInstalls()) {
            promise.reject("PERMISSION_REQUIRED", "Install from this source is not allowed")
            return
        }
        if (!installing.compareAndSet(false, true)) {
            promise.reject("BUSY", "Installation already starting")
            return
        }
        executor.execute {
            val installer = context.packageManager.packageInstaller
            try {
                var sessionId = -1
                try {
                    registerReceiver()
                    // Drops a confirmation left over from an earlier session.
                    pendingConfirm = null
                    AppUpdatedReceiver.prepare(context, OverlayService.buildForegroundNotification(context))
                    // Abandon this app's leftover sessions.
                    installer.mySessions
                        .filter { it.appPackageName == context.packageName }
                        .forEach {
                            // A session that cannot be abandoned is skipped so it does not block
                            // the new install.
                            try {
                                installer.abandonSession(it.sessionId)
                            } catch (_: Exception) {
                            }
                        }
                    val params = PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL,
                    )
                    params.setAppPackageName(context.packageName)
                    params.setSize(file.length())
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        params.setRequireUserAction(
                            PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED,
                        )
                    }
                    sessionId = installer.createSession(params)
                    // Set before commit so the receiver recognises this session's broadcasts.
                    currentSessionId = sessionId
                    val session = installer.openSession(sessionId)
                    session.use {
                        val out = session.openWrite("kazkef.apk", 0, file.length())
                        out.use { stream ->
                            FileInputStream(file).use { it.copyTo(stream, 1 shl 18) }
                            session.fsync(stream)
                        }
                        // setPackage makes the broadcast explicit to this app, which the
                        // not-exported receiver requires.
                        val intent = Intent(statusAction()).setPackage(context.packageName)
                        var flags = PendingIntent.FLAG_UPDATE_CURRENT
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            flags = flags or PendingIntent.FLAG_MUTABLE
                        }
                        // sessionId as request code gives each session its own PendingIntent; on S
                        // and later it must be mutable so the installer can add the session id and
                        // status extras.
                        val pending = PendingIntent.getBroadcast(context, sessionId, intent, flags)
                        session.commit(pending.intentSender)
                    }
                    // Resolves once the commit is handed off; the outcome arrives later as
                    // KazKefApkInstallStatus events.
                    promise.resolve(true)
                } catch (e: Exception) {
                    // A session that was created but not committed is abandoned so it does not
                    // linger.
                    if (sessionId >= 0) {
                        try {
                            installer.abandonSession(sessionId)
                        } catch (_: Exception) {
                        }
                    }
                    promise.reject("INSTALL_FAILED", "Installation could not start")
                }
            } finally {
                installing.set(false)
            }
        }
    }

    @ReactMethod
    fun resumePendingInstall(promise: Promise) {
        val intent = pendingConfirm ?: run {
            promise.resolve(false)
            return
        }
        try {
            val current = context.currentActivity
            // Falls back to the application context, which works because the receiver added
            // FLAG_ACTIVITY_NEW_TASK.
            if (current != null) current.startActivity(intent) else context.startActivity(intent)
            // Cleared only after the activity started.
            pendingConfirm = null
            promise.resolve(true)
        } catch (_: Exception) {
            // Keep pending for a later retry.
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun cleanup(promise: Promise) {
        // Also deletes any partial download, so the next download starts from zero.
        dir().listFiles()?.forEach { it.delete() }
        promise.resolve(true)
    }

    @ReactMethod
    fun setRequiredVersion(versionCode: Double) {
        RequiredVersionStore.setRequiredVersion(context, versionCode.toLong())
    }

    @ReactMethod
    fun addListener(eventName: String) {
        // Required by the React Native event emitter; nothing to track.
    }

    @ReactMethod
    fun removeListeners(count: Double) {
    }

    override fun invalidate() {
        receiver?.let {
            try {
                context.unregisterReceiver(it)
            } catch (_: Exception) {
            }
        }
        receiver = null
        // Interrupts a running task; an interrupted backoff sleep ends the download as CANCELLED.
        executor.shutdownNow()
        super.invalidate()
    }
}
