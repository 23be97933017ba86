package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository;

import java.lang.reflect.Constructor;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;

/**
 * This class is used to link rules to their corresponding classes in the
 * back-end.
 */
public class RuleLoader {
	// ----- BEGIN configuration --------------------------------------------------------------------

	// the base package that all rules are in:
	private static final String basePackage = "xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern";
	
	//----- END configuration ----------------------------------------------------------------------
	
	// rule setup
	private String  id          = null;
	private String  name        = null;
	private String  clazz       = null;
	private String  target      = null;
	
	// optional parameters
	private String  description = null;
	
	// group related paramaters
	private int altGroup       = 0;
	private boolean groupDefault = false;
	
	// operator specific parameters:
	private int priority        = 0;
	
	
	/**
	 * Creates a class that later loads the registered class.
	 *
	 * @param id           the ID of the rule
	 * @param name         the name of the rule
	 * @param clazz        the class name that is loaded
	 * @param target       the name of the rule-set where the rule is registered
	 * @param altGroup     the number of the alternative group (can be <code>null</code>)
	 * @param groupDefault is this rule the default in its group?
	 */
 	public RuleLoader(String id, String name, String clazz, String target, String altGroup, 
                             String groupDefault) {
		this.id    = id;
		this.name  = name;
		this.clazz = clazz;
		this.target = target;
		
		// Stays -1 unless setPriority is called.
		this.priority         = -1; // default priority
		
		// set alternative group:
		if (altGroup == null) {
			// A missing or non-integer group, such as "x" or "2.5", becomes -1, while "3" becomes
			// 3.
			this.altGroup = -1;
		}
		else {
			try {
				this.altGroup = Integer.parseInt(altGroup);
			}
			catch (Exception ex) {
				this.altGroup = -1;
			}
		}
		
		// set default group member:
		if (groupDefault == null) {
			this.groupDefault = false;
		}
		else {
			try {
				// parseBoolean never throws and yields true only for "true" in any letter case, so
				// "yes" or "1" give false.
				this.groupDefault = Boolean.parseBoolean(groupDefault);
			}
			catch (Exception ex) {
				this.groupDefault = false;
			}
		}
	}
	
	/**
	 * Sets the description for the rule.
	 * 
	 * @param description the description text
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Sets the priority of the rule.
	 * 
	 * @param priority the priority
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	/**
	 * Loads the registered class and returns a instance of it.
	 * 
	 * @param context the XQuery context
	 * @throws XQueryException in case the rule could not be loaded
	 * @return a new instance of the rule
	 */
	public Pattern load(XTCxqueryContext context) throws XQueryException {
		try {
			// The class name is relative to basePackage. For example, clazz
			// "restructuring.UnnestPattern" loads
			// xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.UnnestPattern.
			Class patternClazz = Class.forName(basePackage + "." + clazz);
			
			// check if there is a constructor that allows setting the query context
			Constructor constructor = null;
			try {
				// Only a public constructor taking exactly an XTCxqueryContext counts. Any lookup
				// failure falls back to the public no-argument constructor.
				constructor = patternClazz.getConstructor(XTCxqueryContext.class);
			}
			catch (Exception ex) {
				// if there is no such constructor, ignore this error and use default constructor
				Pattern p = (Pattern)patternClazz.newInstance();
				// The configured priority is applied on both construction paths.
				p.setPriority(priority);
				return p;
			}
			// if the constructor was found, use it:
			Pattern p = (Pattern)constructor.newInstance(context);
			p.setPriority(priority);
			return p;
		}
		catch (Exception ex) {
			// Every failure, from class lookup to a failing constructor, surfaces as an
			// XQueryException carrying the cause's message.
			throw new XQueryException("RuleLoader [load] could not load rule " + clazz +
			                          " reason: " + ex.getMessage());
		}
	}
	
	/**
	 * Loads the registered class and returns a instance of it.
	 * 
	 * @param context the query graph model context
	 * @throws XQueryException in case the rule could not be loaded
	 * @return a new instance of the rule
	 */
	public Pattern load(QgmTranslationContext context) throws XQueryException {
		// This overload does not call setPriority, so the pattern keeps whatever priority its
		// constructor gives it.
		try {
			Class patternClazz = Class.forName(basePackage + "." + clazz);
			
			// check if there is a constructor that allows setting the query graph model context
			Constructor constructor = null;
			try {
				// The lookup uses the runtime class of the context, so a subclass instance only
				// matches a constructor declared with that subclass. A null context throws here
				// and ends in the no-argument constructor.
				Class[] arguments = { context.getClass() };
				constructor = patternClazz.getConstructor(arguments);
			}
			catch (Exception ex) {
				// if there is no such constructor, ignore this error and use default constructor
				return (Pattern)patternClazz.newInstance();
			}
			// if the constructor was found, use it:
			return (Pattern)constructor.newInstance(context);
		}
		catch (Exception ex) {
			// The cause and its message are not included here.
			throw new XQueryException("RuleLoader [load] could not load rule " + clazz);
		}
	}
	
	/**
	 * Returns the ID of the rule.
	 * @return the ID of the rule
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Returns the name of the rule.
	 * @return the name of the rule
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the backend class of the rule.
	 * @return the class of the rule
	 */
	public String getClazz() {
		return clazz;
	}
	
	/**
	 * Returns the name of the rule-set where the rule is registered.
	 * @return the name of the rule-set
	 */
	public String getTarget() {
		return target;
	}
	
	/**
	 * Returns the description of the rule.
	 * @return the description of the rule or <code>null</code>
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Gets the priority of this rule.
	 * @return the priority
	 */
	public int getPriority() {
		return priority;
	}
	
	/**
	 * Returns the ID of the alternative group.
	 * @return the ID of the group
	 */
	public int getAltGroup() {
		return altGroup;
	}
	
	/**
	 * Returns if the rule is the default of its group.
	 * @return <code>true</code> if the rule is the group default and else <code>false</code>
	 */
	public boolean isGroupDefault() {
		return groupDefault;
	}
}
