/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart.exports;

/**
 * Image export of a chart: holds the size of the image and its formats.
 */
public class ImageExport {

	private int width;
	private int height;

	/**
	 * Sets the size, in pixels, of the exported image.
	 */
	public void image(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public JPEGFormat getJPEG() {
		return new JPEGFormat(width, height);
	}
}
