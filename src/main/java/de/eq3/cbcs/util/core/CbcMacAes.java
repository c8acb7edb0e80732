package de.eq3.cbcs.util.core;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 of the network key exchange. The scheme (the transceiver's key backup uses it too):
 * - nonce (getNetworkKeyExchangeNonce): 13 bytes, the last bytes of the SGTIN and then the given
 *   nonce (a 4-byte nonce takes the SGTIN's last 9 bytes; a 13-byte nonce stays as it is);
 * - encryptOrDecrypt: AES counter mode, the first counter block is the nonce filled up with zero
 *   bytes to 16, counted up as a big-endian number for each further block;
 * - calculateMIC: the first 4 bytes of the AES-CBC-MAC (zero IV, zero padding to whole blocks) of
 *   the nonce followed by the data's encryption under the same key and nonce, so a receiver can
 *   check the MIC of what it received before decrypting it;
 * - the old exchange: encryptNetworkKey is encryptOrDecrypt with the SGTIN nonce,
 *   xorDataWithEncryptedData is encryptOrDecrypt with a nonce of up to 16 bytes.
 */
public final class CbcMacAes {

	private static final int NONCE_LENGTH = 13;

	private CbcMacAes() {
	}

	public static byte[] getNetworkKeyExchangeNonce(byte[] sgtin, byte[] nonce) throws InvalidParameterLengthException {
		// The number of bytes taken from the SGTIN's end, e.g. 13 - 4 = 9 for a 4-byte nonce.
		int fromSgtin = NONCE_LENGTH - nonce.length;
		if (fromSgtin < 0 || sgtin.length < fromSgtin) {
			throw new InvalidParameterLengthException("nonce longer than 13 bytes or SGTIN too short");
		}
		// The end index runs past the SGTIN, so the copy is always 13 bytes long: fromSgtin SGTIN
		// bytes, then zeros that the nonce overwrites.
		byte[] result = Arrays.copyOfRange(sgtin, sgtin.length - fromSgtin, sgtin.length + nonce.length);
		System.arraycopy(nonce, 0, result, fromSgtin, nonce.length);
		return result;
	}

	public static byte[] encryptOrDecrypt(byte[] key, byte[] data, byte[] nonce) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException,
			InvalidParameterLengthException {
		if (nonce.length > 16) {
			throw new InvalidParameterLengthException("nonce longer than 16 bytes");
		}
		Cipher aes = aes(key);
		// A nonce shorter than 16 bytes is padded with zeros at the end; this is the first counter
		// block.
		byte[] counter = Arrays.copyOf(nonce, 16);
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i += 16) {
			// ECB without padding on exactly one block encrypts just the counter.
			byte[] stream = aes.doFinal(counter);
			// A short last block uses only as many stream bytes as remain, so the output is as
			// long as the input and the same call decrypts.
			for (int j = i; j < Math.min(i + 16, data.length); j++) {
				result[j] = (byte) (data[j] ^ stream[j - i]);
			}
			// Adds one to byte 15 and carries left while a byte wraps to 0; a counter of all 0xFF
			// wraps to all zeros.
			for (int k = 15; k >= 0 && ++counter[k] == 0; k--) {
				// carry into the next byte
			}
		}
		return result;
	}

	public static byte[] calculateMIC(byte[] key, byte[] data, byte[] nonce) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException,
			InvalidParameterLengthException {
		byte[] encrypted = encryptOrDecrypt(key, data, nonce);
		// Rounds up to whole blocks with zero fill, e.g. a 13-byte nonce and 16 data bytes give
		// 29, so 32.
		byte[] message = Arrays.copyOf(nonce, (nonce.length + encrypted.length + 15) / 16 * 16);
		System.arraycopy(encrypted, 0, message, nonce.length, encrypted.length);
		Cipher aes = aes(key);
		// The zero IV of the MAC.
		byte[] chain = new byte[16];
		for (int i = 0; i < message.length; i += 16) {
			for (int j = 0; j < 16; j++) {
				chain[j] ^= message[i + j];
			}
			chain = aes.doFinal(chain);
		}
		return Arrays.copyOf(chain, 4);
	}

	public static byte[] encryptNetworkKey(byte[] sgtin, byte[] nonce, byte[] oneTimeKey, byte[] networkKey)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException, InvalidParameterLengthException {
		// The nonce may be at most 13 bytes here, or getNetworkKeyExchangeNonce throws.
		return encryptOrDecrypt(oneTimeKey, networkKey, getNetworkKeyExchangeNonce(sgtin, nonce));
	}

	/**
	 * Arguments come in the order nonce, key, data, unlike encryptOrDecrypt.
	 */
	public static byte[] xorDataWithEncryptedData(byte[] nonce, byte[] key, byte[] data) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException,
			InvalidParameterLengthException {
		return encryptOrDecrypt(key, data, nonce);
	}

	private static Cipher aes(byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		// A new Cipher per call, so calls share no cipher state; the key must be 16, 24 or 32
		// bytes or init throws InvalidKeyException.
		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return aes;
	}
}
