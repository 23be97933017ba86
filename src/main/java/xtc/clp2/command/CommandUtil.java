package xtc.clp2.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import xtc.clp2.CLPexception;
import xtc.clp2.Config;
import xtc.clp2.command.autoindex.AutoIndexMode;
import xtc.clp2.command.standard.Connect;
import xtc.clp2.command.standard.Help;
import xtc.clp2.command.standard.Man;
import xtc.clp2.command.standard.Quit;
import xtc.clp2.command.standard.Set;
import xtc.clp2.command.standard.XQuery;
import xtc.driver.XTCconnection;
import xtc.driver.XTCdriver;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * Main utility class for collecting the available commands and executing them. Command objects are
 * executed via this class.
 */
public class CommandUtil {
  // Attributes
  private List<String>   allCommandNames;

  private List<Command>  commands;

  /** The current connection, if any. May be set to <code>null</code>. */
  private XTCconnection connection;

  private Config         config;

  // Methods
  /**
   * Adds a new Command to the list of available commands.
   * @param cmd The command which to add.
   * @throws CLPexception If the command names clash with commands already known.
   */
  public void addCommand(Command cmd) throws CLPexception {
    for (String cmdName : cmd.getNames()) {
      if (allCommandNames.contains(cmdName))
        throw new CLPexception("Duplicate command name while adding: " + cmdName);
      allCommandNames.add(cmdName);
    }
    commands.add(cmd);
  }

  /**
   * Constructor for the CommandUtil class.
   * @param config Config to use.
   * @throws CLPexception If this class fails to initialize properly.
   */
  public CommandUtil(Config config) throws CLPexception {
    this.config = config;
    commands = new ArrayList<Command>();
    allCommandNames = new ArrayList<String>();
    // add commands
    addCommand(new Quit(this));
    addCommand(new Help(this));
    addCommand(new Man(this));
    addCommand(new Connect(this));
    addCommand(new Set(this));
    addCommand(new XQuery());
    addCommand(new Execute());
    addCommand(new Shutdown());
    addCommand(new Ping());
    addCommand(new Put());
    addCommand(new Show());
    addCommand(new IsolationLevel());
    addCommand(new LockDepth());
    addCommand(new ListDirectory());
    addCommand(new ChangeDirectory());
    addCommand(new MakeDirectory());
    addCommand(new Begin());
    addCommand(new Commit());
    addCommand(new Rollback());
    addCommand(new DeleteDocument());
    addCommand(new GetDocument());
    addCommand(new MasterDocument());
    addCommand(new ToggleNodeID());
    addCommand(new Rename());
    addCommand(new RemoveDirectory());
    addCommand(new RenameDirectory());
    addCommand(new PutBlob());
    addCommand(new GetBlob());
    addCommand(new CreateIndex());
    addCommand(new ListIndex());
    addCommand(new DeleteIndex());
    addCommand(new Load());
    addCommand(new AutoIndexMode());
  }

  /**
   * Returns the Command object for the given name.
   * @param name The command name.
   * @return The requested Command object, or <code>null</code> if no such object exists.
   */
  public Command getCommand(final String name) {

    for (Command cmd : commands)
      if (cmd.respondsTo(name))
        return cmd;

    return null;
  }

  /**
   * Returns all known commands.
   * @return All known commands as Collection of Command objects.
   */
  public Collection<Command> getCommands() {
    return commands;
  }

  /**
   * Checks whether a command specified by it's name exists.
   * @param commandName The command name of the command that should be tested.
   * @return <code>true</code> if the command is provided.
   */
  public boolean provides(String commandName) {
    if (getCommand(commandName) != null) {
      return true;
    }
    return false;
  }

  /**
   * Executes a given command.
   * @param command The command to execute.
   * @param params The parameters required by the command.
   * @return The result of the command.
   * @throws CLPexception If the command is not available or an other problem occurs.
   */
  public XTCxqueryResult execute(String command, String... params) throws CLPexception {
    Command cmd = getCommand(command);
    if (cmd != null) {
      if ((connection == null) && (cmd != getCommand("Connect")) && (cmd != getCommand("Quit"))) {
        try {
          getCommand("Connect").call(null/* use default connection configuration */);
        } catch (XTCexception e) {
          throw new CLPexception(String.format("Connect failed: %s", e.getMessage()));
        }
      }

      try {
        return cmd.call(connection, params);
      } catch (XTCexception e) {
        // check if server or driver are down
        try {
          if ((connection != null) && (!XTCdriver.ping(connection.getHost(), connection.getPort()))) {
            connection = null;
          }
        } catch (XTCexception e1) {
          connection = null;
        }
        throw new CLPexception(String.format("Error: %s", e.getMessage()));
      }
    }
    else
      throw new CLPexception(String.format("Unknown command: %s", command));
  }

  public Config getConfig() {
    return config;
  }

  public void setConnection(XTCconnection connection) {
    this.connection = connection;
  }

  /**
   * Returns the current working directory path to the interactive CLP shell.
   * @return current working directory
   */
  public String getCurrentDirectoryPath() {
    return ((connection != null) ? connection.getCurrentDirectory() : "not connected");
  }
}
