/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart.drawing;

/**
 * Dash pattern of a pen.
 */
public enum DashStyle {
	SOLID, DASH, DOT, DASHDOT, DASHDOTDOT
}
