/*
 * Runs a real RMI registry on the reporter's port with a console exported in it. It then sends
 * events through the STReporterImpl singleton and checks what the console printed to the
 * redirected standard output.
 */
package xtc.server.util.reporting;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import xtc.driver.reporting.ReportEvent;
import xtc.driver.reporting.Reportable;

/**
 * The reporter sends its events over RMI to a console bound as the program binds it.
 */
public class ReportClientConsoleTest {

  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

  private PrintStream stdout;

  private Registry registry;

  private ReportClientConsole console;

  @Before
  public void setUp() throws Exception {
    stdout = System.out;
    System.setOut(new PrintStream(printed, true));
    // The registry lives in this JVM on the reporter's own port, so the reporter reaches the
    // console without an outside process.
    registry = LocateRegistry.createRegistry(Integer.valueOf(STReporterImpl.port));
    console = new ReportClientConsole();
    registry.rebind("STReport", UnicastRemoteObject.exportObject(console, 0));
  }

  @After
  public void tearDown() throws Exception {
    // The reporter stops before the console is unexported, and the registry is unexported too, so
    // a later test can create one on the same port again.
    STReporterImpl.getInstance().stop();
    UnicastRemoteObject.unexportObject(console, true);
    UnicastRemoteObject.unexportObject(registry, true);
    System.setOut(stdout);
  }

  @Test
  public void consoleReceivesReports() throws Exception {
    STReporterImpl reporter = STReporterImpl.getInstance();
    assertTrue(reporter.start("localhost").equals("started"));
    reporter.addEvent(new ReportEvent<String>(Reportable.ReportComponent.MEMORY, "sort", "42 items"));
    reporter.addEvent(new ReportEvent<long[]>(Reportable.ReportComponent.AI, "timing", new long[] { 3, 5 }));
    // a disabled component sends nothing
    reporter.disable("BUFFER");
    reporter.addEvent(new ReportEvent<String>(Reportable.ReportComponent.BUFFER, "buffer", "dropped"));
    reporter.enable("BUFFER");

    // Events arrive asynchronously, so the test polls for up to five seconds until the AI line,
    // whose array elements each print followed by " |", shows up.
    long end = System.currentTimeMillis() + 5000;
    while (!printed.toString().contains("AI->[timing|long[]]->: 3 |5 |")
        && System.currentTimeMillis() < end)
      Thread.sleep(50);
    String out = printed.toString();
    assertTrue(out, out.contains("MEMORY->[sort|String]->: 42 items"));
    assertTrue(out, out.contains("AI->[timing|long[]]->: 3 |5 |"));
    assertTrue(out, !out.contains("dropped"));
  }
}
