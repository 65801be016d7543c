/*
 * Cuts a string to the longest prefix whose encoding in the named charset fits in a byte limit.
 */
package com.ralverio.companionutil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Utilities for character set.
 *
 */
public final class StringTruncator {
	/**
	 * Do nothing constructor.
	 */
	private StringTruncator() {
	}

	/**
	 * Truncate encoded string.
	 *
	 * @param value String
	 * @param maxEncodedBytes int
	 * @param encoding String
	 * @return string
	 */
	protected static final String truncate(String value, int maxEncodedBytes,
			String encoding) throws UnsupportedCharsetException, CharacterCodingException {
		Charset charset = Charset.forName(encoding);
		CharsetEncoder encoder = charset.newEncoder();
		// Quick exit when even the worst-case byte count fits: UTF-8 has maxBytesPerChar 3, so
		// "abcd" with limit 12 comes back unchanged.
		if (maxEncodedBytes >= encoder.maxBytesPerChar() * value.length()) {
			return value;
		}
		CharBuffer charBuffer = CharBuffer.wrap(new char[Math.min(value.length(),
				maxEncodedBytes)]);
		value.getChars(0, Math.min(value.length(), charBuffer.length()), charBuffer.array(), 0);
		charBuffer = encodeChunk(encoder, charBuffer, maxEncodedBytes);
		return charBuffer.toString();
	}

	/**
	 * Encode chunk.
	 *
	 * @param encoder CharsetEncoder
	 * @param seq CharBuffer
	 * @param maxEncodedBytes int
	 * @return charBuffer
	 */
	private static final CharBuffer encodeChunk(CharsetEncoder encoder, CharBuffer seq,
			int maxEncodedBytes) {
		if (maxEncodedBytes >= encoder.maxBytesPerChar() * seq.limit()) {
			return seq;
		}
		ByteBuffer buffer = ByteBuffer.allocate(maxEncodedBytes);
		encoder.reset();

		// Encoding stops with OVERFLOW at the first char that no longer fits, leaving seq's
		// position just past the last char encoded; flip() then sets the limit to that position
		// and rewinds, so toString() gives those chars only. Example: "hél" in UTF-8 with limit 3:
		// h and é fill three bytes, l overflows, and the result is "hé".
		CoderResult ret =
				(seq.hasRemaining()) ? encoder.encode(seq, buffer, true) : CoderResult.UNDERFLOW;
		if (ret.isUnderflow()) {
			ret = encoder.flush(buffer);
		}
		((Buffer) seq).flip();
		return seq;
	}
}
