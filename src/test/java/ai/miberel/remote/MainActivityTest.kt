package ai.miberel.remote

import keystore.AndroidKeyStoreProvider

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsAndEachChannelAnswers() {
        AndroidKeyStoreProvider.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val state = activity.send(SESSION, "backgroundState").value as Map<*, *>
        assertEquals(
            setOf(
                "service_running", "battery_exempt", "background_restricted",
                "device_idle", "vendor_settings", "vendor_coloros",
            ),
            state.keys,
        )
        val secret = mapOf("scope" to SCOPE, "key" to "k", "value" to "v")
        assertEquals("success null", activity.send(SECRETS, "write", secret).toString())
        assertEquals("v", activity.send(SECRETS, "read", secret).value)
        assertEquals(true, activity.send(SESSION, "unknown").notImplemented)
    }
}
