/*
 * Creates an RMI registry on the reporter's port and binds itself there under "STReport", so a
 * reporter process can look it up and push events. It then reads console lines until "q". Each
 * received event is printed to the console. With the AIOVERHEAD filter, long[] events named
 * MetaDataMgr.queryTiming are also appended as separated rows to the output file. STC.NOTIFY
 * strings starting with "switchFileTo" close that file and open another inside the directory of
 * the first -output path. parseArguments must run before openOutPut, because it sets outputFile
 * and outputDir.
 */
package xtc.server.util.reporting;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Scanner;

import xtc.driver.reporting.ReportClient;
import xtc.driver.reporting.ReportEvent;
import xtc.driver.reporting.Reportable;

/**
 * Remote implementation. Prints all reports received via RMI to the console.
 */
public class ReportClientConsole implements ReportClient {
  private static Registry registry;
  
  /**
   * -filter chooses the value and help lists them; NONE only prints, while AIOVERHEAD also writes
   * timing rows and follows file-switch notices.
   */
  private enum filterType{ NONE, AIOVERHEAD};
  private static boolean running = true;
  
  private static ReportClientConsole client = null;
  private String outputFile = "";
  /**
   * Parent of the -output path, or empty when it has none; an empty value resolves to the working
   * directory in resolveOutputFile.
   */
  private String outputDir = "";
  private filterType filter = filterType.NONE;
  
  /**
   * Stays null until a file is opened; sendEvent skips file writes while it is null.
   */
  FileWriter out = null;
  private String separator = ";";
  
  @Override
  public void sendString(String event) throws RemoteException {
    System.out.println("Incoming: \""+event+"\".");
  }

  
  public static void main(String[] args) throws IOException {
    client = new ReportClientConsole();
    try {   // create the RMI registry
      // The port is a string constant shared with STReporterImpl, which looks up the same port, so
      // both sides agree on it.
      ReportClientConsole.registry = LocateRegistry.createRegistry(Integer.valueOf(STReporterImpl.port));
    } catch (Exception e) {
      throw new RuntimeException(String.format("Error creating registry on port %s.", Integer.valueOf(STReporterImpl.port)), e);
    }
    
    // bind: the bind call allows the 'STReport' to be found via a lookup call
    try {
      // Port 0 lets RMI pick the port for the exported stub; a failure here is only printed, and
      // the loop still runs without receiving events.
      ReportClientConsole.registry.rebind("STReport", UnicastRemoteObject.exportObject(client, 0));
    } catch (final Exception e) {
      e.printStackTrace();
    }
    
    // With no arguments no file is opened, so output goes only to the console.
    if(args.length > 0) {
      client.parseArguments(args);
      client.openOutPut();
    }
    System.out.println("Listening...");
    System.out.println("Press 'q' to quit or 'h'|'help'. Enjoy XTC!");
    //read from cin to stop:
    Scanner input = new Scanner(System.in);
    String cmd = input.nextLine();
    while (cmd != null && running){
      // Lowercasing makes "Q" work too; continue re-tests the loop condition, which now fails.
      if(cmd.toLowerCase().equals("q")) {
        running = false;
        continue;
      }
      if(cmd.toLowerCase().equals("help") || cmd.toLowerCase().equals("h")) {
        System.out.println("calling ReportClientConsole may listen automatically and dumping all Report Events to the console");
        System.out.println(" Parameters: -filter <name> -output <fileName> -separator ';, :.'");
        System.out.print(" * filter: ");
        
        for(filterType ft: filterType.values()) {
          System.out.print(ft.name()+" | ");
        }
        System.out.println("");
      }
      cmd = input.nextLine();
    }
    
    // unbind
    stop();
    
    System.out.println("end");
    // Closing flushes buffered rows before System.exit ends the process, including RMI threads
    // that would otherwise keep it alive.
    client.closeOutPut();
    System.exit(0);
  }
  

  /**
   * Nulling out makes a repeated call do nothing and lets openOutPut replace the writer.
   */
  private void closeOutPut() throws IOException {
    if(out != null) {
      out.flush();
      out.close();
      out=null;
    }
    
    
  }

  /**
   * Append mode keeps rows from earlier runs that used the same file; an empty outputFile leaves
   * out unchanged.
   */
  private void openOutPut() throws IOException {
    if(outputFile.length() > 0) {
      out = new FileWriter(outputFile, true);
    }
    
  }

  /**
   * Each flag consumes the next argument through ++i, so a flag given last throws
   * ArrayIndexOutOfBoundsException, and an unknown filter name throws IllegalArgumentException
   * from valueOf; e.g. "-filter aioverhead -output logs/t.csv" gives AIOVERHEAD, outputFile
   * logs/t.csv and outputDir logs.
   */
  private void parseArguments(String[] args) {
    for(int i = 0; i < args.length; ++i) {
      if(args[i].compareToIgnoreCase("-filter") == 0) {
        filter = filterType.valueOf(args[++i].toUpperCase());
        System.out.println("Filter: "+filter+" set.");
      }else if(args[i].compareToIgnoreCase("-output") == 0) {
        outputFile = args[++i];
        Path parent = Paths.get(outputFile).getParent();
        outputDir = parent == null ? "" : parent.toString();
        System.out.println("Output file: "+outputFile+" set.");
      }else if(args[i].compareToIgnoreCase("-separator") == 0) {
        separator = args[++i];
        System.out.println("Separator: "+separator+" set.");
      }else {
        System.out.println("Skipping unkown parameter: "+args[i]);
      }
    }
  }

  /**
   * Resolves the name against the absolute, normalized outputDir and rejects results outside it:
   * with outputDir "logs", "run2.csv" becomes <cwd>/logs/run2.csv, while "../x.csv" normalizes to
   * <cwd>/x.csv and throws. Bad path syntax is also turned into IOException, so callers need one
   * catch.
   */
  private String resolveOutputFile(String name) throws IOException {
    try {
      Path base = Paths.get(outputDir).toAbsolutePath().normalize();
      Path target = base.resolve(name).normalize();
      if (!target.startsWith(base)) {
        throw new IOException("Output file not within " + base + ": " + name);
      }
      return target.toString();
    } catch (InvalidPathException e) {
      throw new IOException("Invalid output file: " + name, e);
    }
  }

  private static void stop() {
    unbind("STReport", client);
  }

  /**
   * Only the registry entry is removed; a failure becomes a RuntimeException that leaves main
   * before closeOutPut runs.
   */
  private static void unbind(final String name, final Remote object) {
    try {
      ReportClientConsole.registry.unbind(name);
    } catch (final Exception e) {
      throw new RuntimeException(String.format("Unbinding '%s' failed.", name), e);
    }
  }

  /**
   * First tries with the caller's graceful flag; if that returns false, it polls every 100 ms
   * without force, and on the tenth retry unexports forcibly. An interrupted sleep is wrapped like
   * any other failure.
   */
  private void unexport(final String name, final Remote object, final boolean graceful) {
    boolean shutdown= false;
    try {
      // retry until unexported; force it after 10 attempts
      if (UnicastRemoteObject.unexportObject(object, graceful) == false) {
        int i= 0;
        while (!shutdown) {
          Thread.sleep(100);
          shutdown= UnicastRemoteObject.unexportObject(object, false);
          i++;
          if (i == 10)
            shutdown= UnicastRemoteObject.unexportObject(object, true);
        }
      }
    } catch (final Exception e) {
      throw new RuntimeException(String.format("Unexport of  '%s' failed.", name), e);
    }
  }

  @Override
  public void sendEvent(Reportable<?> event, long timestamp) throws RemoteException {
    if(event instanceof ReportEvent<?>) {
      ReportEvent<?> ev = (ReportEvent<?>) event;
      Object value = ev.getEvent();
      if (value instanceof String) {
        // "method call" strings are not printed, but they still reach the filter check below.
        if(((String)value).compareTo("method call")!=0) {
          System.out.println(event.getComponent() +"->[" +event.getName()+"|String]->: "+value);
        }
        if(filter == filterType.AIOVERHEAD) {
          if(event.getName().compareToIgnoreCase("STC.NOTIFY")==0) {
            String val = (String) value;
            if(val.startsWith("switchFileTo")) {
              try {
                // The name is the text after the first "To": "switchFileTorun2.csv" has "To" at
                // index 10, so substring(12) gives "run2.csv".
                String nextFile = resolveOutputFile(val.substring(val.indexOf("To") + 2));
                // Resolving before closing means a rejected name leaves the current file open and
                // in use.
                closeOutPut();
                outputFile = nextFile;
                openOutPut();
              } catch (IOException e) {
                e.printStackTrace();
                System.out.println("Switching file failed.");
              }
            }
         }
        }
      } else if (value instanceof Integer) {
        System.out.println(event.getComponent() +"->[" +event.getName()+"|Integer]->: "+value);
      }else if (value instanceof long[]) {
        long[] val = (long[]) value;
        System.out.print(event.getComponent() +"->[" +event.getName()+"|long[]]->: ");
        for(int i = 0; i < val.length; ++i) {
          System.out.print(val[i]+" |");
        }
        System.out.println("");
        if(filter == filterType.AIOVERHEAD) {
          if(event.getName().compareToIgnoreCase("MetaDataMgr.queryTiming")==0) {
              if(out != null) {
            // component name separator event name separator values list
                try {
                // The row is component, name, then each value, each followed by the separator;
                // values {3,5} with ";" give "<component>;MetaDataMgr.queryTiming;3;5;" and a
                // newline.
                out.append(event.getComponent() +separator + event.getName() +separator);
                for(int i = 0; i < val.length; ++i) {
                  out.append(val[i]+separator);
                }
                out.append("\n");
              } catch (IOException e) {
                System.out.println("Warning in FileWriter: "+e.getStackTrace());
              }
              }
          }
         }
      }else if (value instanceof int[]) {
        int[] val = (int[]) value;
        System.out.print(event.getComponent() +"->[" +event.getName()+"|int[]]->: ");
        for(int i = 0; i < val.length; ++i) {
          System.out.print(val[i]+" |");
        }
        System.out.println("");
      }else {
        // Other value types print only their runtime class, not the value.
        System.out.println(event.getComponent() +"->[" +event.getName()+"|"+value.getClass()+"]->: ");
      }
    }
    
  }
}
