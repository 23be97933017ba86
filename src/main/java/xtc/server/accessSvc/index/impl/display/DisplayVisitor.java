package xtc.server.accessSvc.index.impl.display;

import java.io.PrintStream;

import xtc.server.accessSvc.index.IndexVisitor;
import xtc.server.accessSvc.index.impl.IndexOperationException;
import xtc.server.accessSvc.index.impl.page.PageContext;

/**
 * Prints the pages of an index while it is traversed: for each page its kind and links, then its
 * separators (with the pages below them) or entries, keys and values in the form of the key and
 * value types.
 */
public class DisplayVisitor implements IndexVisitor {

	private final PrintStream out;
	private final boolean showValues;

	/**
	 * @param showValues whether the values of the entries are printed too
	 */
	public DisplayVisitor(final PrintStream out, final boolean showValues) {
		this.out = out;
		this.showValues = showValues;
	}

	@Override
	public void start() {
	}

	@Override
	public void end() {
		// Output may stay buffered until this flush.
		out.flush();
	}

	@Override
	public void visitTreePage(final PageContext page) throws IndexOperationException {
		out.println(String.format("Tree page %s (height %s, %s separators, %s bytes free)", page.getPageID(),
				page.getHeight(), page.getEntryCount(), page.getFreeSpace()));
		// Position -1 is the child before the first separator.
		out.println(String.format("  -> %s", page.getChildPageID(-1)));
		for (int i = 0; i < page.getEntryCount(); i++) {
			final byte[] value = page.getValue(i);
			out.println(String.format("  %s%s -> %s", page.getKeyType().valueToString(page.getKey(i)),
					(value != null) ? " | " + page.getValueType().valueToString(value) : "", page.getChildPageID(i)));
		}
	}

	@Override
	public void visitLeafPage(final PageContext page, final boolean complete) throws IndexOperationException {
		out.println(String.format("Leaf page %s (%s entries, %s bytes free, previous %s, next %s)",
				page.getPageID(), page.getEntryCount(), page.getFreeSpace(), page.getPreviousPageID(),
				page.getNextPageID()));
		for (int i = 0; i < page.getEntryCount(); i++) {
			final String key = page.getKeyType().valueToString(page.getKey(i));
			if (!showValues) {
				out.println("  " + key);
			} else if (page.isExternalValue(i)) {
				out.println(String.format("  %s -> (overflow pages)", key));
			} else {
				out.println(String.format("  %s -> %s", key, page.getValueType().valueToString(page.getValue(i))));
			}
		}
	}
}
