package com.other;

import org.apache.commons.codec.digest.UnixCrypt;

/**
 * The traditional DES-based Unix crypt(3), used for passwords stored by older versions. A salt of
 * fewer than two characters is filled up with 'A', so the empty salt gives hashes starting "AA".
 */
public class LegacyCrypt
{
	public static String crypt(String salt, String password)
	{
		while (salt.length() < 2)
		{
			salt += "A";
		}
		// crypt(3) uses only the first two salt characters, which is why shorter salts are padded.
		return UnixCrypt.crypt(password, salt);
	}
}
