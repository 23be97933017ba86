package xtc.server.util.path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A simple path: a list of steps, each an axis and a value (a name, a vocabulary ID, or null for
 * any node). Its string form writes each step as its axis ("/", "//", "/@", "//@" or "/parent::")
 * followed by the value ("*" for any), e.g. "//bib/book/@year". A path never changes: the step
 * methods return a longer copy.
 * 
 * @param <E> type of the step values
 */
public class Path<E> {

	public enum Axis {
		CHILD("/"), DESC("//"), CHILD_ATTRIBUTE("/@"), DESC_ATTRIBUTE("//@"), PARENT("/parent::");

		private final String text;

		private Axis(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}
	}

	public static class Step<E> {
		private final Axis axis;

		private final E value;

		public Step(Axis axis, E value) {
			this.axis = axis;
			this.value = value;
		}

		public Axis getAxis() {
			return axis;
		}

		/**
		 * @return the value of the step, null for any node
		 */
		public E getValue() {
			return value;
		}

		@Override
		public String toString() {
			return axis.getText() + (value == null ? "*" : value.toString());
		}
	}

	private final List<Step<E>> steps;

	public Path() {
		steps = Collections.emptyList();
	}

	private Path(List<Step<E>> steps) {
		this.steps = steps;
	}

	public List<Step<E>> steps() {
		return Collections.unmodifiableList(steps);
	}

	private Path<E> add(Axis axis, E value) {
		// The steps are copied into a new list, so this path and every path built from it stay
		// unchanged.
		List<Step<E>> longer = new ArrayList<Step<E>>(steps);
		longer.add(new Step<E>(axis, value));
		return new Path<E>(longer);
	}

	public Path<E> descendant(E value) {
		return add(Axis.DESC, value);
	}

	/**
	 * Reads the string form (see the class comment); "*" reads as null (any node).
	 * 
	 * @throws IllegalArgumentException if the text is no such path
	 */
	public static Path<String> parse(String text) {
		// Empty text gives the empty path.
		Path<String> path = new Path<String>();
		int pos = 0;
		while (pos < text.length()) {
			Axis axis;
			// Longer axis texts must be tested before their prefixes. Otherwise "/parent::x" would
			// read as "/" with value "parent::x", and "//@year" as "//" with value "@year".
			if (text.startsWith(Axis.PARENT.getText(), pos))
				axis = Axis.PARENT;
			else if (text.startsWith(Axis.DESC_ATTRIBUTE.getText(), pos))
				axis = Axis.DESC_ATTRIBUTE;
			else if (text.startsWith(Axis.DESC.getText(), pos))
				axis = Axis.DESC;
			else if (text.startsWith(Axis.CHILD_ATTRIBUTE.getText(), pos))
				axis = Axis.CHILD_ATTRIBUTE;
			else if (text.startsWith(Axis.CHILD.getText(), pos))
				axis = Axis.CHILD;
			else
				throw new IllegalArgumentException("Not a path: " + text);
			pos += axis.getText().length();
			// A value ends at the next '/', so a value can never contain '/'. For example,
			// "//bib/book/@year" gives DESC bib, CHILD book, CHILD_ATTRIBUTE year.
			int end = text.indexOf('/', pos);
			if (end == -1)
				end = text.length();
			// Spaces around a value are dropped, so "/ a " gives "a".
			String value = text.substring(pos, end).trim();
			if (value.length() == 0)
				throw new IllegalArgumentException("Step without a name in path: " + text);
			// toString writes a null value back as "*".
			path = path.add(axis, value.equals("*") ? null : value);
			pos = end;
		}
		return path;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (Step<E> step : steps)
			text.append(step);
		return text.toString();
	}
}
