/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart.exports;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * JPEG export: writes a blank (white) image of the asked size.
 */
public class JPEGFormat {

	private final int width;
	private final int height;

	public JPEGFormat(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void save(String fileName) throws IOException {
		if (width <= 0 || height <= 0)
			throw new IOException("Invalid image size " + width + "x" + height);
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		try {
			g.setColor(java.awt.Color.WHITE);
			g.fillRect(0, 0, width, height);
		} finally {
			g.dispose();
		}
		if (!ImageIO.write(img, "jpg", new File(fileName)))
			throw new IOException("No JPEG writer available");
	}
}
