package com.taldarix.util;

import java.nio.charset.Charset;

/**
 * Symmetric byte scrambling using a shared xor table and a per-instance MAC key.
 */
public class DeEnCode {
	private static final Charset charset=Charset.forName("UTF-8");
	private static char[] xorDiv = { };
	private  char[] macKey ={ };

	public byte[] encode(String enc) {
		byte[] pSrc = enc.getBytes(charset);
		byte[] pOutPut = new byte[pSrc.length];
		byte t = (byte) (pSrc[0] ^ macKey[0]);
		t = (byte) (xorDiv[0] ^ t);
		pOutPut[0] = t;

		// forward pass: each byte is chained to the previous output byte
		for (int i = 1; i < pSrc.length; i++) {
			int index = t & 0xFF;
			t = (byte) (pSrc[i] ^ xorDiv[index]);

			byte t2 = (byte) (index & 7);
			if (t2 < 3) {
				t = (byte) (macKey[t2] ^ t);
			} else if (t2 < 6) {
				t = (byte) (macKey[t2] + t);
			}
			pOutPut[i] = t;
		}
		t = pOutPut[0];

		// backward pass over the already scrambled bytes
		for (int i = pSrc.length - 1; i >= 1; i--) {
			int index = (t ^ 0xFF) & 0xFF;
			t = (byte) (pOutPut[i] ^ xorDiv[index]);
			pOutPut[i] = t;
		}
		return pOutPut;
	}

	public String decode(byte[] pSrc) {
		byte[] pOutPut = new byte[pSrc.length];

		pOutPut[0] = (byte) (pSrc[0] ^ macKey[0]);
		pOutPut[0] = (byte) (pOutPut[0] ^ xorDiv[0]);
		byte t = pSrc[0];

		for (int i = pSrc.length - 1; i >= 1; i--) {
			int index = (t ^ 0xFF) & 0xFF;
			t = pSrc[i];
			pOutPut[i] = (byte) (xorDiv[index] ^ t);
		}
		int index = (pSrc[0] & 0xFF);
		for (int i = 1; i < pSrc.length; i++) {
			index &= 0xFF;
			t = (byte) (pOutPut[i] & 0xFF);
			byte t2 = (byte) (index & 7);
			if (t2 < 3) {
				t = (byte) (macKey[t2] ^ t);
			} else if (t2 < 6) {
				t = (byte) (t - macKey[t2]);
			}
			t = (byte) (xorDiv[index] ^ t);
			index = pOutPut[i];
			pOutPut[i] = t;
		}

		return new String(pOutPut, charset);
	}

	
	public char[] getMacKey() {
		return macKey;
	}


	public void setMacKey(char[] macKey) {
		this.macKey = macKey;
	}

}
