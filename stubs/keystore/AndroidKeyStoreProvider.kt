/*
 * Stand-in for the device's Android Keystore: the "AndroidKeyStore" JCA provider, which Robolectric
 * lacks. The platform installs that provider; here the tests (and the start example) call
 * AndroidKeyStoreProvider.install(). Each install is a fresh, empty keystore.
 *
 * Only what the app calls: the keystore (load(null), getKey, getCertificateChain, deleteEntry) and
 * the EC key pair generator under a KeyGenParameterSpec. The key is made in software; its chain is
 * two X.509 certificates built by BouncyCastle: the key's own, carrying the attestation challenge,
 * signed by a stand-in attestation root made with the provider.
 */
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Date
import java.util.Enumeration
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "Stand-in for the device's Android Keystore") {
  private class Entry(val privateKey: PrivateKey, val chain: Array<Certificate>)

  /** This keystore's keys by alias. */
  private val storedKeys = HashMap<String, Entry>()

  /** The stand-in attestation root, made with the first key. */
  private val root: KeyPair by lazy { softwareKeyPair(ECGenParameterSpec("secp256r1")) }
  private val rootName = X500Name("CN=Stand-in Keystore Attestation Root")
  private val rootCertificate: X509Certificate by lazy {
    certificate(rootName, root.public, null)
  }

  init {
    putService(object : Service(this, "KeyStore", NAME, KeyStoreImpl::class.java.name, null, null) {
      override fun newInstance(constructorParameter: Any?): Any = KeyStoreImpl()
    })
    putService(object : Service(this, "KeyPairGenerator", "EC", ECGenerator::class.java.name, null, null) {
      override fun newInstance(constructorParameter: Any?): Any = ECGenerator()
    })
  }

  /** A key pair from the other providers (this one takes only a KeyGenParameterSpec). */
  private fun softwareKeyPair(params: AlgorithmParameterSpec): KeyPair {
    val generator = KeyPairGenerator.getInstance("EC")
    generator.initialize(params)
    return generator.generateKeyPair()
  }

  /** A certificate for [key] signed by the root; the extension, if any, holds the challenge. */
  private fun certificate(subject: X500Name, key: PublicKey, challenge: ByteArray?): X509Certificate {
    val now = System.currentTimeMillis()
    val builder = JcaX509v3CertificateBuilder(
      rootName,
      BigInteger(64, SecureRandom()),
      Date(now),
      Date(now + 365L * 24 * 60 * 60 * 1000),
      subject,
      key,
    )
    if (challenge != null) builder.addExtension(ATTESTATION_OID, false, DEROctetString(challenge))
    val signer = JcaContentSignerBuilder("SHA256withECDSA").build(root.private)
    return JcaX509CertificateConverter().getCertificate(builder.build(signer))
  }

  inner class ECGenerator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec
        ?: throw InvalidAlgorithmParameterException("Only a KeyGenParameterSpec is accepted")
    }

    override fun initialize(keysize: Int, random: SecureRandom?) {
      throw InvalidParameterException("Only a KeyGenParameterSpec is accepted")
    }

    override fun generateKeyPair(): KeyPair {
      val spec = spec ?: throw IllegalStateException("Not initialized")
      val pair = softwareKeyPair(spec.algorithmParameterSpec)
      val own = certificate(X500Name("CN=Android Keystore Key"), pair.public, spec.attestationChallenge)
      synchronized(storedKeys) {
        storedKeys[spec.keystoreAlias] = Entry(pair.private, arrayOf(own, rootCertificate))
      }
      return pair
    }
  }

  inner class KeyStoreImpl : KeyStoreSpi() {
    /** The keys live in the provider; there is nothing to read. */
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}

    override fun engineGetKey(alias: String, password: CharArray?): Key? =
      synchronized(storedKeys) { storedKeys[alias]?.privateKey }

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
      synchronized(storedKeys) { storedKeys[alias]?.chain?.clone() }

    override fun engineDeleteEntry(alias: String) {
      synchronized(storedKeys) { storedKeys.remove(alias) }
    }

    override fun engineContainsAlias(alias: String): Boolean = synchronized(storedKeys) { alias in storedKeys }

    // Not called by the app
    override fun engineGetCertificate(alias: String): Certificate = unsupported()
    override fun engineGetCreationDate(alias: String): Date = unsupported()
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unsupported()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
    override fun engineAliases(): Enumeration<String> = unsupported()
    override fun engineSize(): Int = unsupported()
    override fun engineIsKeyEntry(alias: String): Boolean = unsupported()
    override fun engineIsCertificateEntry(alias: String): Boolean = unsupported()
    override fun engineGetCertificateAlias(cert: Certificate): String = unsupported()
    override fun engineStore(stream: OutputStream, password: CharArray?) = unsupported()

    private fun unsupported(): Nothing = throw UnsupportedOperationException("Not in the keystore stand-in")
  }

  companion object {
    const val NAME = "AndroidKeyStore"

    /** The key attestation extension's identifier; here it holds the challenge alone. */
    val ATTESTATION_OID = ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17")

    /**
     * Installs a fresh keystore, replacing any other of the name. Added last, as the platform does:
     * callers name it, and first in line it would take plain KeyPairGenerator("EC") requests.
     */
    @JvmStatic
    fun install() {
      Security.removeProvider(NAME)
      Security.addProvider(AndroidKeyStoreProvider())
    }
  }
}
