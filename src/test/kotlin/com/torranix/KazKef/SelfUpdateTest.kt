/*
 * Exercises the self-update path of ApkInstallerModule, which is created through KazKefPackage
 * with a host context that records every event sent to JS. download() fetches an archive into the
 * apk_update cache folder and checks its size, SHA-256, package name and version; any mismatch
 * deletes the file. install() then opens a PackageInstaller session, whose status comes back as a
 * broadcast that the tests send themselves. Last, a required version takes over the overlay until
 * AppUpdatedReceiver sees the package replaced.
 */
package com.torranix.KazKef

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import com.facebook.react.bridge.Promise
import com.torranix.KazKef.example.JsHostContext
import com.torranix.KazKef.example.buildUpdateApk
import com.torranix.KazKef.example.sha256Hex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import reactnative.JsPromise
import java.io.File

/** Job 15 (and 16's reject): download, checks, install, status events, the overlay after it. */
@RunWith(RobolectricTestRunner::class)
class SelfUpdateTest : OverlayHarness() {
    private val host = JsHostContext(app)
    /**
     * single() fails the setup unless the package creates exactly one installer module.
     */
    private val installer = KazKefPackage().createNativeModules(host).filterIsInstance<ApkInstallerModule>().single()
    /**
     * Downloads land here, so the rejection tests check that it is left empty.
     */
    private val updates = File(app.cacheDir, "apk_update")

    @Before
    fun device() {
        // Gives the cache folder a reported amount of free space under Robolectric.
        ShadowStatFs.registerStats(app.cacheDir, 100_000, 50_000, 50_000)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    /**
     * Runs the call, then idles the looper until the promise settles. There is no timeout, so a
     * promise that is never settled hangs the test.
     */
    private fun settle(block: (Promise) -> Unit): JsPromise = JsPromise().also(block).also { while (!it.await(0)) idle() }

    /**
     * The defaults describe the archive truthfully, so each test overrides exactly one value to
     * cause one mismatch.
     */
    private fun download(apk: File, sha: String = sha256Hex(apk), size: Long = apk.length(), version: Int = 2) =
        settle { installer.download("https://api.fares.example/files/${apk.name}", sha, size.toDouble(), version.toDouble(), it) }

    /**
     * Byte counts from the progress events, in the order they were sent.
     */
    private fun progress() = host.events.filter { it.first == "KazKefApkProgress" }.map { (it.second as com.facebook.react.bridge.ReadableMap).getDouble("downloaded").toLong() }

    private fun sendStatus(status: Int, extras: Intent.() -> Unit = {}) {
        // The newest session is the one install() just opened.
        val session = app.packageManager.packageInstaller.mySessions.last().sessionId
        val intent = Intent("${app.packageName}.APK_INSTALL_STATUS").setPackage(app.packageName)
        // FLAG_NO_CREATE returns only the PendingIntent the installer registered, under the
        // session id as request code. send() then fills in the session id and status the way
        // PackageInstaller would.
        PendingIntent.getBroadcast(app, session, intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_NO_CREATE)
            .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras))
        idle()
    }

    @Test
    fun verifiedDownloadInstallsAndReportsSuccess() {
        val apk = buildUpdateApk(app.packageName, 2, "job.apk")
        val path = download(apk).value as String
        assertEquals(sha256Hex(apk), sha256Hex(File(path)))
        // The final progress event reports the whole archive.
        assertEquals(apk.length(), progress().last())
        assertEquals(true, settle { installer.install(path, it) }.value)
        sendStatus(PackageInstaller.STATUS_SUCCESS)
        assertEquals("success", (host.events.last().second as com.facebook.react.bridge.ReadableMap).getString("status"))
    }

    @Test
    fun partialDownloadResumesFromItsLength() {
        val apk = buildUpdateApk(app.packageName, 2, "resume.apk")
        updates.mkdirs()
        // A partial file named after the checksum holds the first 200 000 bytes. The download
        // resumes with a Range request, and the server answers 206 from that offset.
        File(updates, "kazkef-${sha256Hex(apk)}.apk.part").writeBytes(apk.readBytes().copyOf(200_000))
        assertNull(download(apk).errorCode)
        // The first progress event already counts the bytes on disk.
        assertTrue(progress().first() > 200_000)
    }

    @Test
    fun sizeAndChecksumMismatchesDeleteTheFile() {
        val apk = buildUpdateApk(app.packageName, 2, "mismatch.apk")
        // A size 1000 bytes short is refused after the download, and the file is removed.
        assertEquals("SIZE_MISMATCH", download(apk, size = apk.length() - 1000).errorCode)
        assertTrue(updates.listFiles()!!.isEmpty())
        assertEquals("SHA_MISMATCH", download(apk, sha = "0".repeat(64)).errorCode)
        assertTrue(updates.listFiles()!!.isEmpty())
    }

    @Test
    fun archiveMustBeThisPackageAtTheGivenVersion() {
        assertEquals("APK_MISMATCH", download(buildUpdateApk("com.other.app", 2, "other.apk")).errorCode)
        // The archive has version 2 while version 3 was asked for.
        assertEquals("APK_MISMATCH", download(buildUpdateApk(app.packageName, 2, "older.apk"), version = 3).errorCode)
        assertTrue(updates.listFiles()!!.isEmpty())
    }

    @Test
    fun wrongRequestsAreRefused() {
        // A file the server lacks is refused with NOT_FOUND, a plain-HTTP URL with INVALID_ARGS,
        // and a path outside apk_update with INVALID_FILE.
        assertEquals("NOT_FOUND", settle { installer.download("https://api.fares.example/files/none.apk", "a".repeat(64), 10.0, 2.0, it) }.errorCode)
        assertEquals("INVALID_ARGS", settle { installer.download("http://api.fares.example/files/x.apk", "a".repeat(64), 10.0, 2.0, it) }.errorCode)
        val outside = File(app.cacheDir, "x.apk").apply { writeText("x") }
        assertEquals("INVALID_FILE", settle { installer.install(outside.path, it) }.errorCode)
        assertEquals("DIAGNOSTICS_DISABLED", settle { module.crashForDiagnostics(it) }.errorCode)
    }

    @Test
    fun confirmationWaitsWhileTheAppIsInTheBackground() {
        val apk = buildUpdateApk(app.packageName, 2, "confirm.apk")
        settle { installer.install(download(apk).value as String, it) }
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // The status carries the system's confirmation intent, which the module starts as an
        // activity.
        sendStatus(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        // The first resume starts the held confirmation again; the second finds nothing left and
        // resolves false.
        assertEquals(true, settle { installer.resumePendingInstall(it) }.value)
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        assertEquals(false, settle { installer.resumePendingInstall(it) }.value)
    }

    @Test
    fun requiredVersionTakesOverTheOverlayWhichReturnsAfterTheUpdate() {
        signIn()
        startOverlay()
        installer.setRequiredVersion(2.0)
        // Requiring version 2 replaces the overlay's rows with a single update prompt.
        waitFor { rows() == listOf("Обновите\nприложение") }
        // Posts the overlay's foreground notification under its id before the package is replaced.
        AppUpdatedReceiver.prepare(app, OverlayService.buildForegroundNotification(app))
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(OverlayService.OVERLAY_NOTIFICATION_ID) != null)
        // While the overlay runs, the package-replaced broadcast starts OverlayService again.
        AppUpdatedReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Lowering the required version brings the price rows back.
        installer.setRequiredVersion(1.0)
        waitFor { rows()[0].startsWith("Э ") }
        service!!.destroy()
        service = null
        // With the service gone, the same broadcast starts nothing and overlay_running reads
        // false.
        AppUpdatedReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(prefs.getBoolean("overlay_running", true))
    }
}
