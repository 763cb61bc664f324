/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart.exports;

/**
 * Export entry point of a chart.
 */
public class Export {

	private final ImageExport image = new ImageExport();

	public ImageExport getImage() {
		return image;
	}
}
