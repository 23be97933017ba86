/*
 * Checked exception thrown by BottomUpTransformer.expand when a variable-arity plan's input count
 * cannot be determined.
 */
package xtc.server.xmlSvc2.optimizer.transformer;

public class CombinationException extends Exception {

		public CombinationException() {}

		public CombinationException(String arg0, Throwable arg1) {
			super(arg0, arg1);
			
		}

		public CombinationException(String arg0) {
			super(arg0);
			
		}

		public CombinationException(Throwable arg0) {
			super(arg0);
			
		}
}
