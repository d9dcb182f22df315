/*
 * Starts the pricing API stand-in (PricingServer) once before any test or the example runs, so its
 * TLS comes from the JDK's own provider before Robolectric installs Conscrypt. The key store and
 * the folder of served files are set by pom.xml (stub.keystore, stub.files).
 */
package pricing

import org.junit.runner.Description
import org.junit.runner.notification.RunListener
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class StubServerListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        val keyStore = System.getProperty("stub.keystore") ?: return
        val files = File(System.getProperty("stub.files")).apply { mkdirs() }
        PricingServer(files).start(File(keyStore), System.getProperty("stub.password"))
        // One handshake now initialises the JDK's TLS classes on both sides while it is the only
        // provider; later ones fail once Conscrypt is first in the list.
        val warmUp = URL("https://api.fares.example/api/v2/pricing/route").openConnection() as HttpURLConnection
        warmUp.responseCode
        warmUp.disconnect()
    }
}
