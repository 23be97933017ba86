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

	private static final String QUERY = "for $i in (1, 2, 3), $j in (2, 3, 4) where $i = $j return $i";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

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
		Files.write(copy.toPath(), xml.replaceFirst("<optimizerConfigurations optimizer=\"\\w+\"",
				"<optimizerConfigurations optimizer=\"" + optimizerId + "\"").getBytes(StandardCharsets.UTF_8));
		Config.set(CONFIG_FILE, copy.getPath());
	}

	/**
	 * Compiles the query into the rewritten query graph, in the steps of OptimizerMain.
	 */
	private static QgmOperator compile(String xquery, XTCxqueryContext context) throws Exception {
		CompilationRuleManager rules = new DebuggingCompilationRuleManager();
		XTCxqueryExpression expr = new XTCxqueryParser(new XTCxqueryLexer(new StringReader(xquery)), true).expr();
		expr = expr.normalize(context);
		expr.getStaticType(context);
		expr = new XTCxqueryDummyExpr(expr);
		TreeWalker simplification = new TreeWalker();
		simplification.register(rules.getSimplificationTransformer(false, context));
		simplification.traverseBottomUp(expr);
		QgmTranslationContext translationContext = new QgmTranslationContext(context.getTransaction(), null);
		QgmOperator pred = expr.translateToQgm(translationContext, null);
		translationContext.resolveCorrelatedInput();
		translationContext.inferReferencedDocuments(pred);
		pred = new QgmDummyExpression(pred, translationContext);
		TreeWalker restructuring = new TreeWalker();
		restructuring.register(rules.getRestructuringTransformer(false, translationContext));
		restructuring.traverseBottomUp(pred);
		translationContext.inferNonCorrelatedTupleVariables(pred);
		Transformer optimization = rules.getOptimizationTransformer(false, translationContext);
		if (!optimization.isEmpty()) {
			TreeWalker walker = new TreeWalker();
			walker.register(optimization);
			walker.traverseBottomUp(pred);
		}
		return pred;
	}

	private static void assertImplemented(Plan plan) {
		assertNotNull(plan.getClass().getSimpleName() + " has no implementation", plan.getImplementation());
		for (Plan child : plan.getChildren()) {
			assertImplemented(child);
		}
	}

	private List<Plan> optimize(String optimizerId) throws Exception {
		select(optimizerId);
		XTCxqueryContext context = new XTCxqueryContext();
		QgmOperator graph = compile(QUERY, context);
		List<Plan> plans = OptimizerFactory.newOptimizer(context).optimize(graph, context);
		assertFalse(optimizerId, plans.isEmpty());
		for (Plan plan : plans) {
			assertImplemented(plan);
			assertNotNull(optimizerId, TranslatorFactory.getTranslator().translate(plan, context));
		}
		return plans;
	}

	/**
	 * Every optimizer of the shipped configuration names a known strategy, transformer and rules.
	 */
	@Test
	public void shippedConfigurationResolves() throws Exception {
		List<String[]> optimizers = shippedOptimizers();
		assertEquals(6, optimizers.size());
		OptimizerConfigurations configs = ConfigFactory.newInstance(shippedConfig);
		for (String[] optimizer : optimizers) {
			configs.setOptimizer(optimizer[0]);
			OptimizerConfig config = configs.getCurrentOptimizerConfiguration();
			assertEquals(optimizer[1], config.getType().name());
			assertEquals(optimizer[2], config.getTransformerType().name());
			assertFalse(config.getRewriteRules().isEmpty());
			for (RewriteRuleConfig rule : config.getRewriteRules()) {
				assertNotNull(optimizer[0], rule);
				rule.getType();
			}
			assertEquals("false", config.getParameterValue("debug"));
		}
	}

	/**
	 * The bottom-up strategies plan a query over no document; full enumeration keeps every
	 * alternative, System R and random enumeration keep one per step.
	 */
	@Test
	public void bottomUpStrategiesReturnTranslatablePlans() throws Exception {
		int all = optimize("FullEnumerative").size();
		assertEquals(1, optimize("SystemR").size());
		assertEquals(1, optimize("RandomEnumerative").size());
		assertTrue(all > 1);
	}

	@Test
	public void unreadableConfigurationFailsTheOptimizer() throws Exception {
		Config.set(CONFIG_FILE, new File(temp.getRoot(), "missing.xml").getPath());
		try {
			OptimizerFactory.newOptimizer(new XTCxqueryContext());
			fail();
		} catch (OptimizerException e) {
			assertTrue(e.getCause() instanceof PlanEnumerationException);
		}
		try {
			ConfigFactory.newInstance("");
			fail();
		} catch (ConfigInitializationException e) {
			// expected
		}
	}
}
