package xtc.server.nodeSvc;

import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import xtc.server.nodeSvc.parser.StreamSubtreeProcessor;
import xtc.server.nodeSvc.parser.SubtreeListener;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Writes the nodes it receives as XML text. The start tag of an element is closed when the first
 * node after its attributes arrives, so an element without content is written as empty element.
 */
public class SubtreePrinter implements SubtreeListener<PalNode<?>> {

	private final PrintWriter out;

	/** Whether each element starts on a new line, indented by its depth. */
	private final boolean prettyPrint;

	/** Whether the start tag of the current element is not closed yet. */
	private boolean startTagOpen = false;

	/** Whether the last thing written was the content of an element. */
	private boolean hadText = false;

	private int depth = 0;

	public SubtreePrinter(final PrintWriter out, final boolean prettyPrint) {
		this.out = out;
		this.prettyPrint = prettyPrint;
	}

	/**
	 * Writes the subtree of the node (for a document node, the whole document).
	 */
	public static void print(final XTCtransaction transaction, final PalNode<?> node, final PrintWriter out)
			throws DocumentException {
		new StreamSubtreeProcessor<PalNode<?>>(node.getSubtree(transaction), new SubtreePrinter(out, false))
				.process(transaction);
		out.flush();
	}

	/**
	 * Writes the subtree of the node (for a document node, the whole document) in UTF-8.
	 */
	public static void print(final XTCtransaction transaction, final PalNode<?> node, final PrintStream out)
			throws DocumentException {
		// The writer is flushed but never closed, because closing it would also close the caller's
		// stream. UTF-8 is fixed here, whatever the platform default charset is.
		final PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
		print(transaction, node, writer);
		// Only this PrintStream variant ends the output with a line break after the last tag.
		writer.println();
		writer.flush();
	}

	private void closeStartTag() {
		if (startTagOpen) {
			out.print('>');
			startTagOpen = false;
		}
	}

	private void indent() {
		// Nothing is inserted after text, so pretty printing never adds whitespace inside mixed
		// content. The first node at depth 0 gets no leading line break.
		if (prettyPrint && !hadText) {
			if (depth > 0 || startTagOpen)
				out.println();
			for (int i = 0; i < depth; i++)
				out.print("  ");
		}
	}

	@Override
	public void begin(final XTCtransaction transaction) throws DocumentException {
		startTagOpen = false;
		hadText = false;
		depth = 0;
	}

	@Override
	public void end(final XTCtransaction transaction) throws DocumentException {
		closeStartTag();
		out.flush();
	}

	@Override
	public void fail(final XTCtransaction transaction) throws DocumentException {
		out.flush();
	}

	@Override
	public void beginSubtree(final XTCtransaction transaction) throws DocumentException {
	}

	@Override
	public void endSubtree(final XTCtransaction transaction) throws DocumentException {
	}

	@Override
	public <T extends PalNode<?>> void startElement(final XTCtransaction transaction, final T node)
			throws DocumentException {
		// The pending start tag is closed first, so its '>' comes before the line break that
		// indent writes.
		closeStartTag();
		indent();
		out.print('<');
		out.print(node.getName(transaction));
		startTagOpen = true;
		hadText = false;
		depth++;
	}

	@Override
	public <T extends PalNode<?>> void endElement(final XTCtransaction transaction, final T node)
			throws DocumentException {
		// Depth is lowered before indenting, so the end tag lines up with its start tag. An
		// element that received nothing after its attributes is closed as "/>".
		depth--;
		if (startTagOpen) {
			out.print("/>");
			startTagOpen = false;
		} else {
			indent();
			out.print("</");
			out.print(node.getName(transaction));
			out.print('>');
		}
		// Resetting hadText lets a following sibling start on its own line again.
		hadText = false;
	}

	@Override
	public <T extends PalNode<?>> void attribute(final XTCtransaction transaction, final T node)
			throws DocumentException {
		if (!startTagOpen) {
			// an attribute without its element: written as name="value"
			out.print(node.getName(transaction));
			out.print("=\"");
			out.print(escape(node.getValue(transaction), true));
			out.print('"');
			return;
		}
		out.print(' ');
		out.print(node.getName(transaction));
		out.print("=\"");
		out.print(escape(node.getValue(transaction), true));
		out.print('"');
	}

	@Override
	public <T extends PalNode<?>> void text(final XTCtransaction transaction, final T node)
			throws DocumentException {
		closeStartTag();
		out.print(escape(node.getValue(transaction), false));
		// The next tag stays on the same line, so text content is written exactly as given.
		hadText = true;
	}

	@Override
	public <T extends PalNode<?>> void comment(final XTCtransaction transaction, final T node)
			throws DocumentException {
		closeStartTag();
		indent();
		out.print("<!--");
		out.print(node.getValue(transaction));
		out.print("-->");
	}

	@Override
	public <T extends PalNode<?>> void processingInstruction(final XTCtransaction transaction, final T node)
			throws DocumentException {
		closeStartTag();
		indent();
		out.print("<?");
		out.print(node.getValue(transaction));
		out.print("?>");
	}

	/**
	 * Escapes the characters that cannot stand in XML text (or in an attribute value).
	 */
	static String escape(final String value, final boolean attribute) {
		// A null value is written as nothing.
		if (value == null)
			return "";
		// The builder is created only at the first character that needs replacing; if there is
		// none, the input string itself is returned. For example, "a<b" gives "a&lt;b", and "ab"
		// comes back unchanged.
		StringBuilder escaped = null;
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			final String replacement;
			switch (c) {
			case '&':
				replacement = "&amp;";
				break;
			case '<':
				replacement = "&lt;";
				break;
			case '>':
				replacement = "&gt;";
				break;
			case '"':
				// Quote, line feed and tab are escaped only in attribute values, where a quote
				// would end the value and an XML parser would turn literal whitespace into a
				// space.
				replacement = attribute ? "&quot;" : null;
				break;
			case '\n':
				replacement = attribute ? "&#10;" : null;
				break;
			case '\t':
				replacement = attribute ? "&#9;" : null;
				break;
			case '\r':
				// A carriage return is escaped everywhere, because XML parsers rewrite literal
				// line ends and it would not read back as written.
				replacement = "&#13;";
				break;
			default:
				replacement = null;
			}
			if (replacement != null) {
				if (escaped == null)
					escaped = new StringBuilder(value.length() + 16).append(value, 0, i);
				escaped.append(replacement);
			} else if (escaped != null) {
				escaped.append(c);
			}
		}
		return (escaped != null) ? escaped.toString() : value;
	}
}
