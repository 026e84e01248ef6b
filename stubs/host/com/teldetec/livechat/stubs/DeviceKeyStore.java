/*
 * JCA provider registered as AndroidKeyStore that keeps AES keys in one static map. The map is
 * shared by every instance, so keys survive the provider replacement in install for the whole JVM.
 */
package com.teldetec.livechat.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's Android Keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" that keeps secret keys in memory and generates AES keys from a
 * KeyGenParameterSpec. The tests and the start install it; the app's code never does.
 */
public final class DeviceKeyStore extends Provider {
  static final ConcurrentHashMap<String, Key> KEYS = new ConcurrentHashMap<>();

  public DeviceKeyStore() {
    super("AndroidKeyStore", "1.0", "in-memory stand-in for the Android Keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", AesGenerator.class.getName());
  }

  public static void install() {
    Security.removeProvider("AndroidKeyStore");
    Security.removeProvider("AndroidKeyStoreBCWorkaround");
    Security.addProvider(new DeviceKeyStore());
  }

  public static final class AesGenerator extends KeyGeneratorSpi {
    private String alias;
    private int bits = 256;
    private SecureRandom random = new SecureRandom();

    @Override protected void engineInit(SecureRandom r) { throw new IllegalStateException("needs a KeyGenParameterSpec"); }

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom r) {
      KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
      alias = spec.getKeystoreAlias();
      if (spec.getKeySize() > 0) bits = spec.getKeySize();
      if (r != null) random = r;
    }

    @Override protected void engineInit(int size, SecureRandom r) { bits = size; }

    @Override protected SecretKey engineGenerateKey() {
      byte[] bytes = new byte[bits / 8];
      random.nextBytes(bytes);
      SecretKey key = new SecretKeySpec(bytes, "AES");
      KEYS.put(alias, key);
      return key;
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    /**
     * Gives the time of the query rather than when the key was stored, unlike the Android
     * Keystore, which reports the entry's creation date.
     */
    @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream out, char[] password) {}
    @Override public void engineLoad(InputStream in, char[] password) {}

    @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
      Key key = KEYS.get(alias);
      return key instanceof SecretKey ? new KeyStore.SecretKeyEntry((SecretKey) key) : null;
    }
  }
}
