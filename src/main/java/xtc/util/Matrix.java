package xtc.util;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A table of values with named rows and named columns, printed as text.
 * 
 * @param <R> type of the row names
 * @param <C> type of the column names
 * @param <V> type of the values
 */
public class Matrix<R, C, V> {

	private final List<C> columns = new ArrayList<C>();

	private final List<R> rows = new ArrayList<R>();

	/** values.get(row).get(column), null where a value is missing */
	private final List<List<V>> values = new ArrayList<List<V>>();

	/**
	 * Adds a column at the right.
	 * 
	 * @param columnValues its values, from the first row on (may be shorter than the rows)
	 */
	public void addColumn(C column, V[] columnValues) {
		// Every row list must hold exactly columns.size() values; dump relies on it. Extra
		// columnValues are dropped, short ones padded with null. With no rows yet, columnValues is
		// not read.
		columns.add(column);
		for (int i = 0; i < rows.size(); i++)
			values.get(i).add(i < columnValues.length ? columnValues[i] : null);
	}

	/**
	 * Adds a row at the bottom.
	 * 
	 * @param rowValues its values, in the order of the columns
	 */
	public void addRow(R row, V[] rowValues) {
		rows.add(row);
		// Same rule as addColumn: extra rowValues are dropped and missing ones become null.
		List<V> line = new ArrayList<V>(columns.size());
		for (int i = 0; i < columns.size(); i++)
			line.add(i < rowValues.length ? rowValues[i] : null);
		values.add(line);
	}

	/**
	 * @return a header line with the column names, then one line a row with its name and its
	 *         values, all separated by separator; numbers are written with format, missing values
	 *         stay empty
	 */
	public String dump(NumberFormat format, String separator) {
		StringBuilder out = new StringBuilder();
		// Each name is preceded by the separator, so the header's first cell, above the row names,
		// stays empty and names line up with values.
		for (C column : columns)
			out.append(separator).append(column);
		out.append('\n');
		for (int i = 0; i < rows.size(); i++) {
			out.append(rows.get(i));
			for (V value : values.get(i)) {
				out.append(separator);
				// Numbers go through format. Other values use toString. Null leaves an empty cell
				// but still gets its separator.
				if (value instanceof Number)
					out.append(format.format(value));
				else if (value != null)
					out.append(value);
			}
			out.append('\n');
		}
		return out.toString();
	}
}
