/*
 * Turns compact image resources into MIDP Images. The constructor reads one resource verbatim into
 * the static palette. drawResource and loadImage rebuild each stream with the palette spliced in,
 * then decode it with Image.createImage.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLoader {
	/**
	 * This is shared by all instances and filled by the constructor, which must run before any
	 * load.
	 */
	static byte[] palette;
	ByteArrayOutputStream buffer;
	/**
	 * Reading raw copies the palette resource unchanged. On failure the palette stays unset.
	 */
	public ImageLoader(String src) {
		try {
			this.buffer = new ByteArrayOutputStream();
			this.readResource(src, true);
			palette = this.buffer.toByteArray();
			this.buffer.close();
		} catch (Exception e) {
		}
	}

	/**
	 * A null canvas decodes and discards the image. Otherwise it is drawn with its top-left corner
	 * at dstX, dstY. Errors are dropped.
	 */
	public final void drawResource(String src, Image canvas, int dstX, int dstY) {
		this.buffer = new ByteArrayOutputStream();
		try {
			this.readResource(src, false);
			if (canvas == null) {
				Image.createImage(this.buffer.toByteArray(), 0, this.buffer.size());
			} else {
				Image image = Image.createImage(this.buffer.toByteArray(), 0, this.buffer.size());
				canvas.getGraphics().drawImage(image, dstX, dstY, Graphics.TOP | Graphics.LEFT);
			}
			this.buffer.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null after printing the error if reading or decoding fails.
	 */
	public final Image loadImage(String src) {
		this.buffer = new ByteArrayOutputStream();
		try {
			this.readResource(src, false);
			Image result = Image.createImage(this.buffer.toByteArray(), 0, this.buffer.size());
			this.buffer.close();
			return result;
		} catch (Exception e) {
			System.out.println(e);
			return null;
		}
	}
	// Unless copying raw, writes the PNG signature first and splices the shared
	// palette chunk in after the first 25 bytes of the resource.
	private final void readResource(String src, boolean raw) {
		int remaining = 25;
		InputStream in = null;
		try {
			in = this.getClass().getResourceAsStream(src);
			if (!raw) {
				this.buffer.write(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 });
			}
			int c;
			while ((c = in.read()) >= 0) {
				this.buffer.write(c);
				// remaining stops at -1, so the palette goes in once, right after the 25th byte.
				if (remaining >= 0) {
					remaining--;
				}
				if (remaining == 0 && !raw) {
					this.buffer.write(palette, 0, palette.length);
					raw = true;
				}
			}
			in.close();
		} catch (IOException e) {
			System.out.println(e);
			try {
				in.close();
			} catch (IOException closeError) {
			}
		}
	}
}
