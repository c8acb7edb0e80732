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
 * AES in counter mode and its CBC-MAC, as the network key exchange uses them: the counter block
 * is the nonce padded with zero bytes and counted up big-endian; the MIC is the first 4 bytes of
 * the CBC-MAC (zero IV, zero padding) of nonce + data.
 */
public final class CbcMacAes {

	private CbcMacAes() {
	}

	/** The network key encrypted under the one-time key, with the exchange nonce of device and nonce. */
	public static byte[] encryptNetworkKey(byte[] sgtin, byte[] nonce, byte[] oneTimeKey, byte[] networkKey)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException, InvalidParameterLengthException {
		return encryptOrDecrypt(oneTimeKey, networkKey, getNetworkKeyExchangeNonce(sgtin, nonce));
	}

	/** data XOR the AES block of the nonce under key. */
	public static byte[] xorDataWithEncryptedData(byte[] nonce, byte[] key, byte[] data) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		byte[] block = aes(key, Arrays.copyOf(nonce, 16));
		byte[] result = data.clone();
		for (int i = 0; i < result.length; i++) {
			result[i] ^= block[i % 16];
		}
		return result;
	}

	/** 13 bytes: the last 9 bytes of the 12-byte SGTIN and the 4-byte nonce. */
	public static byte[] getNetworkKeyExchangeNonce(byte[] sgtin, byte[] nonce) throws InvalidParameterLengthException {
		ByteArrayUtils.validateParameterLength(sgtin, 12, "SGTIN");
		ByteArrayUtils.validateParameterLength(nonce, 4, "Nonce");
		byte[] exchangeNonce = Arrays.copyOfRange(sgtin, 3, 16);
		System.arraycopy(nonce, 0, exchangeNonce, 9, 4);
		return exchangeNonce;
	}

	public static byte[] calculateMIC(byte[] key, byte[] data, byte[] nonce) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		byte[] message = Arrays.copyOf(nonce, (nonce.length + data.length + 15) / 16 * 16);
		System.arraycopy(data, 0, message, nonce.length, data.length);
		byte[] chain = new byte[16];
		for (int offset = 0; offset < message.length; offset += 16) {
			for (int i = 0; i < 16; i++) {
				chain[i] ^= message[offset + i];
			}
			chain = aes(key, chain);
		}
		return Arrays.copyOf(chain, 4);
	}

	/** AES-CTR: encrypts and decrypts alike. */
	public static byte[] encryptOrDecrypt(byte[] key, byte[] data, byte[] nonce) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		byte[] counter = Arrays.copyOf(nonce, 16);
		byte[] result = data.clone();
		for (int offset = 0; offset < result.length; offset += 16) {
			byte[] stream = aes(key, counter);
			for (int i = offset; i < Math.min(offset + 16, result.length); i++) {
				result[i] ^= stream[i - offset];
			}
			for (int i = 15; i >= 0; i--) {
				if (++counter[i] != 0) {
					break;
				}
			}
		}
		return result;
	}

	private static byte[] aes(byte[] key, byte[] block) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(block);
	}
}
