/*
 * Signs an order string with Rsa.sign using a freshly generated key pair, then checks the result
 * with the JDK's SHA1withRSA verifier and the pair's public key, and checks that an unusable key
 * string gives null.
 */
package com.sollavo.crazyad.alipay;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J36: an order string signed SHA1withRSA with a PKCS#8 private key, checked with the pair's public key. */
@RunWith(RobolectricTestRunner.class)
public class RsaTest {
	@Test
	public void signatureVerifiesWithThePublicKeyAndABadKeyGivesNull() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		// The subject is not ASCII, so verification passes only if Rsa.sign signs the UTF-8 bytes,
		// as checked below.
		String order = "partner=\"2088000000000000\"&out_trade_no=\"1001\"&subject=\"充值\"&total_fee=\"50\"";

		// getEncoded on an RSA private key gives PKCS#8 DER, which is passed in as standard
		// Base64.
		String signed = Rsa.sign(order, java.util.Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
		Signature check = Signature.getInstance("SHA1withRSA");
		check.initVerify(pair.getPublic());
		check.update(order.getBytes("UTF-8"));
		// Rsa.sign returns the signature as standard Base64.
		assertTrue(check.verify(java.util.Base64.getDecoder().decode(signed)));
		// A key string that cannot be read as the private key gives null instead of an exception.
		assertNull(Rsa.sign(order, "bm90IGEga2V5"));
	}
}
