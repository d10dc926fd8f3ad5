/*
 * Drives the GeckoEngine device-key functions through the React host in the same way script code
 * calls them, under Robolectric, with a keystore provider installed again for each test. The chain
 * from deviceAttest and the signature from deviceSign are checked with standard Java certificate
 * and signature classes. deviceEphemeral and deviceOpen are checked against a server-side sealer
 * written here, which uses ECDH on secp256r1, an HMAC key derivation and AES-GCM. The call helper
 * pumps the main looper until each promise settles. The tests show that a sealed code opens only
 * once, only with its own context, and only while its handshake is among the sixteen newest.
 */
package app.bridge

import android.os.Looper
import com.facebook.react.ReactApplication
import com.telrerel.app.MainActivity
import expo.modules.kotlin.PromiseImpl
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import keystore.AndroidKeyStoreProvider
import org.bouncycastle.asn1.ASN1OctetString
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import expo.modules.ExpoReactHost

@RunWith(RobolectricTestRunner::class)
class DeviceKeysTest {
  private val b64 = Base64.getEncoder()
  private lateinit var host: ExpoReactHost

  @Before
  fun setUp() {
    AndroidKeyStoreProvider.install() // a fresh device keystore, as the platform provides it
    Robolectric.buildActivity(MainActivity::class.java).setup()
    host = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost as ExpoReactHost
  }

  /** Calls a GeckoEngine function as the JavaScript side does and waits for its promise. */
  private fun call(function: String, vararg args: Any?): PromiseImpl {
    val promise = host.call("GeckoEngine", function, *args)
    val deadline = System.currentTimeMillis() + 10_000
    // Polls for up to ten seconds and idles the main looper on each round, so work posted there
    // can settle the promise; the assert then fails with the function's name instead of hanging.
    while (!promise.isSettled && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    assertTrue("$function settled", promise.isSettled)
    return promise
  }

  /**
   * Yields the rejection code, or null when the call resolved.
   */
  private fun errorOf(function: String, vararg args: Any?) = call(function, *args).error?.code

  @Test
  fun attestedKeyCarriesTheChallengeAndSigns() {
    val challenge = byteArrayOf(7, 1, 2, 3)
    @Suppress("UNCHECKED_CAST")
    val chain = (call("deviceAttest", b64.encodeToString(challenge)).value as List<String>).map {
      CertificateFactory.getInstance("X.509")
        .generateCertificate(Base64.getDecoder().decode(it).inputStream()) as X509Certificate
    }
    assertTrue(chain.size >= 2)
    // getExtensionValue returns a DER OCTET STRING that wraps the extension's value, so it is
    // unwrapped twice; the inner octet string must equal the challenge bytes.
    val extension = chain[0].getExtensionValue(AndroidKeyStoreProvider.ATTESTATION_OID.id)
    assertArrayEquals(challenge, ASN1OctetString.getInstance(ASN1OctetString.getInstance(extension).octets).octets)

    val signature = call("deviceSign", "payload").value as String
    val verifier = Signature.getInstance("SHA256withECDSA")
    // Verifying with the leaf certificate's public key shows that deviceSign signs with the same
    // key that deviceAttest certified.
    verifier.initVerify(chain[0].publicKey)
    verifier.update("payload".toByteArray())
    assertTrue(verifier.verify(Base64.getDecoder().decode(signature)))
  }

  @Test
  fun thePromiseTakingDeviceKeyActionsReadTheirArgumentAndResolve() {
    // value is read right away without waiting, so these actions are expected to settle the
    // promise before they return.
    val chain = PromiseImpl().also { DeviceAttestAction()(arrayOf(b64.encodeToString(byteArrayOf(1))), it) }
    assertTrue((chain.value as List<*>).size >= 2)
    val signed = PromiseImpl().also { DeviceSignAction()(arrayOf("payload"), it) }
    assertTrue(signed.value is String)
  }

  @Test
  fun signBeforeAttestHasNoKey() {
    // No deviceAttest ran in this test, so there is no key to sign with.
    assertEquals("ERR_NO_DEVICE_KEY", errorOf("deviceSign", "payload"))
  }

  /** A new handshake: its handle, and a sealer that seals a code to its key as the server does. */
  private fun handshake(): Pair<String, (String, String) -> Array<String>> {
    @Suppress("UNCHECKED_CAST")
    val session = call("deviceEphemeral").value as Map<String, String>
    // The key is an uncompressed point: one leading byte, then 32 bytes of X at offset 1 and 32
    // bytes of Y at offset 33, 65 bytes in all.
    val deviceKey = Base64.getDecoder().decode(session["key"])
    return session["handle"]!! to { code, context -> seal(deviceKey, code, context) }
  }

  /** The server side: serverKey, iv and data for deviceOpen. */
  private fun seal(deviceKey: ByteArray, code: String, context: String): Array<String> {
    val generator = KeyPairGenerator.getInstance("EC")
    generator.initialize(ECGenParameterSpec("secp256r1"))
    val server = generator.generateKeyPair()
    val params = (server.public as ECPublicKey).params
    // Signum 1 makes BigInteger read the 32 bytes as an unsigned value.
    fun coordinate(from: Int) = BigInteger(1, deviceKey.copyOfRange(from, from + 32))
    val devicePublic = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(coordinate(1), coordinate(33)), params))
    val agreement = KeyAgreement.getInstance("ECDH")
    agreement.init(server.private)
    agreement.doPhase(devicePublic, true)

    // toByteArray can give 33 bytes with a leading zero sign byte, or fewer than 32 bytes for a
    // small value; takeLast(32) drops the sign byte and the left padding restores the width, so 31
    // bytes become one zero byte followed by those 31.
    fun fixed(v: BigInteger) = v.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }
    val w = (server.public as ECPublicKey).w
    val serverKey = byteArrayOf(4) + fixed(w.affineX) + fixed(w.affineY)
    fun hmac(key: ByteArray, vararg data: ByteArray) =
      Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); data.forEach { update(it) }; doFinal() }
    // HKDF in extract-then-expand form: both public keys are the salt and the ECDH secret is the
    // input, then one expand block uses the context as info and counter 1, giving a 32-byte
    // AES-256 key. Because the context is bound in here, a different context cannot open the code.
    val prk = hmac(deviceKey + serverKey, agreement.generateSecret())
    val aesKey = hmac(prk, context.toByteArray(), byteArrayOf(1))

    // A 12-byte random IV with a 128-bit tag; doFinal appends the tag to the ciphertext.
    val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, iv))
    // deviceOpen takes the handle, then serverKey, iv and data in this order, then the context.
    return arrayOf(serverKey, iv, cipher.doFinal(code.toByteArray())).map { b64.encodeToString(it) }.toTypedArray()
  }

  @Test
  fun sealedCodeOpensOnce() {
    val (handle, seal) = handshake()
    val sealed = seal("482913", "login")
    assertEquals("482913", call("deviceOpen", handle, *sealed, "login").value)
    // The first successful open uses up the handle, so the same sealed values are refused.
    assertEquals("ERR_SEALED", errorOf("deviceOpen", handle, *sealed, "login"))
  }

  @Test
  fun wrongContextOrTamperedCodeDoesNotOpen() {
    val (first, sealFirst) = handshake()
    assertEquals("ERR_SEALED", errorOf("deviceOpen", first, *sealFirst("482913", "login"), "payment"))

    val (second, sealSecond) = handshake()
    val sealed = sealSecond("482913", "login")
    // Flipping the lowest bit of the first ciphertext byte makes the GCM tag check fail.
    val data = Base64.getDecoder().decode(sealed[2]).also { it[0] = (it[0].toInt() xor 1).toByte() }
    assertEquals("ERR_SEALED", errorOf("deviceOpen", second, sealed[0], sealed[1], b64.encodeToString(data), "login"))
  }

  @Test
  fun seventeenthHandshakeDropsTheOldest() {
    // After seventeen handshakes the first is evicted while the second still opens, which points
    // to room for sixteen live handshakes.
    val handshakes = List(17) { handshake() }
    val (oldest, sealOldest) = handshakes[0]
    assertEquals("ERR_SEALED", errorOf("deviceOpen", oldest, *sealOldest("1", "login"), "login"))
    val (next, sealNext) = handshakes[1]
    assertEquals("2", call("deviceOpen", next, *sealNext("2", "login"), "login").value)
  }
}
