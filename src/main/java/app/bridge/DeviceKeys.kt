package app.bridge

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import expo.modules.kotlin.exception.CodedException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.LinkedHashMap

/**
 * The device's attestation key in the Android Keystore. We mint it, ask the
 * keystore for a certificate chain that attests it, and later sign with it
 * when asked. The module never holds the key's bytes.
 */
object DeviceKeys {
  /** The callers that reach this object as `instance`. */
  val instance get() = this

  private const val ALIAS = "telrerel.device.v1"

  /** Generate the device key and return its attestation certificate chain (DER, base64). */
  @Synchronized
  fun attestKey(challenge: String): List<String> {
    try {
      val keyStore = loadKeyStore()
      // Remove any old key so that a fresh one is minted
      keyStore.deleteEntry(ALIAS)

      val spec = KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
        .setDigests(KeyProperties.DIGEST_SHA256)
        .setAttestationChallenge(challenge.decodeBase64())
        .build()

      val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
      generator.initialize(spec)
      generator.generateKeyPair()

      val chain = keyStore.getCertificateChain(ALIAS)
      // A single certificate is rejected; at least the key's certificate and one issuer are
      // required.
      if (chain == null || chain.size < 2) {
        throw IllegalStateException("The device gave no certificate chain for the key")
      }
      return chain.map { it.encoded.encodeBase64() }
    } catch (error: Exception) {
      throw CodedException("ERR_DEVICE_ATTEST", "This device could not attest a key", error)
    }
  }

  // Handshakes not yet redeemed, oldest first; at most 16 are kept
  private val pendingPairs = LinkedHashMap<String, java.security.KeyPair>()

  /**
   * Open a sealed-code handshake: a handle the caller redeems once, and the
   * public half of a fresh key pair for the server. The private half never leaves.
   */
  @Synchronized
  fun createSession(): Map<String, String> {
    val pair = SealedCodeCrypto.generateKeyPair()
    val handle = java.util.UUID.randomUUID().toString()
    pendingPairs[handle] = pair
    // LinkedHashMap keeps insertion order, so the first key is the oldest; the 17th open handshake
    // evicts the earliest one.
    while (pendingPairs.size > 16) pendingPairs.remove(pendingPairs.keys.first())
    return mapOf(
      "handle" to handle,
      "key" to SealedCodeCrypto.encodePublicKey(pair.public as ECPublicKey).encodeBase64(),
    )
  }

  /**
   * Open a sealed code with its handshake's private key. The private half
   * is consumed whatever happens next: a handshake yields one attempt.
   */
  @Synchronized
  fun openSealed(handle: String, serverKey: String, iv: String, data: String, context: String): String {
    // The pair leaves the map before decryption is tried, so a failed or malformed attempt still
    // uses up the handle and a second try reports it as gone.
    val pair = pendingPairs.remove(handle)
      ?: throw CodedException("ERR_SEALED", "This answer cannot be opened any more", null)
    try {
      return SealedCodeCrypto.decrypt(
        privateKey = pair.private,
        ephemeral = pair.public as ECPublicKey,
        serverPublicKey = serverKey.decodeBase64(),
        iv = iv.decodeBase64(),
        ciphertext = data.decodeBase64(),
        context = context,
      )
    } catch (error: Exception) {
      throw CodedException("ERR_SEALED", "The answer could not be opened", error)
    }
  }

  /** Sign a message with the device key; the module never sees the key itself. */
  @Synchronized
  fun signWithDeviceKey(message: String): String {
    val privateKey = try {
      // Keystore keys take no password; a missing entry or any load failure becomes
      // ERR_NO_DEVICE_KEY.
      loadKeyStore().getKey(ALIAS, null) as? PrivateKey
    } catch (_: Exception) {
      null
    } ?: throw CodedException("ERR_NO_DEVICE_KEY", "This copy of the app has not been verified yet", null)
    try {
      val signature = Signature.getInstance("SHA256withECDSA")
      signature.initSign(privateKey)
      signature.update(message.toByteArray(Charsets.UTF_8))
      return signature.sign().encodeBase64()
    } catch (error: Exception) {
      throw CodedException("ERR_DEVICE_SIGN", "The device key could not sign", error)
    }
  }

  /**
   * An AndroidKeyStore instance must be loaded, with a null parameter, before any entry is read.
   */
  private fun loadKeyStore(): KeyStore =
    KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

  /**
   * Uses the standard alphabet, not URL-safe; bad input throws and surfaces as the caller's error
   * code.
   */
  private fun String.decodeBase64(): ByteArray = Base64.getDecoder().decode(this)

  private fun ByteArray.encodeBase64(): String = Base64.getEncoder().encodeToString(this)
}
