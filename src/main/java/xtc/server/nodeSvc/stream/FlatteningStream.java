package xtc.server.nodeSvc.stream;

import xtc.server.nodeSvc.DocumentException;

/**
 * Delivers, one after the other, the elements of the streams that getOutStream returns for the
 * elements of the input stream.
 * 
 * @param <I> the elements of the input stream
 * @param <O> the elements delivered
 */
public abstract class FlatteningStream<I, O> implements Stream<O> {
	private final Stream<? extends I> in;
	/**
	 * The stream of the current input element. It is null before the first hasNext and after an
	 * exhausted one is closed.
	 */
	private Stream<? extends O> out;

	public FlatteningStream(final Stream<? extends I> in) {
		this.in = in;
	}

	/**
	 * @return the stream of elements for the given input element
	 */
	protected abstract Stream<? extends O> getOutStream(I next) throws DocumentException;

	public boolean hasNext() throws DocumentException {
		// Skips input elements whose streams are empty, closing each exhausted stream before
		// fetching the next.
		while (out == null || !out.hasNext()) {
			if (out != null) {
				out.close();
				out = null;
			}
			if (!in.hasNext())
				return false;
			out = getOutStream(in.next());
		}
		return true;
	}

	public O next() throws DocumentException {
		if (!hasNext())
			throw new DocumentException("No more elements available.");
		// hasNext returned true, so out is set and has an element.
		return out.next();
	}

	public void close() {
		if (out != null) {
			out.close();
			out = null;
		}
		in.close();
	}
}
