package ai.miberel.remote

import keystore.AndroidKeyStoreProvider

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start example: plays the host, which installs the keystore and starts MainActivity, and the
 * Dart side, which sends a call on each channel. Run it with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        AndroidKeyStoreProvider.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("MainActivity started")
        println("session backgroundState -> ${activity.send(SESSION, "backgroundState")}")
        val secret = mapOf("scope" to SCOPE, "key" to "session.token", "value" to "早上好, remote")
        println("secrets write -> ${activity.send(SECRETS, "write", secret)}")
        println("secrets read -> ${activity.send(SECRETS, "read", secret - "value")}")
    }
}
