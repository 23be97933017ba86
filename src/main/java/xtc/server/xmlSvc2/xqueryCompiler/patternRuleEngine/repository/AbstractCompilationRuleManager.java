/*
 * Builds the transformers the XQuery compiler applies, registering one pattern per rule either
 * from the RuleLoader lists held in the protected repository fields or from a fixed, built-in set
 * of pattern classes. The simplification, restructuring and optimization factories try the lists
 * first through loadTransformer. On the first XQueryException from any of them, the factory logs a
 * warning, sets the shared useStandardConfiguration flag and retries with the built-in set. From
 * then on, this instance builds built-in transformers for all three kinds. The two auto index
 * factories ignore both the flag and the lists.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository;

import java.util.ArrayList;

import org.apache.log4j.Logger;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.autoIndexEnumeration.AccessIdxPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.autoIndexEnumeration.AccessIdxPatternV2;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.autoIndexEnumeration.GroupByIdxPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.autoIndexEnumeration.MergeIdxPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.autoIndexEnumeration.SelectIdxPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.autoIndexEnumeration.StructJoinIdxPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.autoIndexEnumeration.TupleVarIdxPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.AndSplitToSeriesPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.BooleanSplitPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.DDoRemovalPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.DescOrSelfRemovalPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.ExpressionPushDownPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.LetSplitDecompositionPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.LetSplitPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.LetTupVarVarRefPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.MultipleCorrExprPullOutPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.RangeQueryDetectionPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.SelectFusionPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.SplitSTJPushDownPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.TextAccessRemovalPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.TupVarVarRefPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.UnnestPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.ValueJoinExtractionPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification.DataFunctionPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification.DdoFunctionPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification.ForAtPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification.LetPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification.OrderByPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification.QuantifiedPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification.SequenceConstructionPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification.TypeswitchPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification.WhereLiftingPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.AutoIdxTransformer;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.RestructuringTransformer;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.SimplificationTransformer;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.Transformer;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.AIqgmWalkerContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.AutoIndexQGMEnumerationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;

/**
 * Basic class with methods that can be used in common by all implementations of the {@link CompilationRuleManager} interface.
 */
public abstract class AbstractCompilationRuleManager implements CompilationRuleManager {

	/** Logger instance for this class */
	protected static final Logger log = Logger.getLogger(CompilationRuleManager.class);

	/** Indicates whether to use standard configuration */
	protected boolean useStandardConfiguration = false;
	
	/** Repository containing all simplification rules */
	protected ArrayList<RuleLoader> simplificationRepository;
	
	/** Repository containing all restructuring rules */
	protected ArrayList<RuleLoader> restructuringRepository;
	
	/** Repository containing all optimization rules */
	protected ArrayList<RuleLoader> optimizationRepository;
	
	/** Repository containing all transformation rules */
	protected ArrayList<RuleLoader> transformationRepository;
	
	
	/**
	 * Load a transformer with the rules defined in a list of rule loaders.
	 * 
	 * @param transformer The transformer instance to be configured
	 * @param repository The list of rule loaders
	 * @param context Task context for which a transformation is preformed
	 * @return Instance of parameter {@code transformer}
	 * @throws XQueryException
	 */
	public Transformer loadTransformer(Transformer transformer, ArrayList<RuleLoader> repository, XTCxqueryContext context) throws XQueryException {
		// Patterns are registered in the list's order, and each loader builds its pattern for the
		// given context. An XQueryException from any loader stops the loop and propagates, leaving
		// the transformer partly filled; the callers here drop that instance and build a fresh
		// one. An empty list yields a transformer with no patterns. The list must not be null: the
		// resulting NullPointerException is not an XQueryException, so the callers' fallback does
		// not catch it.
		for (RuleLoader loader : repository) {
			transformer.registerPattern(loader.load(context));
		}
		// The same instance that was passed in is returned, which is why callers can cast the
		// result back to the concrete type they created.
		return transformer;
	}
	
	
	/**
	 * Load a transformer with the rules defined in a list of rule loaders.
	 * 
	 * @param transformer The transformer instance to be configured
	 * @param repository The list of rule loaders
	 * @param context Translation context for which a transformation is preformed
	 * @return Instance of parameter {@code transformer}
	 * @throws XQueryException
	 */
	public Transformer loadTransformer(Transformer transformer, ArrayList<RuleLoader> repository, QgmTranslationContext context) throws XQueryException {
		// Same as the overload above, but each loader receives the translation context; the
		// restructuring and optimization factories select this overload because their context is a
		// QgmTranslationContext.
		for (RuleLoader loader : repository) {
			transformer.registerPattern(loader.load(context));
		}
		return transformer;
	}
	
	
	
	/**
	 * Both branches return a SimplificationTransformer, and each passes collectMatchedPatterns to
	 * its constructor.
	 */
	@Override
	public Transformer getSimplificationTransformer(boolean collectMatchedPatterns, XTCxqueryContext context) throws XQueryException {
		
		// Once set, the flag stays set for this instance, so repository loading is not attempted
		// again after one failure.
		if (useStandardConfiguration) {
			
			SimplificationTransformer transformer = new SimplificationTransformer(collectMatchedPatterns);
			// Only TypeswitchPattern, DataFunctionPattern and DdoFunctionPattern receive the task
			// context; the other built-in simplification patterns are built without one.
			transformer.registerPattern( new TypeswitchPattern(context) );
			transformer.registerPattern( new SequenceConstructionPattern() );
			transformer.registerPattern( new LetPattern() );
			transformer.registerPattern( new OrderByPattern() );
			transformer.registerPattern( new DataFunctionPattern(context) );
			transformer.registerPattern( new DdoFunctionPattern(context) );
			transformer.registerPattern( new ForAtPattern() );
			transformer.registerPattern( new QuantifiedPattern() );
			transformer.registerPattern( new WhereLiftingPattern() );
			return transformer;
			
		} else {
			
			try {
				SimplificationTransformer transformer = new SimplificationTransformer(collectMatchedPatterns);
				// The cast cannot fail because loadTransformer returns the
				// SimplificationTransformer created on the line above.
				return (SimplificationTransformer)loadTransformer(transformer, simplificationRepository, context);
			} catch (XQueryException ex) {
				log.warn("Warning: could not load transformer: " + ex.toString());
				log.warn("... using standard configuration");
				// Setting the flag before recursing makes the second call take the built-in
				// branch, so the recursion goes one level deep. The flag also switches later
				// restructuring and optimization requests on this instance to their built-in sets.
				useStandardConfiguration = true;
				return getSimplificationTransformer(collectMatchedPatterns, context);
			}

		}
	}
	
	
	@Override
	public Transformer getRestructuringTransformer(boolean collectMatchedPatterns, QgmTranslationContext context) throws XQueryException {
		
		if (useStandardConfiguration) {
			
			RestructuringTransformer restructuringTransformer = new RestructuringTransformer(collectMatchedPatterns);
			// Built-in restructuring set of sixteen patterns; those constructed with a context get
			// the caller's translation context.
			restructuringTransformer.registerPattern( new TupVarVarRefPattern() );
			restructuringTransformer.registerPattern( new DescOrSelfRemovalPattern() );
			restructuringTransformer.registerPattern( new DDoRemovalPattern() );
			restructuringTransformer.registerPattern( new TextAccessRemovalPattern() );
			restructuringTransformer.registerPattern( new LetTupVarVarRefPattern() );
			restructuringTransformer.registerPattern( new ExpressionPushDownPattern(context) );
			restructuringTransformer.registerPattern( new SelectFusionPattern() );
			restructuringTransformer.registerPattern( new UnnestPattern(context) );
			restructuringTransformer.registerPattern( new LetSplitPattern(context) );
			restructuringTransformer.registerPattern( new BooleanSplitPattern(context) );
			restructuringTransformer.registerPattern( new  MultipleCorrExprPullOutPattern(context) );
			restructuringTransformer.registerPattern( new SplitSTJPushDownPattern(context) );
			restructuringTransformer.registerPattern( new RangeQueryDetectionPattern() );
			restructuringTransformer.registerPattern( new ValueJoinExtractionPattern(context) );
			restructuringTransformer.registerPattern( new AndSplitToSeriesPattern(context) );
			restructuringTransformer.registerPattern( new LetSplitDecompositionPattern(context) );
			return restructuringTransformer;
			
		} else {
			
			try {
				RestructuringTransformer transformer = new RestructuringTransformer(collectMatchedPatterns);
				return (RestructuringTransformer)loadTransformer(transformer, restructuringRepository, context);
			} catch (XQueryException ex) {
				log.warn("Warning: could not load transformer: " + ex.toString());
				log.warn("... using standard configuration");
				useStandardConfiguration = true;
				// Same fallback as for simplification, and the flag set here likewise affects the
				// simplification and optimization factories of this instance.
				return getRestructuringTransformer(collectMatchedPatterns, context);
			}

		}
	}
	
	
	@Override
	public Transformer getOptimizationTransformer(boolean collectMatchedPatterns, QgmTranslationContext context) throws XQueryException {

		if (useStandardConfiguration) {
			
			// The built-in optimization configuration has no rules: a RestructuringTransformer
			// with no registered patterns is returned. After a fallback, therefore, optimization
			// carries no patterns, while simplification and restructuring still get their built-in
			// sets.
			return new RestructuringTransformer(collectMatchedPatterns);
			
		} else {
			
			try {
				RestructuringTransformer transformer = new RestructuringTransformer(collectMatchedPatterns);
				// Optimization rules use the RestructuringTransformer type; only the rule list
				// differs from the restructuring case.
				return (RestructuringTransformer)loadTransformer(transformer, optimizationRepository, context);
			} catch (XQueryException ex) {
				log.warn("Warning: could not load transformer: " + ex.toString());
				log.warn("... using standard configuration");
				useStandardConfiguration = true;
				return getOptimizationTransformer(collectMatchedPatterns, context);
			}

		}

	}
	
	@Override
	public AutoIdxTransformer getAutoIdxTransformer(AutoIndexQGMEnumerationContext autoIdxContext, XTCxqueryContext context) throws XQueryException {
		
		// Neither the useStandardConfiguration flag nor any repository is consulted here. The six
		// auto index patterns are fixed, each bound to the enumeration context, and the
		// transformer is constructed with true regardless of the caller.
		AutoIdxTransformer autoIdxTransformer = new AutoIdxTransformer(true);
		autoIdxTransformer.registerPattern( new AccessIdxPattern(autoIdxContext) );
		autoIdxTransformer.registerPattern( new SelectIdxPattern(autoIdxContext) );
		autoIdxTransformer.registerPattern( new StructJoinIdxPattern(autoIdxContext) );
		autoIdxTransformer.registerPattern( new MergeIdxPattern(autoIdxContext) );
		autoIdxTransformer.registerPattern( new GroupByIdxPattern(autoIdxContext) );
		autoIdxTransformer.registerPattern( new TupleVarIdxPattern(autoIdxContext) );
		return autoIdxTransformer;
	}
	
	@Override
	public AutoIdxTransformer getAutoIdxTransformerV2(AIqgmWalkerContext autoIdxContext, XTCxqueryContext context) throws XQueryException {
		
		// The second auto index variant registers only the V2 access pattern, bound to the walker
		// context.
		AutoIdxTransformer autoIdxTransformer = new AutoIdxTransformer(true);
		autoIdxTransformer.registerPattern( new AccessIdxPatternV2(autoIdxContext) );
		return autoIdxTransformer;
	}
	
}
