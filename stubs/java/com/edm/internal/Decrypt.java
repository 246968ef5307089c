// Stand-in for the platform library's decipherer (com.edm.internal, not served): its cipher is Base64 of the UTF-8 text.
package com.edm.internal;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Decrypt {

	public static String getDeciphered(String text) {
		return text == null ? null : new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
	}
}
