package xtc.server.util.reporting;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import xtc.driver.reporting.ReportClient;
import xtc.driver.reporting.Reportable;
import xtc.driver.reporting.Reportable.ReportComponent;

/**
 * Basic singleton implementation of the reporter-Interface.
 * New reports can be added via "addEvent(Reportable<?> event)".
 * Single report components can be switched on and off via "enable" and "disable".
 */
public final class STReporterImpl implements STReporter{
  /**
   * Created eagerly at class load. The constructor starts with every component enabled.
   */
  private static STReporterImpl instance = new STReporterImpl();
  
  /**
   * Shared with every Sender and never cleared, so events left after stop are sent once start
   * succeeds again.
   */
  private Queue<Reportable<?>> queue = new Queue<Reportable<?>>();
  private String clientURL= new String("");
  /** the client object as the final remote implementation */
  private ReportClient client = null;
  /** sender runnable: sends the events */
  private Sender sender = null;
  
  /** the thread that runs the sender. */
  private Thread sendThread = null;
  
  /**
   * Indexed by ReportComponent ordinal and sized from the enum, so every component has a slot.
   */
  private boolean reportComponent[] = new boolean[ReportComponent.values().length];
  
  /**
   * Kept as a string because it is concatenated into the lookup URL. ReportClientConsole creates
   * its registry on the same value.
   */
  public static final String port = "22505";

  
  // singleton:
  private STReporterImpl() {
    // set all "reporting" booleans to true.
    for(int i = 0; i < reportComponent.length; ++i) {
      reportComponent[i] = true;
    }
  }
  
  public static STReporterImpl getInstance() {
    return instance;
  } 
  
  // INNER CLASSES:
  /** 
   * a sending thread that allows the module to send elements from the queue.
   * It is implemented as a runnable for easy control during runtime.
   */
  private class Sender implements Runnable {
    private Queue<Reportable<?>> queue;
    private boolean active=true;
    private boolean stopped = false;
    /** sleep time while the queue is empty */
    private int waitTime = 200;
    
    /** local copy of the client; cleared when sending fails */
    private ReportClient client = null;
    
    Sender(Queue<Reportable<?>> queue, ReportClient client) {
      this.queue = queue;
      this.client = client;
    }
    
    /** 
     * loops until active is set to false, sleeping "waitTime" ms whenever the queue is empty.
     */
    @Override
    public void run() {
      stopped = false;
      while(active) {
        // send new data if available.
        if(!queue.isEmpty()) {
          // getHead removes the event, so an event is sent at most once. The thread sleeps only
          // when the queue is empty.
          send(queue.getHead());
        }else {
          try {
            Thread.sleep(waitTime);
          } catch (InterruptedException e) {
          }
        }
      }
      stopped = true;
    }
    
    private void send(Reportable<?> head) {
      try {
        // Timestamp is in tenths of a second: 1234567 ms is sent as 12345.
        client.sendEvent(head, System.currentTimeMillis()/100);
      } catch (RemoteException e) {
        // The failed event is already off the queue and is dropped. The outer client stays set, so
        // addEvent keeps queuing until stop or start is called.
        System.out.println("error sending : \""+head+"\" to "+clientURL);
        System.out.println("disabling reporting");
        setActive(false);
        this.client = null;
      }
      
    }

    /**
     * Reflects whether run has exited, not the active flag. It is also true before run begins.
     */
    public boolean isActive() {
      return !stopped;
    }
    public void setActive(boolean active) {
      this.active = active;
    }
  }
  
  /**
   * An event queue that stores all events until they are sent.
   */
  private class Queue<T> {
    private List<T> list = Collections.synchronizedList(new LinkedList<T>());
    
    public T getHead() {
      return this.list.remove(0);
    }
    
    public boolean isEmpty() {
      return list.isEmpty();
    }
    
    public void add(T item) {
      this.list.add(item);
    }
    
    public int listLength() {
      return this.list.size();
    }
  }
  
  @Override
  public void addEvent(Reportable<?> event) {
    if(isWorking(event)) {
      queue.add(event);
    }
    
  }

  /**
   * @return true if the event can be monitored further on. false if no client is set or the component is disabled.
   */
  private boolean isWorking(Reportable<?> event) {
    // Events are dropped, not queued, while no client is connected or their component is disabled.
    if(client != null && reportComponent[event.getComponent().ordinal()]) {
      return true;
    }else {
      return false;
    }
  }

  @Override
  public String start(String clientURL) {
    this.clientURL = clientURL;
    
    // stop sending for now
    if(sender != null) {sender.setActive(false); }
    
    try {
      String location = "rmi://" + this.clientURL + ":" + port +"/STReport";
      this.client = (ReportClient) Naming.lookup(location);
      
      this.sender = new Sender(this.queue, this.client);
      // activate the sender.
      this.sender.setActive(true);
      sendThread = new Thread(this.sender);
      sendThread.start();
      return "started";
    } catch (final Exception e) {
      e.printStackTrace();
      if(client != null) {
        // A null client makes addEvent discard events until a later start succeeds.
        client = null;
      }
    }
    return "failed";
  }

  @Override
  public void stop() {
    if(sender != null) {
      sender.setActive(false);
    }
    // Already queued events stay in the queue.
    client = null;
  }

  @Override
  public String getStatus() {
    StringBuilder ret = new StringBuilder();
    ret.append("Features:\n");
    for(ReportComponent comp: ReportComponent.values()) {
      ret.append("  "+comp.name()+":"+ (reportComponent[comp.ordinal()] ? "enabled":"disabled") +"\n");
    }
    ret.append("STR "+ (sender!=null&&sender.isActive()?"is running":"is not running") +"\n");
    return ret.toString();
  }

  @Override
  public boolean disable(String featureName) {
    int no = getComponentNo(featureName);
    if(no == -1) {
      return false;
    }else {
      reportComponent[no] = false;
      return true;
    }
  }

  /**
   * Case-insensitive match against the component name; -1 means no match.
   */
  private int getComponentNo(String featureName) {
    for(ReportComponent comp: ReportComponent.values()) {
      if(featureName.compareToIgnoreCase(comp.toString())==0) {
        return comp.ordinal();
      }
    }
    return -1;
  }

  @Override
  public boolean enable(String featureName) {
    int no = getComponentNo(featureName);
    if(no == -1) {
      return false;
    }else {
      reportComponent[no] = true;
      return true;
    }
  }

  public String getFeatures() {
    StringBuffer buf = new StringBuffer();
    for(ReportComponent comp: ReportComponent.values()) {
      buf.append(comp.name()+" | ");
    }
    // Removes the trailing " | " (3 characters) left by the last component.
    return buf.toString().substring(0,buf.toString().length()-3);
  }

}
