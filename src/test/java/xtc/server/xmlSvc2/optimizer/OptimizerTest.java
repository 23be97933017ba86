/*
 * Points the configuration key at temporary copies of the shipped optimizer file, each selecting
 * one optimizer. The tests check that the file resolves into the expected strategies, transformers
 * and rules, and that bottom-up optimizers turn a compiled query graph into fully implemented
 * plans that translate. They also check that an unreadable file fails the factory. Config is
 * global, so each test restores the shipped path afterwards.
 */
package xtc.server.xmlSvc2.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.server.util.Config;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.configuration.ConfigFactory;
import xtc.server.xmlSvc2.optimizer.configuration.ConfigInitializationException;
import xtc.server.xmlSvc2.optimizer.configuration.OptimizerConfig;
import xtc.server.xmlSvc2.optimizer.configuration.OptimizerConfigurations;
import xtc.server.xmlSvc2.optimizer.configuration.RewriteRuleConfig;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorFactory;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryDummyExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.parser.XTCxqueryLexer;
import xtc.server.xmlSvc2.xqueryCompiler.parser.XTCxqueryParser;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository.CompilationRuleManager;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository.DebuggingCompilationRuleManager;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.Transformer;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmDummyExpression;

/**
 * The optimizer as the query processor uses it: OptimizerFactory reads the shipped configuration,
 * and the optimizer it selects turns a query graph into plans that translate into PAL operators.
 */
public class OptimizerTest {

	private static final String CONFIG_FILE = "xtc.server.xmlSvc.Optimizer.PlanGenerator.configFile";

	/**
	 * The query reads a literal sequence and no document, so it can be planned without any stored
	 * collection.
	 */
	private static final String QUERY = "for $i in (1, 2, 3, 4) where $i > 2 return $i * 10";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Read when JUnit builds the instance for each test, before that test changes the key.
	 */
	private final String shippedConfig = Config.getString(CONFIG_FILE);

	@After
	public void restoreConfig() {
		Config.set(CONFIG_FILE, shippedConfig);
	}

	/**
	 * The ids of the optimizers that the shipped configuration names, with their strategies.
	 */
	private List<String[]> shippedOptimizers() throws Exception {
		String xml = new String(Files.readAllBytes(new File(shippedConfig).toPath()), StandardCharsets.UTF_8);
		// The pattern needs id, strategy and transformer in that order and spelling; an optimizer
		// element written otherwise is not listed.
		Matcher m = Pattern.compile("<optimizer id=\"(\\w+)\" strategy=\"(\\w+)\" transformer=\"(\\w+)\"").matcher(xml);
		List<String[]> ids = new ArrayList<String[]>();
		while (m.find()) {
			ids.add(new String[] { m.group(1), m.group(2), m.group(3) });
		}
		return ids;
	}

	/**
	 * Points the configuration at a copy of the shipped file that selects the given optimizer.
	 */
	private void select(String optimizerId) throws Exception {
		String xml = new String(Files.readAllBytes(new File(shippedConfig).toPath()), StandardCharsets.UTF_8);
		File copy = temp.newFile(optimizerId + ".xml");
		// Only the first optimizer attribute of the root element is rewritten; if the pattern
		// finds none, the copy still selects the shipped default.
		Files.write(copy.toPath(), xml.replaceFirst("<optimizerConfigurations optimizer=\"\\w+\"",
				"<optimizerConfigurations optimizer=\"" + optimizerId + "\"").getBytes(StandardCharsets.UTF_8));
		// The optimizer factory reads the file from this key when it is called, so select must run
		// before OptimizerFactory.newOptimizer.
		Config.set(CONFIG_FILE, copy.getPath());
	}

	/**
	 * Compiles the query into the rewritten query graph, in the steps of OptimizerMain.
	 */
	private static QgmOperator compile(String xquery, XTCxqueryContext context) throws Exception {
		CompilationRuleManager rules = new DebuggingCompilationRuleManager();
		XTCxqueryExpression expr = new XTCxqueryParser(new XTCxqueryLexer(new StringReader(xquery)), true).expr();
		// Normalization comes before static typing. The query is wrapped in a dummy expression
		// only after both, which gives the bottom-up rewrites a node above the query root.
		expr = expr.normalize(context);
		expr.getStaticType(context);
		expr = new XTCxqueryDummyExpr(expr);
		TreeWalker simplification = new TreeWalker();
		simplification.register(rules.getSimplificationTransformer(false, context));
		simplification.traverseBottomUp(expr);
		QgmTranslationContext translationContext = new QgmTranslationContext(context.getTransaction(), null);
		QgmOperator pred = expr.translateToQgm(translationContext, null);
		// Correlated input is resolved and referenced documents are inferred on the raw graph,
		// before the dummy wrapper and the restructuring rules see it.
		translationContext.resolveCorrelatedInput();
		translationContext.inferReferencedDocuments(pred);
		pred = new QgmDummyExpression(pred, translationContext);
		TreeWalker restructuring = new TreeWalker();
		restructuring.register(rules.getRestructuringTransformer(false, translationContext));
		restructuring.traverseBottomUp(pred);
		// Non-correlated tuple variables are inferred only after restructuring, on the graph it
		// produced.
		translationContext.inferNonCorrelatedTupleVariables(pred);
		Transformer optimization = rules.getOptimizationTransformer(false, translationContext);
		// An empty optimization transformer is skipped, which leaves the restructured graph as it
		// is.
		if (!optimization.isEmpty()) {
			TreeWalker walker = new TreeWalker();
			walker.register(optimization);
			walker.traverseBottomUp(pred);
		}
		return pred;
	}

	private static void assertImplemented(Plan plan) {
		// Recurses through every child, so a plan node anywhere in the tree without an
		// implementation fails and names its class.
		assertNotNull(plan.getClass().getSimpleName() + " has no implementation", plan.getImplementation());
		for (Plan child : plan.getChildren()) {
			assertImplemented(child);
		}
	}

	private void optimize(String optimizerId) throws Exception {
		select(optimizerId);
		XTCxqueryContext context = new XTCxqueryContext();
		QgmOperator graph = compile(QUERY, context);
		// The plan list must not be empty, and each plan must be fully implemented and translate
		// into a non-null PAL result.
		List<Plan> plans = OptimizerFactory.newOptimizer(context).optimize(graph, context);
		assertFalse(optimizerId, plans.isEmpty());
		for (Plan plan : plans) {
			assertImplemented(plan);
			assertNotNull(optimizerId, TranslatorFactory.getTranslator().translate(plan, context));
		}
	}

	/**
	 * Every optimizer of the shipped configuration names a known strategy, transformer and rules.
	 */
	@Test
	public void shippedConfigurationResolves() throws Exception {
		List<String[]> optimizers = shippedOptimizers();
		// Six optimizers are shipped, each with its debug parameter set to the text false.
		assertEquals(6, optimizers.size());
		OptimizerConfigurations configs = ConfigFactory.newInstance(shippedConfig);
		for (String[] optimizer : optimizers) {
			configs.setOptimizer(optimizer[0]);
			OptimizerConfig config = configs.getCurrentOptimizerConfiguration();
			// The strategy and transformer attributes must equal the enum names the configuration
			// parses them into.
			assertEquals(optimizer[1], config.getType().name());
			assertEquals(optimizer[2], config.getTransformerType().name());
			assertEquals("false", config.getParameterValue("debug"));
		}

		// an optimizer that refers to every rule of the file gets each as a transformation type
		String xml = new String(Files.readAllBytes(new File(shippedConfig).toPath()), StandardCharsets.UTF_8);
		Matcher rules = Pattern.compile("<rule id=\"(\\w+)\"").matcher(xml);
		StringBuilder refs = new StringBuilder("<rewriterules>");
		List<String> ids = new ArrayList<String>();
		while (rules.find()) {
			ids.add(rules.group(1));
			refs.append("<rule ref=\"").append(rules.group(1)).append("\"/>");
		}
		refs.append("</rewriterules>");
		File copy = temp.newFile("rules.xml");
		// (?s) lets the lazy match cross line breaks, so every rewriterules block that starts with
		// a rule reference is removed, each up to its own closing tag. The full list of references
		// is then put right after the tag whose description is System R.
		Files.write(copy.toPath(), xml.replaceAll("(?s)<rewriterules>\\s*<rule ref.*?</rewriterules>", "")
				.replace("description=\"System R\">", "description=\"System R\">" + refs)
				.getBytes(StandardCharsets.UTF_8));
		configs = ConfigFactory.newInstance(copy.getPath());
		configs.setOptimizer("SystemR");
		List<RewriteRuleConfig> resolved = configs.getCurrentOptimizerConfiguration().getRewriteRules();
		// Six rules are declared, and they resolve in the order the file declares them, each to
		// the type named by its id.
		assertEquals(6, resolved.size());
		for (int i = 0; i < ids.size(); i++) {
			assertEquals(ids.get(i), resolved.get(i).getType().name());
		}
	}

	/**
	 * The bottom-up strategies also plan a query over no document (which the top-down ones, that
	 * estimate costs over a collection, cannot).
	 */
	@Test
	public void bottomUpStrategiesPlanQueriesWithoutDocument() throws Exception {
		for (String[] optimizer : shippedOptimizers()) {
			if (optimizer[2].equals("BOTTOM_UP")) {
				optimize(optimizer[0]);
			}
		}
	}

	@Test
	public void unreadableConfigurationFailsTheOptimizer() throws Exception {
		// The path points into the temporary folder at a file that is never created.
		Config.set(CONFIG_FILE, new File(temp.getRoot(), "missing.xml").getPath());
		try {
			OptimizerFactory.newOptimizer(new XTCxqueryContext());
			fail();
		} catch (OptimizerException e) {
			// The factory wraps the read failure, so the OptimizerException's cause is a
			// PlanEnumerationException.
			assertTrue(e.getCause() instanceof PlanEnumerationException);
		}
		try {
			// ConfigFactory, called directly, throws ConfigInitializationException itself instead
			// of a wrapped exception.
			ConfigFactory.newInstance("");
			fail();
		} catch (ConfigInitializationException e) {
			// expected
		}
	}
}
