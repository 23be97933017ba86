package xtc.clp2.command;

import jline.Completor;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * Interface for all Command Line commands. Custom commands have to implement this interface or
 * extend <code>AbstractCommand</code> if the command implementation does not depend on the IO
 * mechanism.
 */
public interface Command {

  /**
   * Returns all command names that cause this command to execute its call method. The first name is
   * used when listing the command in the overview of all commands.
   * @return All command names for this command.
   */
  public abstract String[] getNames();

  /**
   * Returns the usage text for this command. Usage text should contain the exact keywords without
   * any explanation.
   * @return The usage text of this command.
   */
  public abstract String getUsage();

  /**
   * Returns the info text for this command. Info Text should start with uppercase and not contain a
   * line break.
   * @return The command info text.
   */
  public abstract String getInfo();

  /**
   * Returns the detailed help text for this command. Should contain next example. Lines should not
   * be wrapped, but left to command to be able to e.g. include parameter lists.
   * @return The detailed help text. May be <code>null</code>
   */
  public abstract String getHelp();

  /**
   * Method representing the actual command. Invoked if the CLP obtains a call readable by
   * this command object. Returns data output by this command. For commands without
   * graphical output, e.g. Shutdown, this may be a simple, but informative message.
   * @param conn to use.
   * @param params Optional parameters this command may take.
   * @return Any data output by this command, wrapped into an {@code XTCxqueryResult}.
   */
  public abstract XTCxqueryResult call(XTCconnection conn, String... params) throws XTCexception;

  /**
   * Checks whether this command may execute the call text specified as parameter.
   * @param cmd The call text, case insensitive.
   * @return <code>true</code> if this command responds to the call text specified,
   *         <code>false</code> otherwise.
   */
  public abstract boolean respondsTo(String cmd);

  /**
   * Returns a Completor object used to auto-complete this command.
   * @return The Completor registered for this command.
   */
  public abstract Completor getCompletor();
}
