/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart.styles;

/**
 * Shape of a point marker.
 */
public enum PointerStyle {
	RECTANGLE, CIRCLE, TRIANGLE, DIAMOND
}
