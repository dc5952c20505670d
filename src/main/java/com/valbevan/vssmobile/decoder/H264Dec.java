package com.valbevan.vssmobile.decoder;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

// H.264 decoder of the players: Annex B data in, RGB565 pictures out
public class H264Dec {
	private static final int MAX_WIDTH = 1920;
	private static final int MAX_HEIGHT = 1088;

	private static final Map<Long, H264Decoder> decoders = new HashMap<Long, H264Decoder>();
	private static final Map<Long, byte[][]> buffers = new HashMap<Long, byte[][]>();
	private static long nextHandle = 1;

	public synchronized static long InitDecoder() {
		long handle = nextHandle++;
		decoders.put(handle, new H264Decoder());
		buffers.put(handle, Picture.create(MAX_WIDTH, MAX_HEIGHT, ColorSpace.YUV420J).getData());
		return handle;
	}

	public synchronized static void UninitDecoder(long handle) {
		decoders.remove(handle);
		buffers.remove(handle);
	}

	// Decodes one frame into image (RGB565); out[2] and out[3] get its width and height.
	// Returns the size of the picture in bytes, 0 when no picture came out.
	public static int DecoderNal(long handle, byte[] data, int len, int[] out, byte[] image) {
		H264Decoder decoder;
		byte[][] buffer;
		synchronized (H264Dec.class) {
			decoder = decoders.get(handle);
			buffer = buffers.get(handle);
		}
		if (decoder == null || data == null || len <= 0) {
			return 0;
		}
		Picture picture;
		try {
			picture = decoder.decodeFrame(ByteBuffer.wrap(data, 0, len), buffer);
		} catch (RuntimeException e) {
			return 0;
		}
		if (picture == null) {
			return 0;
		}
		int width = picture.getCroppedWidth();
		int height = picture.getCroppedHeight();
		if (width * height * 2 > image.length) {
			return 0;
		}
		Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
		ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
		byte[] pixels = rgb.getData()[0];
		int stride = picture.getWidth();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = (y * stride + x) * 3;
				int r = pixels[i] + 128;
				int g = pixels[i + 1] + 128;
				int b = pixels[i + 2] + 128;
				int rgb565 = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
				int o = (y * width + x) * 2;
				image[o] = (byte) rgb565;
				image[o + 1] = (byte) (rgb565 >> 8);
			}
		}
		out[2] = width;
		out[3] = height;
		return width * height * 2;
	}
}
