package ai.miberel.remote

import android.app.KeyguardManager
import android.content.Context
import android.util.Base64

import keystore.AndroidKeyStoreProvider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SecureStorageTest {
    private lateinit var activity: MainActivity
    private val otherScope = "v1_" + "f".repeat(64)

    @Before
    fun start() {
        AndroidKeyStoreProvider.install()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun call(method: String, vararg arguments: Pair<String, String>) =
        activity.send(SECRETS, method, mapOf(*arguments))

    private fun write(scope: String, key: String, value: String) =
        call("write", "scope" to scope, "key" to key, "value" to value)

    private fun read(scope: String, key: String) = call("read", "scope" to scope, "key" to key)

    private val stored get() = activity.getSharedPreferences("miberel_remote_secrets_v2", Context.MODE_PRIVATE)

    @Test
    fun writeThenReadGivesBackEachValue() {
        assertEquals("success null", write(SCOPE, "a.token", "héllo 世界 🙂").toString())
        write(SCOPE, "b_key-2", "second")
        assertEquals("héllo 世界 🙂", read(SCOPE, "a.token").value)
        assertEquals("second", read(SCOPE, "b_key-2").value)
        assertEquals("success null", read(SCOPE, "never").toString())
    }

    @Test
    fun badInputIsInvalidInput() {
        for (scope in listOf("v1_" + "A".repeat(64), "v1_" + "a".repeat(63), "v2_" + "a".repeat(64))) {
            assertEquals(scope, "invalidInput", read(scope, "k").errorCode)
        }
        for (key in listOf("a/b", "a b", "", "k".repeat(81))) {
            assertEquals(key, "invalidInput", read(SCOPE, key).errorCode)
        }
        assertEquals("success null", read(SCOPE, "k".repeat(80)).toString())
        assertEquals("invalidInput", call("read", "scope" to SCOPE).errorCode)
        assertEquals("invalidInput", call("write", "scope" to SCOPE, "key" to "k").errorCode)
        assertEquals("invalidInput", call("deleteScope").errorCode)
        assertEquals("invalidInput", write(SCOPE, "k", "界".repeat(6_000)).errorCode)
        assertEquals("success null", write(SCOPE, "k", "x".repeat(16 * 1_024)).toString())
    }

    @Test
    fun alteredOrMovedEntryIsIntegrityFailure() {
        write(SCOPE, "a", "secret")
        val entry = stored.getString("$SCOPE:a", null)!!
        val bytes = Base64.decode(entry, Base64.NO_WRAP)
        bytes[20] = (bytes[20].toInt() xor 1).toByte()
        stored.edit()
            .putString("$SCOPE:a", Base64.encodeToString(bytes, Base64.NO_WRAP))
            .putString("$SCOPE:b", entry)
            .commit()
        assertEquals("integrityFailure", read(SCOPE, "a").errorCode)
        assertEquals("integrityFailure", read(SCOPE, "b").errorCode)
    }

    @Test
    fun deleteScopeRemovesOnlyItsOwnEntries() {
        write(SCOPE, "a", "1")
        write(SCOPE, "b", "2")
        write(otherScope, "a", "3")
        assertEquals("success null", call("deleteScope", "scope" to SCOPE).toString())
        assertNull(read(SCOPE, "a").value)
        assertNull(read(SCOPE, "b").value)
        assertEquals("3", read(otherScope, "a").value)
    }

    @Test
    fun lockedDeviceAnswersLocked() {
        write(SCOPE, "a", "1")
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceLocked(true)
        assertEquals("locked", write(SCOPE, "a", "2").errorCode)
        assertEquals("locked", read(SCOPE, "a").errorCode)
        assertEquals("locked", call("deleteScope", "scope" to SCOPE).errorCode)
    }

    @Test
    fun unknownMethodIsUnavailable() {
        assertEquals("unavailable", call("list", "scope" to SCOPE, "key" to "a").errorCode)
    }
}
