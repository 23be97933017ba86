/*
 * Entry point for two-pool experiments. It parses an optional seed and write percentage, then
 * passes the shared Random and that percentage to TwoPoolExp2 and runs its tests. Options must be
 * handled before start, because start reads both values.
 */
package xtc.server.propCtrl.trace;

import java.util.Random;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * run a series of TwoPool test
 */
public class TwoPool {

  public static void main(String[] args) {
    TwoPool twoPool = new TwoPool();
    twoPool.handleCmdLineArgs(args);
    twoPool.start();
  }
  
  /**
   * Unseeded unless -s is given, so runs are repeatable only with a seed.
   */
  private Random random = new Random();
  private TwoPoolExp2 exp2;
  /**
   * Stays 0.00, a read-only workload, unless -w is given.
   */
  private double writePtage = 0.00;
  private boolean padding;
  private boolean groupClean;
  
  private void start() {  
    exp2 = new TwoPoolExp2(random, writePtage);
    exp2.runTests();
  }

  @SuppressWarnings("static-access")
  private void handleCmdLineArgs(String[] args) {
    repeatArgs(args);
    
    Options options = new Options();

    // help and usage
    options.addOption("h", false, "print this information");

    // RNG (random-number generator) seed
    options.addOption("s", true, "seed for the random-number generator");

    // percentage of write references
    options.addOption("w", true, "percentage of write references, default to 0.00 (readonly)");
    CommandLine commandLine = null;
    
    try {
      // GnuParser is used. A parse error prints usage and exits with status 1, while -h exits with
      // status 0.
      commandLine = new GnuParser().parse(options, args);
    } catch (ParseException e) {
      usage(options);
      System.exit(1);
    }
    if (commandLine.hasOption("h")) {
      usage(options);
      System.exit(0);
    }
    if (commandLine.hasOption("s")) {
      // The seed is parsed as a long and reseeds the shared Random before TwoPoolExp2 receives it.
      long seed = Long.parseLong(commandLine.getOptionValue("s"));
      random.setSeed(seed);
    }
    if (commandLine.hasOption("w")) {
      writePtage = Double.parseDouble(commandLine.getOptionValue("w"));
    }
  }
  
  void usage(Options options) {
    HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp(getClass().getSimpleName(), options, true);
  }
  
  void repeatArgs(String[] args) {
    // Unlike TraceReplay, the class name goes on its own line and the arguments follow on the
    // next.
    System.out.println(getClass().getSimpleName() + " ");
    for (int i = 0; i < args.length; i++)
      System.out.print(args[i] + " ");
    System.out.println();
  }
}
