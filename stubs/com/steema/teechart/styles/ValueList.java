/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart.styles;

import java.util.Arrays;

/**
 * A growing list of the numeric values of a series.
 */
public class ValueList {

	private double[] values = new double[16];
	private int count;

	/**
	 * Sets the value at the index; the list grows to hold it.
	 */
	public void setValue(int index, double value) {
		ensure(index + 1);
		values[index] = value;
		if (index >= count)
			count = index + 1;
	}

	void add(double value) {
		setValue(count, value);
	}

	double getValue(int index) {
		if (index < 0 || index >= count)
			throw new IndexOutOfBoundsException("Index " + index + ", count " + count);
		return values[index];
	}

	int getCount() {
		return count;
	}

	private void ensure(int size) {
		if (size > values.length)
			values = Arrays.copyOf(values, Math.max(size, values.length * 2));
	}
}
