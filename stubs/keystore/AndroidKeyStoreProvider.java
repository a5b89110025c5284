/*
 * Stand-in for the device's Android Keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" with the KeyStore, the AES KeyGenerator and the RSA KeyPairGenerator that the
 * app calls. Keys live in this JVM's memory under the alias of their KeyGenParameterSpec; an RSA
 * entry's certificate carries its public key. The test host registers it with Security.addProvider;
 * the app never does.
 */
package keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
    private static final Map<String, Certificate> CERTIFICATES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Android Keystore stand-in for Robolectric");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
    }

    /** KeyGenParameterSpec is read by reflection, so this class needs no Android classes. */
    private static Object spec(AlgorithmParameterSpec params, String getter) throws InvalidAlgorithmParameterException {
        try { return params.getClass().getMethod(getter).invoke(params); }
        catch (Exception error) { throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected"); }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias; private int bits = 256; private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec expected"); }
        @Override protected void engineInit(int keySize, SecureRandom random) { engineInit(random); }
        /**
         * Only the alias and key size are read from the spec; purposes and other limits are
         * ignored, so these keys work for any use, unlike Android Keystore, which enforces the
         * purposes given.
         */
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            alias = (String) spec(params, "getKeystoreAlias");
            int size = (Integer) spec(params, "getKeySize");
            if (size > 0) bits = size;
            if (random != null) this.random = random;
        }
        @Override protected SecretKey engineGenerateKey() {
            byte[] material = new byte[bits / 8]; random.nextBytes(material);
            SecretKey key = new SecretKeySpec(material, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private String alias; private int bits = 2048;

        @Override public void initialize(int keySize, SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec expected"); }
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            alias = (String) spec(params, "getKeystoreAlias");
            int size = (Integer) spec(params, "getKeySize");
            if (size > 0) bits = size;
        }
        @Override public KeyPair generateKeyPair() {
            try {
                // The JDK's own RSA generator: this provider was added last, so it is not picked.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA"); generator.initialize(bits);
                KeyPair pair = generator.generateKeyPair();
                KEYS.put(alias, pair.getPrivate()); CERTIFICATES.put(alias, new PublicKeyCertificate(pair.getPublic()));
                return pair;
            } catch (Exception error) { throw new IllegalStateException(error); }
        }
    }

    /** Holds only the public key: the app reads nothing else from the certificate. */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey key;

        PublicKeyCertificate(PublicKey key) { super("X.509"); this.key = key; }
        /**
         * Gives the public key's own encoding, unlike Android Keystore, whose generated RSA
         * entries carry a self-signed X.509 certificate with its certificate encoding.
         */
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey key, String provider) { throw new UnsupportedOperationException(); }
        @Override public String toString() { return "Certificate of " + key.getAlgorithm() + " key"; }
        @Override public PublicKey getPublicKey() { return key; }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate engineGetCertificate(String alias) { return CERTIFICATES.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = CERTIFICATES.get(alias);
            return certificate == null ? null : new Certificate[] { certificate };
        }
        /**
         * Always null in this stub, unlike Android Keystore, which returns the entry's creation
         * date.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        /**
         * Throws in this stub, unlike Android Keystore, which stores a trusted certificate entry.
         */
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); CERTIFICATES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
    }
}
