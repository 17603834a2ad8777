/*
 * Wraps a byte array with a logical length: writes go straight into the array, while string reads
 * and getDataInBytes stop at length.
 */
package com.me.osd.server.tftp;

import java.util.Arrays;

/**
 * A TFTP packet buffer: big-endian shorts and 0-terminated strings.
 */
class UdpData {
	byte[] bytes;
	private int length;

	UdpData(int size) {
		this(new byte[size]);
	}

	UdpData(byte[] data) {
		this(data, data.length);
	}

	UdpData(byte[] data, int length) {
		bytes = data;
		this.length = length;
	}

	void put(int offset, short value) {
		bytes[offset] = (byte) (value >> 8);
		bytes[offset + 1] = (byte) value;
	}

	void put(int offset, String value) {
		// Uses the platform charset, and the array needs room for the bytes plus the zero.
		byte[] str = value.getBytes();
		System.arraycopy(str, 0, bytes, offset, str.length);
		bytes[offset + str.length] = 0;
	}

	short get(int offset) {
		// Big-endian and signed: bytes FF FE give -2, which getBlockNo turns into 65534.
		return (short) ((bytes[offset] << 8) | (bytes[offset + 1] & 0xff));
	}

	String get(int offset, byte terminator) {
		int end = offset;
		// With no terminator the string runs to length.
		while (end < length && bytes[end] != terminator) {
			end++;
		}
		return new String(bytes, offset, end - offset);
	}

	int getBlockNo(int offset) {
		return get(offset) & 0xffff;
	}

	byte[] getDataInBytes(int offset) {
		return Arrays.copyOfRange(bytes, offset, length);
	}
}
