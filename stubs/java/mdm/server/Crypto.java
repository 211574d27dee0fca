package mdm.server;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's parameter encryption: AES/CBC/PKCS5 with key = IV = the key string's UTF-8 bytes,
 * zero-padded or cut to 16, in Base64. The fragments use the first key string, BaseActivity and
 * SyncAdapter the second; a parameter is accepted in either.
 */
public final class Crypto {

	public static final String FRAGMENT_KEY = "YOUR_AES_KEY";
	public static final String ACTIVITY_KEY = "ENCRYPTION_KEY_PLACEHOLDER";

	private Crypto() {
	}

	private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
		byte[] k = new byte[16];
		byte[] b = key.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(b, 0, k, 0, Math.min(16, b.length));
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
		return c;
	}

	public static String encrypt(String plain, String key) {
		try {
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The plain text of a Base64 value (line breaks allowed) under either key, or null. */
	public static String decrypt(String value) {
		if (value == null)
			return null;
		byte[] data;
		try {
			data = Base64.getDecoder().decode(value.replaceAll("[\\r\\n\\t]", "").replace(' ', '+'));
		} catch (IllegalArgumentException e) {
			return null;
		}
		for (String key : new String[]{FRAGMENT_KEY, ACTIVITY_KEY}) {
			try {
				String s = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
						.onUnmappableCharacter(CodingErrorAction.REPORT)
						.decode(ByteBuffer.wrap(cipher(Cipher.DECRYPT_MODE, key).doFinal(data))).toString();
				if (s.chars().noneMatch(ch -> ch < 0x20 && ch != ' '))
					return s;
			} catch (Exception e) {
				// wrong key: try the next
			}
		}
		return null;
	}

	/** Lowercase hex MD5 of the UTF-8 bytes, as BaseFragment.MD5 gives it. */
	public static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				b.append(String.format("%02x", x));
			return b.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
