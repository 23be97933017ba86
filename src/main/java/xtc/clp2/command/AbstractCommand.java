package xtc.clp2.command;

import jline.ArgumentCompletor;
import jline.Completor;
import jline.NullCompletor;

import xtc.clp2.command.completor.CaseInsensitiveSimpleCompletor;

/**
 * The default implementation of a Command Line command. Override this class if your command does
 * not depend on the IO mechanism used.
 */
public abstract class AbstractCommand
  implements
  Command {

  /** Command names excluding parameters, i.e. first keywords used for this command. */
  private final String[] names;

  private final String   usage;

  private final String   info;

  private final String   help;

  /**
   * Constructs a new AbstractCommand object.
   * @param names Command names excluding parameters, i.e. first keywords used for this command.
   * @param usage The usage message for this command.
   * @param info Short info text for the commands overview.
   * @param help Detailed help text for the command specific help.
   */
  public AbstractCommand(String[] names, String usage, String info, String help) {
    this.names = names;
    this.usage = usage;
    this.info = info;
    this.help = help;
  }

  @Override
  public String getInfo() {
    return info;
  }

  @Override
  public String[] getNames() {
    return names;
  }

  @Override
  public String getUsage() {
    return usage;
  }

  @Override
  public String getHelp() {
    return help;
  }

  @Override
  public boolean respondsTo(String cmdName) {
    boolean result = false;

    if (cmdName == null)
      return result;

    for (String name : names) {
      if (name.equalsIgnoreCase(cmdName)) {
        result = true;
        break;
      }
    }

    return result;
  }

  @Override
  public Completor getCompletor() {
    Completor[] comp = new Completor[2];
    comp[0] = new CaseInsensitiveSimpleCompletor(names);
    comp[1] = new NullCompletor();
    return new ArgumentCompletor(comp);
  }
}
