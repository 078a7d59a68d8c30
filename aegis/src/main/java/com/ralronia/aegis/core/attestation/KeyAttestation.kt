/*
 * Manages one RSA 2048 key pair in the Android Keystore under a fixed alias, generated with an
 * attestation challenge taken from the given token. Construction deletes any key under that alias
 * and creates a new one. Because every instance shares that keystore entry, a newer instance
 * replaces the key an older one uses. After construction, getCertificateChainJson exports the
 * attestation chain and sign produces RSA-PSS signatures. decryptPayload unwraps an RSA-OAEP
 * protected AES key and uses it to open an AES-GCM message.
 */
package com.ralronia.aegis.core.attestation

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import com.ralronia.aegis.core.utils.CoreUtils
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.Certificate
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray

internal class KeyAttestation(token: String) {

    companion object {
        private const val ALIAS = "vdo_attest_key"

        /**
         * Loaded once per process with a null parameter, since the Android Keystore provider needs
         * no input stream; all instances read and write through this one object.
         */
        private val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore").apply {
            load(null)
        }
    }

    init {
        val keyPairGenerator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_RSA,
            "AndroidKeyStore"
        )

        // If alias exists → delete
        if (keyStore.containsAlias(ALIAS)) {
            keyStore.deleteEntry(ALIAS)
        }

        // For a JWT only the middle segment becomes the challenge, and its characters are passed
        // to the builder as UTF-8 bytes.
        val extractedToken = extractPayload(token)

        // Generate new key
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT or
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        )
            .setKeySize(2048)
            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PSS)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
            .setDigests(
                KeyProperties.DIGEST_SHA1,
                KeyProperties.DIGEST_SHA256
            )
            .setAttestationChallenge(extractedToken.toByteArray())
            .build()

        // A failure is logged with its full stack trace and rethrown, so the constructor fails
        // instead of returning an instance without a freshly generated key.
        try {
            keyPairGenerator.initialize(spec)
            keyPairGenerator.generateKeyPair()
        } catch (exception: Exception) {
            val stackTrace = Log.getStackTraceString(exception)
            CoreUtils.log("VdoKeyAttestation", stackTrace)
            throw exception
        }
    }

    // -----------------------------
    // Private helpers
    // -----------------------------
    private fun extractPayload(token: String): String {
        return if (CoreUtils.isJwt(token)) {
            // Takes the segment after the first dot, so "a.b.c" yields "b".
            token.split(".")[1]
        } else {
            token
        }
    }

    private fun encodeCertificates(certificates: Array<Certificate>): List<String> {
        return certificates.map {
            Base64.encodeToString(it.encoded, Base64.NO_WRAP)
        }
    }

    private fun decryptWrappedKey(wrappedKeyB64: String): ByteArray {
        try {
            val entry = keyStore.getEntry(ALIAS, null) as KeyStore.PrivateKeyEntry
            val privateKey = entry.privateKey

            // The key was generated with OAEP padding and SHA-1 among its digests, which this
            // SHA-1/MGF1 spec relies on; the sender must wrap the AES key with the same
            // parameters.
            val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
            val oaepSpec = OAEPParameterSpec(
                "SHA-1",
                "MGF1",
                MGF1ParameterSpec.SHA1,
                PSource.PSpecified.DEFAULT
            )

            cipher.init(Cipher.DECRYPT_MODE, privateKey, oaepSpec)

            val wrappedKeyBytes = Base64.decode(wrappedKeyB64, Base64.NO_WRAP)
            return cipher.doFinal(wrappedKeyBytes)
        } catch (exception: Exception) {
            // Any failure, such as a wrong entry type or bad Base64, is rewrapped with its
            // message; decryptPayload catches it and returns null.
            throw RuntimeException("Failed to decrypt AES key: " + exception.message, exception)
        }
    }

    // -----------------------------
    // Public API
    // -----------------------------
    fun getCertificateChainJson(): String {
        // The keystore returns the chain with the attested leaf certificate first; the !! throws
        // if no key exists under the alias.
        val chain = keyStore.getCertificateChain(ALIAS)!!
        val base64List = encodeCertificates(chain)

        val jsonArray = JSONArray()
        base64List.forEach { jsonArray.put(it) }

        return jsonArray.toString()
    }

    fun sign(data: String): String {
        val privateKey = keyStore.getKey(ALIAS, null) as PrivateKey

        // PSS with SHA-256 matches the signature padding and a digest authorized at key
        // generation; the data is signed as UTF-8 bytes and returned as single-line Base64.
        val signature = Signature.getInstance("SHA256withRSA/PSS")
        signature.initSign(privateKey)

        signature.update(data.toByteArray())

        val signedBytes = signature.sign()
        return Base64.encodeToString(signedBytes, Base64.NO_WRAP)
    }

    fun decryptPayload(
        wrappedKeyB64: String,
        ivB64: String,
        ctB64: String
    ): String? {
        return try {
            val entry = keyStore.getEntry(ALIAS, null)
                    as? KeyStore.PrivateKeyEntry
                ?: throw IllegalStateException("Key not found for alias $ALIAS")

            // 1. Decrypt AES key
            val aesKeyBytes = decryptWrappedKey(wrappedKeyB64)

            // 2. Decode IV and Ciphertext
            val ivBytes = Base64.decode(ivB64, Base64.NO_WRAP)
            val ctBytes = Base64.decode(ctB64, Base64.NO_WRAP)

            // 3. Decrypt payload using AES-GCM
            val secretKey = SecretKeySpec(aesKeyBytes, "AES")

            // GCM with a 128-bit tag expects the tag appended to the ciphertext; a wrong key, a
            // wrong IV or altered data makes doFinal throw, which ends in a null result.
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val gcmSpec = GCMParameterSpec(128, ivBytes)

            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)

            val plaintextBytes = cipher.doFinal(ctBytes)

            String(plaintextBytes, Charsets.UTF_8)
        } catch (ex: Exception) {
            // Every failure, including a missing key, is logged and turned into null rather than
            // thrown.
            val stackTrace = Log.getStackTraceString(ex)
            CoreUtils.logError("VdoKeyAttestation", "Decryption failed: %s".format(stackTrace))
            null
        }
    }
}
