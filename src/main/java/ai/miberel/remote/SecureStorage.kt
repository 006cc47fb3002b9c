/*
 * Backs a Flutter method channel that stores small string secrets in private SharedPreferences.
 * Each value is encrypted with AES-GCM under a key held in the Android Keystore. Calls from Dart
 * run one at a time on a single background thread, and each result or error code is posted back on
 * the main thread. Each entry is stored under "scope:key", encoded as Base64 of a version byte,
 * the IV, and the ciphertext with its tag. The "scope:key" string is also authenticated as
 * associated data. Every operation first passes checkAccess, which enforces the name formats, a
 * minimum API level and an unlocked device.
 */
package ai.miberel.remote

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/// 系统安全存储双层实现：AES 密钥永远不导出 Keystore；已加密的业务 secret 保存到私有目录。
class SecureStorage(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(
        "miberel_remote_secrets_v2",
        Context.MODE_PRIVATE,
    )
    private val keyAlias = "ai.miberel.remote.secrets.v2.aes"

    /**
     * Failures reach Dart only as one of the codes "invalidInput", "unavailable", "locked" or
     * "integrityFailure", with no message or details. Any unexpected exception becomes
     * "unavailable".
     */
    fun dispatch(
        executor: ExecutorService,
        mainHandler: Handler,
        call: MethodCall,
        reply: MethodChannel.Result,
    ) {
        executor.execute {
            try {
                val scope = call.argument<String>("scope") ?: throw SecureStorageException("invalidInput")
                // deleteScope works on a whole scope, so it needs no key argument. The other
                // methods fail with invalidInput when the key is missing.
                val key = if (call.method == "deleteScope") "" else call.argument<String>("key")
                    ?: throw SecureStorageException("invalidInput")
                val result = when (call.method) {
                    "write" -> {
                        write(
                            scope,
                            key,
                            call.argument<String>("value") ?: throw SecureStorageException("invalidInput"),
                        )
                        null
                    }
                    "read" -> read(scope, key)
                    "deleteScope" -> {
                        deleteScope(scope)
                        null
                    }
                    else -> throw SecureStorageException("unavailable")
                }
                // The reply is posted to the main looper because Flutter expects method channel
                // results there, while the work itself ran on the executor.
                mainHandler.post { reply.success(result) }
            } catch (error: SecureStorageException) {
                mainHandler.post {
                    reply.error(error.code, null, null)
                }
            } catch (error: Exception) {
                mainHandler.post {
                    reply.error("unavailable", null, null)
                }
            }
        }
    }

    @Synchronized
    @Throws(SecureStorageException::class)
    fun write(scope: String, key: String, value: String) {
        checkAccess(scope, key)
        val plaintext = value.toByteArray(Charsets.UTF_8)
        // The limit is 16 KiB of UTF-8 bytes, not characters. For example, 6,000 characters at 3
        // bytes each make 18,000 bytes and are rejected.
        if (plaintext.size > 16 * 1_024) throw SecureStorageException("invalidInput")
        val storageKey = "$scope:$key"
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed in: the key requires randomized encryption, so the cipher generates
            // a fresh IV, and cipher.iv reads it back.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(allowCreate = true))
            // Binding the storage key as associated data makes a ciphertext copied under a
            // different scope or key fail authentication on read.
            cipher.updateAAD(storageKey.toByteArray(Charsets.UTF_8))
            // Layout: byte 0 is format version 1, then the IV, then the ciphertext followed by the
            // GCM tag. read assumes a 12-byte IV.
            val encoded = byteArrayOf(1) + cipher.iv + cipher.doFinal(plaintext)
            // commit writes synchronously and returns false on failure, so a failed write surfaces
            // as "unavailable" rather than being lost quietly.
            if (!preferences.edit()
                    .putString(storageKey, Base64.encodeToString(encoded, Base64.NO_WRAP))
                    .commit()
            ) {
                throw SecureStorageException("unavailable")
            }
        } catch (error: SecureStorageException) {
            throw error
        } catch (error: Exception) {
            throw SecureStorageException("unavailable")
        }
    }

    @Synchronized
    @Throws(SecureStorageException::class)
    fun read(scope: String, key: String): String? {
        checkAccess(scope, key)
        val storageKey = "$scope:$key"
        // A missing entry returns null without touching the Keystore.
        val encodedText = preferences.getString(storageKey, null) ?: return null
        // The largest legal entry is 16,384 + 29 = 16,413 bytes. Its Base64 form is 4 × 5,471 =
        // 21,884 characters, so anything over 24,576 characters cannot have come from write.
        if (encodedText.length > 24 * 1_024) throw SecureStorageException("integrityFailure")
        try {
            val encoded = Base64.decode(encodedText, Base64.NO_WRAP)
            // 29 bytes is the smallest valid entry: 1 version byte, 12 IV bytes and a 16-byte tag,
            // with empty plaintext.
            if (encoded.size < 29 || encoded[0].toInt() != 1) {
                throw SecureStorageException("integrityFailure")
            }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(allowCreate = false),
                GCMParameterSpec(128, encoded.copyOfRange(1, 13)),
            )
            cipher.updateAAD(storageKey.toByteArray(Charsets.UTF_8))
            // doFinal checks the 128-bit tag against the ciphertext and the associated data. Any
            // change to either throws, which becomes "integrityFailure".
            val plaintext = cipher.doFinal(encoded.copyOfRange(13, encoded.size))
            if (plaintext.size > 16 * 1_024) throw SecureStorageException("integrityFailure")
            // The strict decoder rejects malformed UTF-8 instead of replacing bad bytes, so
            // corrupted plaintext is reported rather than returned altered.
            val strictDecoder = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            return strictDecoder.decode(ByteBuffer.wrap(plaintext)).toString()
        } catch (error: SecureStorageException) {
            throw error
        } catch (error: Exception) {
            throw SecureStorageException("integrityFailure")
        }
    }

    @Synchronized
    @Throws(SecureStorageException::class)
    fun deleteScope(scope: String) {
        checkAccess(scope)
        val editor = preferences.edit()
        // Every key in this scope starts with "scope:". Including the colon means the prefix can
        // only match entries written for this exact scope. Removals collect in one editor and are
        // committed together. The Keystore key is left in place.
        preferences.all.keys
            .filter { it.startsWith("$scope:") }
            .forEach { editor.remove(it) }
        if (!editor.commit()) throw SecureStorageException("unavailable")
    }

    @Throws(Exception::class)
    private fun getOrCreateKey(allowCreate: Boolean): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        if (!allowCreate) throw SecureStorageException("integrityFailure")
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        // The key is made for GCM with no padding and requires randomized encryption, which is why
        // callers never supply an IV when encrypting.
        return generator.generateKey()
    }

    @Throws(SecureStorageException::class)
    private fun checkAccess(scope: String, key: String? = null) {
        // A scope must be "v1_" followed by exactly 64 lowercase hex characters. Keys are 1 to 80
        // characters from letters, digits, dot, underscore and hyphen.
        if (!scope.matches(Regex("^v1_[a-f0-9]{64}$"))) {
            throw SecureStorageException("invalidInput")
        }
        if (key != null && !key.matches(Regex("^[a-zA-Z0-9._-]{1,80}$"))) {
            throw SecureStorageException("invalidInput")
        }
        // The format checks come first, so bad input is reported as "invalidInput" even on devices
        // where storage is unavailable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw SecureStorageException("unavailable")
        }
        (appContext.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)?.let {
            if (it.isDeviceLocked) throw SecureStorageException("locked")
        }
    }

    private class SecureStorageException(val code: String) : Exception(code)

    companion object {
        /**
         * Each call builds its own storage object, single-thread executor and main-thread handler,
         * and binds them to the "ai.miberel.remote.secrets.v2" channel.
         */
        fun register(context: Context, messenger: BinaryMessenger) {
            val storage = SecureStorage(context)
            val executor = Executors.newSingleThreadExecutor()
            val mainHandler = Handler(Looper.getMainLooper())
            MethodChannel(messenger, "ai.miberel.remote.secrets.v2")
                .setMethodCallHandler { call, reply ->
                    storage.dispatch(executor, mainHandler, call, reply)
                }
        }
    }
}
