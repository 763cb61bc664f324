/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart.drawing;

/**
 * An RGB colour.
 */
public class Color {

	public static final Color BLACK = new Color(0x000000);
	public static final Color WHITE = new Color(0xFFFFFF);

	private final int rgb;

	public Color(int rgb) {
		this.rgb = rgb & 0xFFFFFF;
	}

	/**
	 * Colour from a hexadecimal code "RRGGBB", optionally led by '#' or "0x".
	 */
	public static Color fromCode(String code) {
		String hex = code.trim();
		if (hex.startsWith("#"))
			hex = hex.substring(1);
		else if (hex.startsWith("0x") || hex.startsWith("0X"))
			hex = hex.substring(2);
		return new Color(Integer.parseInt(hex, 16));
	}
}
