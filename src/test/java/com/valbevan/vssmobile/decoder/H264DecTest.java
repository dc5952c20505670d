/*
 * Checks the H264Dec decoder against frames built by ShadowZlvss: a coloured frame decodes to its
 * width, height and an RGB565 image of that colour, while bytes that are not H.264, or a released
 * decoder, make DecoderNal return zero.
 */
package com.valbevan.vssmobile.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.vssmobile.stubs.ShadowZlvss;

import org.junit.Test;

public class H264DecTest {

	/**
	 * Reads pixel i of a little-endian RGB565 buffer, low byte first, so red sits in bits 11 to
	 * 15, green in bits 5 to 10 and blue in bits 0 to 4.
	 */
	private static int rgb565At(byte[] image, int i) {
		return (image[2 * i] & 0xff) | ((image[2 * i + 1] & 0xff) << 8);
	}

	@Test
	public void decodesAFrameToItsColourAndSize() {
		byte[] frame = ShadowZlvss.frameOf(0x0000ff);
		long decoder = H264Dec.InitDecoder();
		int[] out = new int[4];
		byte[] image = new byte[1280 * 792];
		assertTrue(H264Dec.DecoderNal(decoder, frame, frame.length, out, image) > 0);
		assertEquals(ShadowZlvss.WIDTH, out[2]);
		assertEquals(ShadowZlvss.HEIGHT, out[3]);
		// Since out[2] is the width, this picks row 120, column 160.
		int pixel = rgb565At(image, out[2] * 120 + 160);
		assertTrue("blue", (pixel & 0x1f) > 25);
		assertTrue("no red", (pixel >> 11) < 4);
		assertTrue("no green", ((pixel >> 5) & 0x3f) < 8);
		H264Dec.UninitDecoder(decoder);
	}

	@Test
	public void returnsZeroOnBytesThatAreNotH264() {
		long decoder = H264Dec.InitDecoder();
		byte[] junk = "not a video frame at all".getBytes();
		assertEquals(0, H264Dec.DecoderNal(decoder, junk, junk.length, new int[4], new byte[1280 * 792]));
		H264Dec.UninitDecoder(decoder);
		assertEquals(0, H264Dec.DecoderNal(decoder, ShadowZlvss.frameOf(0xff0000), 10, new int[4], new byte[16]));
	}
}
