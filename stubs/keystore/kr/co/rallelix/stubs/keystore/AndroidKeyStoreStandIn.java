// Stand-in for the device's AndroidKeyStore provider, used only by the tests and the start; main code never uses it.
package kr.co.rallelix.stubs.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Robolectric's JVM has no "AndroidKeyStore" provider, so code that keeps its keys there cannot run
 * without one. Keys live only in memory for the life of the JVM, which is all a test needs.
 */
public final class AndroidKeyStoreStandIn extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** Static so the key store and the key generator, created separately by JCA, share one set. */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    @SuppressWarnings("deprecation")
    public AndroidKeyStoreStandIn() {
        super(NAME, 1.0, "In-memory stand-in for AndroidKeyStore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Idempotent, so every test and the start can call it without stacking providers. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(new AndroidKeyStoreStandIn());
    }

    public static final class Store extends KeyStoreSpi {
        public Store() {
        }

        /**
         * Both arguments are ignored, whereas the real AndroidKeyStore rejects a non-null stream
         * or password in load.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) {
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(KEYS.keySet()));
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (!(key instanceof SecretKey)) throw new KeyStoreException("Only secret keys are supported");
            KEYS.put(alias, (SecretKey) key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Unsupported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Unsupported");
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Unsupported");
        }
    }

    /**
     * Reads the spec by reflection: the test framework may load Android's KeyGenParameterSpec in
     * another class loader than this provider's, where an instanceof check would always fail.
     */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        /**
         * A spec without a positive size gets 256 bits here, whereas the real AndroidKeyStore AES
         * generator defaults to 128.
         */
        private int keySize = 256;
        private SecureRandom random = new SecureRandom();

        public AesGenerator() {
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (params == null) throw new InvalidAlgorithmParameterException("A key spec with an alias is required");
            try {
                Object alias = params.getClass().getMethod("getKeystoreAlias").invoke(params);
                if (!(alias instanceof String) || ((String) alias).isEmpty()) {
                    throw new InvalidAlgorithmParameterException("The key spec has no alias");
                }
                // Only the alias and size are read. Purposes, block modes, padding and
                // authentication rules in the spec are ignored, but the real provider enforces
                // them on every use of the key.
                Object size = params.getClass().getMethod("getKeySize").invoke(params);
                this.alias = (String) alias;
                this.keySize = size instanceof Integer && (Integer) size > 0 ? (Integer) size : 256;
            } catch (ReflectiveOperationException e) {
                throw new InvalidAlgorithmParameterException("Unreadable key spec", e);
            }
            if (random != null) this.random = random;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("A key spec with an alias is required");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("A key spec with an alias is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("Not initialized");
            byte[] bytes = new byte[keySize / 8];
            random.nextBytes(bytes);
            // The key is a plain SecretKeySpec whose bytes getEncoded returns, unlike a real
            // AndroidKeyStore key, whose material cannot be read out.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }
}
