/*
 * Interactive command-line client that turns arguments into a Config, opens a console reader,
 * connects through the Connect command and then loops over input. Each line, or each
 * delimiter-terminated chunk in delimiter mode, goes to processCommand. processCommand may split
 * off a pipe target file. It then dispatches to a named command from CommandUtil, or otherwise
 * sends the whole text as XQuery, prints the result and reprints the prompt with the elapsed time.
 * The shared Config is read again for every command, so its delimiter, pipe and timestamp settings
 * are looked up each time. End of input runs Quit.
 */
package xtc.clp2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.Date;

import jline.ConsoleReader;

import xtc.clp2.command.Command;
import xtc.clp2.command.CommandUtil;
import xtc.driver.XTCexception;

public class Clp 
{
	public static final String DEFAULT_CONFIG_FILE = "client.properties";
	
	/**
	 * Shared with CommandUtil at construction; its flags are consulted on each command rather than
	 * cached here.
	 */
	private final Config config;
	
	private final CommandUtil commandUtil;
	
	private final PrintStream out; 
	
	public Clp() throws CLPexception
	{
		// Parses no arguments, so it loads client.properties from the working directory and throws
		// CLPexception when that file is missing or unreadable.
		this(Clp.getConfig(new String [] {}));
	}
	
	public Clp(Config config) throws CLPexception
	{
		this.config = config;
		commandUtil = new CommandUtil(config);			
		out = System.out;
	}
	
	public static void main(String[] args) 
	{
		// A first argument starting with help (any case) or ? prints usage only, skipping config
		// loading and connecting.
		if(args.length > 0 && (args[0].toLowerCase().startsWith("help") || args[0].startsWith("?"))) {
			Clp.showHelp();
		} else {
			try {
				Config config = Clp.getConfig(args);
				new Clp(config).run();		
			} catch(CLPexception e) {
				System.out.println(String.format("Error starting CLP: %s", e.getMessage()));
				// Config or startup failures end the process with status -1 after the message is
				// printed.
				System.exit(-1);
			}
		}		
	}
	
	public void run() 
	{
		@SuppressWarnings("unused")
		BufferedReader rawIn = new BufferedReader(new InputStreamReader(System.in));
		
		out.println("\n\n----- Welcome to the XTC command line processor ! -----\n");
		out.println("Type ? for help, QUIT/Q to exit.");
		if(config.getBoolean(Config.USE_COMMAND_DELIMITER)) {
			out.println(String.format("Command delimiter %s enabled.", config.get(Config.COMMAND_DELIMITER)));
		} else {
			out.println("Command delimiter disabled.");
		}
		
		try 
		{
			ConsoleReader reader;
			// When a workload file was given with -f, commands are read from it instead of the
			// terminal, so no history or completors are set up.
			if (config.exists(Config.FILENAME)) {
				FileInputStream fis = new FileInputStream(new File(config.get(Config.FILENAME)));
				reader = new ConsoleReader(fis, new OutputStreamWriter(System.out));
			} else {				
				reader = initReader();
			}
			// connect to server
			autoConnect();
			
			out.println();
			processInput(reader);				
			
		} catch (IOException e) {
			out.println(String.format("Error reading input: %s", e.getMessage()));
		}		
	}
	
	private void processInput(ConsoleReader reader) throws IOException 
	{
		prompt(0);
		String input = reader.readLine();
		while (input != null) {

			if (config.getBoolean(Config.USE_COMMAND_DELIMITER)) {
				String delimiter = config.get(Config.COMMAND_DELIMITER);
				int delimiterPos = input.indexOf(delimiter);
				// Lines are joined by a space until a delimiter appears; text after it stays in
				// input for the next command, e.g. "a; b;" runs a, then b.
				while (delimiterPos == -1) {
					String nextLine = reader.readLine();
					if (nextLine == null) {						
						// Reaching end of input while a command still lacks its delimiter runs
						// Quit.
						processCommand("Quit");					
					}
					input += " " + nextLine;					
					delimiterPos = input.indexOf(delimiter);
				}
				String command = input.substring(0, delimiterPos);
				command = command.trim();
				processCommand(command);
				input = input.substring(delimiterPos+delimiter.length(), input.length());
			} else {
				input = input.trim();
				processCommand(input);
				// Without a delimiter each physical line is one command; a null read ends the loop
				// and reaches the Quit below.
				input = reader.readLine();
			}
		}
		processCommand("Quit");
	}

	private void processCommand(String command)
	{
		// Timing covers pipe parsing, execution, file writing and printing; the elapsed
		// milliseconds appear in the next prompt.
		long queryStartTime = System.currentTimeMillis();
		try
		{ 
			String result = null;
			String filename = null;
			if (!command.isEmpty()) {
				if (config.getBoolean(Config.USE_PIPE)) {
					// The last pipe token splits off a file name and only one character is
					// skipped, e.g. with '>' the text 'count > out.txt' gives command 'count ' and
					// file 'out.txt'; a token as the final character stays in the command.
					int pipeTokePosition = command.lastIndexOf(config.get(Config.PIPE_TOKEN));
					if (pipeTokePosition != -1 && pipeTokePosition != command.length()-1) {
						filename = command.substring(pipeTokePosition+1, command.length()).trim();
						command = command.substring(0,pipeTokePosition);
					}
				}
				
				String[] queryTokens = command.split("\\s+");
				int numberOfTokens = queryTokens.length;
				// Falls back to the whole text as the name if splitting yields no tokens.
				String commandName = queryTokens.length > 0 ? queryTokens[0] : command;
				if(commandUtil.provides(commandName)) {
					// Remaining tokens become positional parameters, e.g. 'name x y' gives params
					// {x, y}.
					String[] params = new String[queryTokens.length-1];
					if(queryTokens.length > 1) {
						System.arraycopy(queryTokens, 1, params, 0, params.length);
					}				
					result = commandUtil.execute(commandName, params).getStringResult();
				} else {
					// Text whose first word is not a known command is sent whole to the XQuery
					// command, spaces included.
					result = commandUtil.execute("XQuery", command).getStringResult();
				}
				if (filename != null) {
					// The printed output then becomes only the character-count message, not the
					// result itself.
					result = writeToFile(filename, result);
				}
				out.println(result);
			}
		} catch (Throwable e) {  
			Throwable cause = e;
			// Descends toward the innermost cause but stops above a RemoteException, so for A
			// caused by B caused by a RemoteException the message of B is printed.
			while (cause.getCause() != null && ! (cause.getCause() instanceof RemoteException)) {
				cause = cause.getCause();
			}					
			out.println("Error: " + cause.getMessage());			
		}
		long queryEndTime = System.currentTimeMillis();		
		// The prompt is reprinted after errors too, keeping the interactive loop going.
		prompt(queryEndTime - queryStartTime);
	}
			
	private void prompt(long time)
	{
		// Elapsed time is right-aligned in five characters, so 42 ms prints as '[   42] ' followed
		// by the current directory path and '=> '.
		out.print(String.format("[%5s] %s=> ", time, commandUtil.getCurrentDirectoryPath()));
	}

	@SuppressWarnings("unused")
	private String readInput(ConsoleReader reader) throws IOException 
	{
		String line = reader.readLine();
		if (line == null) {
			return "QUIT";			
		}
		// read multi-line command, if command delimiter is enabled
		if (config.getBoolean(Config.USE_COMMAND_DELIMITER)) {
			String delimiter = config.get(Config.COMMAND_DELIMITER);
			while (!line.endsWith(delimiter)) {
				line += " " + reader.readLine();
			}
			//remove delimiter from line
			line = line.substring(0, line.length() - delimiter.length());
		}		
		line.trim();
		return line;
	}
	
	private ConsoleReader initReader() throws IOException 
	{
		ConsoleReader reader = new ConsoleReader();
		reader.setBellEnabled(false);
		// History persists across sessions in .clp_history under the user's home directory.
		reader.getHistory().setHistoryFile(new File(System.getProperty("user.home") + System.getProperty("file.separator") + ".clp_history"));
		// add completors for automatic completion
		for (Command cmd: commandUtil.getCommands()) {
			reader.addCompletor(cmd.getCompletor());
		}
		return reader;
	}
	
	private String writeToFile(String filename, String result) throws XTCexception {
		File file = new File(filename);
		try {
			// Opened in append mode, so repeated pipes to one file accumulate results, each
			// optionally preceded by a timestamp header.
			FileOutputStream stream = new FileOutputStream(file, true);
			PrintWriter printWriter = new PrintWriter(stream);
			if (config.getBoolean(Config.USE_PIPE_TIMESTAMP)) {
				Date now = new Date();
				printWriter.println(String.format("######## %s ########", now.toString()));
			}
			printWriter.print(result);
			printWriter.flush();
			printWriter.close();
			stream.close();
		} catch (Exception e) {
			// Any write failure becomes an XTCexception, which processCommand reports as an Error
			// line.
			throw new XTCexception("Writing to file failed. Reason: " + e.getMessage());
		}
		StringBuffer resultMessage = new StringBuffer();
		resultMessage.append("Result (");
		resultMessage.append(result.length());
		resultMessage.append(" character");
		// Plural except for exactly one character: length 1 gives '1 character', while 0 or 5 give
		// 'characters'.
		if (result.length() > 1 || result.length() == 0) {
			resultMessage.append("s");
		}
		resultMessage.append(") written into file ");
		resultMessage.append(file.getName());
		resultMessage.append(".");
		result = resultMessage.toString();
		return result;
	}
	
	private void autoConnect()
	{
		try {
			out.print(String.format("Connecting to %s... ", config.get(Config.HOSTNAME)));
			// A connection failure only prints its message; run still goes on to process input.
			commandUtil.execute("Connect");
			out.println("connected.");
		} catch (CLPexception e) {
			out.println(e.getMessage());
		}
	}
	
	public static Config getConfig(String[] args) throws CLPexception
	{
		String configFileName = DEFAULT_CONFIG_FILE;
		boolean useDelimiter = false;
		String fileName = "";
		for(String arg : args) 
		{
			// Flag values are attached directly, e.g. -cmy.props selects my.props; -t must match
			// exactly, and unmatched arguments are ignored.
			if(arg.startsWith("-c")) {
				configFileName = arg.substring(2, arg.length());
			} else if (arg.equals("-t")){
				useDelimiter = true;
			}
			if(arg.startsWith("-f")) {
				fileName = arg.substring(2, arg.length());
			}
		}
		File configFile = new File(configFileName);
		// Checked before loading so a missing path and an unreadable or non-file path give
		// distinct messages.
		if(!configFile.exists()) {
			throw new CLPexception(String.format("Config file %s not found", configFileName));
		}
		if(!(configFile.canRead() && configFile.isFile())) {
			throw new CLPexception(String.format("Cannot read config file %s.", configFileName));
		}
		Config config = new Config(configFileName);
		// Command-line switches are applied after loading, so they override values from the file.
		if (useDelimiter) {
			config.set(Config.USE_COMMAND_DELIMITER, Boolean.TRUE.toString());
		}
		if (! fileName.equals("")) {
			config.set(Config.FILENAME, fileName);
		}
		return config;
	}
	
	/**
	 * Called only from main, before any config is loaded.
	 */
	private static void showHelp()
	{
		System.out.println("Clp - Command Line Processor for XTC [Help]\n");
		System.out.println("  Usage: Clp [<hostname>:<port>] [-u<username>] [-p<password>] [-c<configfile>]");
		System.out.println("\t [< <workloadFile>] for interactive mode (not supported under windows)");
		System.out.println("\t [-f<workloadFile>] for interactive mode");
		System.out.println("  Hint:  All parameters are optional as long as hostname and port are provided \n\t by either the config file or as command line parameter!");
		System.out.println("\t The default config file is named <client.properties>.");
		System.out.println("\t Username and password are case sensitive.");
		System.out.println("\t Command delimiter can be switched on/off within the clp <set delimiter [on|off]>.");
		System.out.println("\t Piping can be switched on/off within the clp <set pipe [on|off]>.");
		System.out.println("\t Pipe timestamp can be switched on/off within the clp <set timestamp [on|off]>.");
	}	
}
