/*
 * Registers objects as management beans with the JVM's platform MBean server, under a name built
 * from each object's package, class and unique name. One eagerly created instance is shared
 * through getInstance, and a configuration flag read once in the constructor turns registration on
 * or off. register asks createObjectName for the name and then registers the object; if a bean
 * already holds that name, it is replaced.
 */
package xtc.server.sam;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

import xtc.server.util.Config;

/**
 * Agent Service singleton for registering MXBeans.
 */
public class AgentSvc {

  private static final Logger log = Logger.getLogger(AgentSvc.class);

  private static final AgentSvc INSTANCE = new AgentSvc();

  private volatile boolean enabled = true;

  private MBeanServer mbeanServer;

  private AgentSvc() {
    mbeanServer = ManagementFactory.getPlatformMBeanServer();
    // The configured value overwrites the true initializer, so the flag is decided only by
    // configuration.
    enabled = Config.getBoolean("xtc.server.sam.enable");
  }

  public static AgentSvc getInstance() {
    return INSTANCE;
  }

  public void register(UniqueObject uniqueObject) {
    // When disabled, register returns without touching the server.
    if (enabled) {
      // create the ObjectName from the package, class and unique name
      ObjectName objName = createObjectName(uniqueObject);

      // do the registration of the MXBean with the platform
      try {
        mbeanServer.registerMBean(uniqueObject, objName);
      }  catch (InstanceAlreadyExistsException e) {
        try {
          // On a name clash the existing bean is unregistered and the new object is registered in
          // its place, so the latest registration wins.
          log.info(e);
          mbeanServer.unregisterMBean(objName);
          mbeanServer.registerMBean(uniqueObject, objName);
        } catch (Exception e1) {
          log.error(e1);
        }
      } catch (MBeanRegistrationException e) {
        log.error(e);
      } catch (NotCompliantMBeanException e) {
        log.error(e);
      }

    }
  }

  private ObjectName createObjectName(UniqueObject uniqueObject) {
    String domain = uniqueObject.getClass().getPackage().getName();
    String type = uniqueObject.getClass().getSimpleName();
    String name = uniqueObject.getUniqueName();

    // Example: class a.b.Foo with unique name "7" gives "a.b:type=Foo,name=7"; a null or empty
    // name drops the name key and gives "a.b:type=Foo".
    String objectNameString =
        name == null || name.equals("") ?
            domain + ":type=" + type
            : domain + ":type=" + type + ",name=" + name;

    ObjectName objName = null;
    try {
      objName = new ObjectName(objectNameString);
    } catch (MalformedObjectNameException e) {
      e.printStackTrace();
    } catch (NullPointerException e) {
      e.printStackTrace();
    }
    // Null when the string could not be turned into an ObjectName.
    return objName;
  }
}
