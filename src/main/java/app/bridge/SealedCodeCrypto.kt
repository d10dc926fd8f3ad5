package app.bridge

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The sealed-code scheme. A handshake is a fresh P-256 (secp256r1) key pair made in software; its
 * public key travels as the uncompressed point (0x04, X, Y, 32 bytes each). The server seals a code
 * with its own P-256 key pair:
 * - secret = ECDH(handshake private key, server public key)
 * - key = HKDF-SHA256(secret, salt = handshake public key || server public key (both encoded),
 *   info = UTF-8 context), 32 bytes
 * - ciphertext = AES-256-GCM(key, iv), 128-bit tag appended
 * Opening reverses the last step and reads the plaintext as UTF-8. Any failure throws.
 */
object SealedCodeCrypto {
  private const val CURVE = "secp256r1"
  private const val COORDINATE_SIZE = 32
  private const val KEY_SIZE = 32
  private const val TAG_BITS = 128

  /** A fresh P-256 key pair, in software rather than the keystore. */
  fun generateKeyPair(): KeyPair {
    val generator = KeyPairGenerator.getInstance("EC")
    generator.initialize(ECGenParameterSpec(CURVE))
    return generator.generateKeyPair()
  }

  /** The uncompressed point: 0x04, then X and Y in 32 bytes each. */
  fun encodePublicKey(key: ECPublicKey): ByteArray =
    byteArrayOf(0x04) + key.w.affineX.toFixedBytes() + key.w.affineY.toFixedBytes()

  fun decrypt(
    privateKey: PrivateKey,
    ephemeral: ECPublicKey,
    serverPublicKey: ByteArray,
    iv: ByteArray,
    ciphertext: ByteArray,
    context: String,
  ): String {
    val agreement = KeyAgreement.getInstance("ECDH")
    agreement.init(privateKey)
    agreement.doPhase(decodePublicKey(serverPublicKey, ephemeral), true)
    val secret = agreement.generateSecret()

    val key = hkdf(secret, encodePublicKey(ephemeral) + serverPublicKey, context.toByteArray(Charsets.UTF_8))

    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
    return String(cipher.doFinal(ciphertext), Charsets.UTF_8)
  }

  /** Reads an uncompressed point on the curve of [curveOf]. */
  private fun decodePublicKey(encoded: ByteArray, curveOf: ECPublicKey): ECPublicKey {
    require(encoded.size == 1 + 2 * COORDINATE_SIZE && encoded[0] == 0x04.toByte()) {
      "Not an uncompressed P-256 point"
    }
    val x = BigInteger(1, encoded.copyOfRange(1, 1 + COORDINATE_SIZE))
    val y = BigInteger(1, encoded.copyOfRange(1 + COORDINATE_SIZE, encoded.size))
    val spec = ECPublicKeySpec(ECPoint(x, y), curveOf.params)
    return KeyFactory.getInstance("EC").generatePublic(spec) as ECPublicKey
  }

  /** HKDF-SHA256 (RFC 5869) for 32 bytes of output: one expand block is enough. */
  private fun hkdf(secret: ByteArray, salt: ByteArray, info: ByteArray): ByteArray {
    val extract = Mac.getInstance("HmacSHA256")
    extract.init(SecretKeySpec(salt, "HmacSHA256"))
    val pseudoRandomKey = extract.doFinal(secret)

    val expand = Mac.getInstance("HmacSHA256")
    expand.init(SecretKeySpec(pseudoRandomKey, "HmacSHA256"))
    expand.update(info)
    expand.update(0x01)
    return expand.doFinal().copyOf(KEY_SIZE)
  }

  /** The unsigned value, left-padded with zeros to 32 bytes. */
  private fun BigInteger.toFixedBytes(): ByteArray {
    val bytes = toByteArray().let { if (it.size > COORDINATE_SIZE) it.copyOfRange(it.size - COORDINATE_SIZE, it.size) else it }
    return ByteArray(COORDINATE_SIZE - bytes.size) + bytes
  }
}
