/*
 * Entry point for trace replay and generation. It echoes the arguments, parses options, picks a
 * Replayer subclass by trace type, then sets the shared Replayer fields and, for generators only,
 * the TraceGen fields. run is called last. The replayer must be created before any field is set,
 * which fixes the order inside handCmdlineArgs.
 */
package xtc.server.propCtrl.trace;

import java.util.Date;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;

public class TraceReplay {
  Replayer replayer;
  
  public static void main(String[] args) {
    TraceReplay tr = new TraceReplay();
    tr.repeatArgs(args);
    // replayer is only assigned here, so this call must precede run.
    tr.handCmdlineArgs(args);
    
    tr.replayer.run();
  }
  
  @SuppressWarnings("static-access")
  private void handCmdlineArgs(String[] args) {
    Options options = new Options();
    
    options.addOption("h", "help", false, "print this info");
    options.addOption("m", "mode", true, "mode");
    options.addOption("f", "file", true, "input file name");
    options.addOption("n", "container-file", true, "container file");
    options.addOption("b", "buffer-size", true, "buffer size");
    options.addOption("p", "page-size", true, "page size");
    options.addOption("c", "clear-buffer", false, "clear buffer");
    
    options.addOption("t", "trace-type", true, "trace type");
    
    options.addOption("o", "out", true, "output file name");
    options.addOption("rc", "rCnt", true, "point access count");
    options.addOption("sc", "sCnt", true, "sequential access count");
    options.addOption("u", "update", true, "update ratio");
    options.addOption("sl", "scan-length", true, "scan length");
    options.addOption("mn", "max-page-no", true, "max page number");
    options.addOption("s", "seed", true, "seed for random generator");
    options.addOption("l", "locality", true, "locality");
    options.addOption("so", "scan-out", false, "scan out");
    
    CommandLine commandLine = null;
    try {
      // A parse failure prints usage and exits with status 0.
      commandLine = new PosixParser().parse(options, args);
    } catch (ParseException pe) {
      prtUsage(options);
      System.exit(0);
      Logger.getLogger(getClass()).warn(pe.getMessage());
      return;
    }
    
    // Running with no options at all also just prints usage, so at least one option is required.
    if (commandLine.hasOption("h") || 
        commandLine.getOptions().length == 0) {
      prtUsage(options);
      System.exit(0);
    }
    
    if (commandLine.hasOption("t")) {
      replayer = createReplayer(commandLine.getOptionValue("t"));
    } else {
      // Without -t the base Replayer is used.
      replayer = new Replayer();
    }
    
    if (commandLine.hasOption("m")) {
      // The mode name is upper-cased before valueOf, so "read" matches READ. An unknown name
      // throws IllegalArgumentException.
      replayer.mode = Replayer.Mode.valueOf(commandLine.getOptionValue("m").toUpperCase());
    }
    if (commandLine.hasOption("f")) {
      replayer.fileName = commandLine.getOptionValue("f");
    }
    if (commandLine.hasOption("n")) {
      replayer.storeRoot = commandLine.getOptionValue("n");
    }
    if (commandLine.hasOption("b")) {
      // Numeric options are parsed without a catch, so a bad value ends the program with
      // NumberFormatException.
      replayer.bufferSize = Integer.parseInt(commandLine.getOptionValue("b"));        
    }
    if (commandLine.hasOption("p")) {
      replayer.pageSize = Integer.parseInt(commandLine.getOptionValue("p"));
    }
    if (commandLine.hasOption("c")) {
      replayer.clearBuffer = true;
    }
    
    // This also covers TraceGen2P, which reads only seed, updateRatio and outputFilename.
    // Generator options given with other trace types are ignored.
    if (replayer instanceof TraceGen) {
      TraceGen traceGen = (TraceGen)replayer;
      if (commandLine.hasOption("o")) {
        traceGen.outputFilename = commandLine.getOptionValue("o");
      }
      if (commandLine.hasOption("rc")) {
        traceGen.rCnt = Integer.parseInt(commandLine.getOptionValue("rc"));        
      }
      if (commandLine.hasOption("sc")) {
        traceGen.sCnt = Integer.parseInt(commandLine.getOptionValue("sc"));
      }
      if (commandLine.hasOption("u")) {
        traceGen.updateRatio = Double.parseDouble(commandLine.getOptionValue("u"));
      }
      if (commandLine.hasOption("sl")) {
        traceGen.scanLength = Integer.parseInt(commandLine.getOptionValue("sl"));
      }
      if (commandLine.hasOption("mn")) {
        traceGen.maxPageNo = Integer.parseInt(commandLine.getOptionValue("mn"));        
      }
      if (commandLine.hasOption("s")) {
        traceGen.seed = Integer.parseInt(commandLine.getOptionValue("s"));        
      }
      if (commandLine.hasOption("l")) {
        traceGen.locality = Double.parseDouble(commandLine.getOptionValue("l"));        
      }
      if (commandLine.hasOption("so")) {
        traceGen.scanOut = true;      
      }
    }
  }
  
  /**
   * Matching ignores case. An unknown type is reported on stderr and falls back to the base
   * Replayer rather than stopping.
   */
  private Replayer createReplayer(String traceType) {
    if (traceType.equalsIgnoreCase("SPC"))
      return new ReplayerSPC();
    
    if (traceType.equalsIgnoreCase("WK")) 
      return new ReplayerWK();
    
    if (traceType.equalsIgnoreCase("WKOUT")) {
      return new ReplayerWKOutput();
    }
    
    if (traceType.equalsIgnoreCase("GEN"))
      return new TraceGen(); 

    if (traceType.equalsIgnoreCase("XTC"))
      return new XReplayer(); 
    
    if (traceType.equalsIgnoreCase("TWCUT"))
      return new XReplayerTW();     
    
    if (traceType.equalsIgnoreCase("2P"))
      return new TraceGen2P();      
    
    if (traceType.equalsIgnoreCase("NATIVE"))
      return new NativeReplayer();
    
      
    System.err.println("unknown trace type");
    return new Replayer(); 
  }
  
  void prtUsage(Options options) {
    HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp(getClass().getSimpleName(), options, true);
  }
  
  void repeatArgs(String[] args) {
    // The current time is printed first, then the class name and every argument on one line, so
    // each run's log records how it was started.
    System.out.format("%s%n", new Date(System.currentTimeMillis()));
    System.out.format("%s ", getClass().getSimpleName());
    for (int i = 0; i < args.length; i++)
      System.out.print(args[i] + " ");
    System.out.println();      
  }
  
}
