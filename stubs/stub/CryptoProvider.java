// Stand-in for Android's old "Crypto" security provider (asked for by cipher/PasswordCipher as
// SecureRandom.getInstance("SHA1PRNG", "Crypto")): serves SHA1PRNG from the SUN provider, so a seeded
// generator is deterministic. Registered by the start harness and the tests (install()), never by app code.
package stub;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;

public final class CryptoProvider extends Provider {
    public CryptoProvider() {
        super("Crypto", "1.0", "SHA1PRNG from the SUN provider (stand-in for Android's Crypto provider)");
        put("SecureRandom.SHA1PRNG", Sha1Prng.class.getName());
    }

    public static void install() {
        if (Security.getProvider("Crypto") == null)
            Security.addProvider(new CryptoProvider());
    }

    public static final class Sha1Prng extends SecureRandomSpi {
        private final SecureRandom random;

        public Sha1Prng() throws NoSuchAlgorithmException, NoSuchProviderException {
            random = SecureRandom.getInstance("SHA1PRNG", "SUN");
        }

        @Override
        protected void engineSetSeed(byte[] seed) {
            random.setSeed(seed);
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            random.nextBytes(bytes);
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            return random.generateSeed(numBytes);
        }
    }
}
