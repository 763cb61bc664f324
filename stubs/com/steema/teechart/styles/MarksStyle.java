/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart.styles;

/**
 * What the mark of each point shows.
 */
public enum MarksStyle {
	VALUE, PERCENT, LABEL, LABELPERCENT, LABELVALUE, LEGEND, PERCENTTOTAL, LABELPERCENTTOTAL, XVALUE, XY
}
