package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Base class for BuiltIn Functions.<br/>
 * Every Built-In function should implement the methods provided in this class.
 * 
 */
public abstract class AbstractBuiltInFunction implements Function {
  // The name of the function. Function should start with one the namespaces
  // specified by XTC.
  protected String functionName;
  // The number of parameters expected by the function. Set this to -1 for
  // variable number of parameters.
  protected int numberOfParameters;
  // The static types of each of the parameters
  protected XTCxqueryType[] argumentTypes;
  // Parameter list
  protected PalItem palArguments[];

  /**
   * Returns the name of the function implemented by this class. The function
   * name should start with one of the namespaces specified by XTC.
   * 
   * @return String, the name of the function implemented.
   */
  public String getName() {
    return functionName;
  }

  /**
   * Checks whether the given number of parameters are a valid number for this
   * function to be called with. This method should be overridden by functions
   * that don't know their number of parameters in advance (i.e. fn:concat).
   * <br/>
   * By default this method checks that the number of parameters are the same
   * as the <code>numberOfParameters</code> field.
   * 
   * @param arguments The number of parameters to check validity.
   * @return boolean, true if the given number of parameters are valid,
   *         otherwise false is returned.
   */
  public boolean checkParameterCount(int arguments) {
    // Only an exact match passes. A variadic function that sets numberOfParameters to -1 must
    // override this method, because no real argument count equals -1.
    if (numberOfParameters == arguments) {
      return true;
    }
    return false;
  }

  /**
   * Sets the static types of arguments of this function call
   * 
   * @param argumentTypes The types of the arguments for this function call
   */
  public void setArgumentTypes(XTCxqueryType[] argumentTypes) {
    // The array is stored as given. getStaticType implementations later check its length to
    // validate arity.
    this.argumentTypes = argumentTypes;
 
  }

  /**
   * Returns an array with "arguments" number of items indicating whether or not
   * the argument in that position should be atomized.
   * 
   * @param arguments The number of arguments to apply this method to
   * @return boolean[], atomization flag for the arguments. If element i is true,
   *         node data should be extracted from the i-th argument
   */
  public boolean[] requiresAtomization(int arguments) {
    // Null means no argument is atomized. Functions that need node data extracted override this
    // and return one flag per argument.
    return null;

  }

  /**
   * Return the static type of this function.
   * 
   * @param context The static context for this XQuery
   * @return XTCxqueryType that denotes the inferred static type of this function
   * @throws XQueryException
   */
  public abstract XTCxqueryType getStaticType(XTCxqueryContext context)
      throws XQueryException;

  /**
   * Sets the evaluated parameters for this function call. Must be called
   * before calling <code>evaluate()</code>. Calling
   * <code>setArguments()</code> will reset any previous call.
   * 
   * @param arguments an array of <code>PalItems</code> that correspond to the
   *          evaluated parameters of this function.
   */
  public void setArguments(PalItem[] arguments) {
    // The array is stored as given. evaluate reads it by index, so it must hold at least as many
    // items as the function reads.
    palArguments = arguments;
  }


  /**
   * Evaluates the function. Any parameters required must be set by calling
   * <code>setArguments(PalItem[] arguments)</code> before calling this
   * method.
   * 
   * @param context The current static and dynamic context
   * @return The result of evaluating this function with the given arguments.
   * @throws XQueryException
   */
  public PalItem evaluate(XTCxqueryContext context) throws XQueryException {
    // This default lets a function take part in static typing without being executable. Any
    // function that is evaluated must override it.
    throw new XQueryException(this.getClass().getSimpleName()
        + " [evaluate] not implemented for this function");
  }

  // The following methods are only used for optimization. They are only
  // implemented for specific functions, so their default behavior is
  // to return false, and therefore, not perform such optimization

  /**
   * Determines whether this function supports converting seq to item type
   * conversion.
   * 
   * @return true if this function supports conversion
   */
  public boolean isSeqToItemConvertible() {
    return false;
  }

  /**
   * Determines whether this function is a boolean expression.
   * 
   * @return true if this function is a boolean expression
   */
  public boolean isBooleanExpression() {
    return false;
  }

  /**
   * Returns a function object that implements Seq to Item conversion.
   * 
   * @return a non-null Function object that supports seqToItemConversion.
   */
  public Function seqToItemConversion() {
    // The default returns this function unchanged. It only matters when isSeqToItemConvertible
    // returns true; DataFunction, for example, returns a replacement.
    return this;
  }

}
