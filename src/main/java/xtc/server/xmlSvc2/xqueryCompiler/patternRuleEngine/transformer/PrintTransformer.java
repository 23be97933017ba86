/*
 * Applies gathered matches and writes the whole plan, after each applied match, to a numbered
 * Graphviz dot file under the configured output path. In immediate mode one match may be applied
 * per dispatch; any match after it prints a warning listing all matches and raises an
 * XQueryException. Each applied match is also recorded by pattern name. Deferred mode logs and
 * transforms each match without writing files.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import xtc.server.util.Config;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.PrintInitializerObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;

public class PrintTransformer extends AbstractTransformer implements
		Transformer {

	/**
	 * File name prefix; the padded fileNo and ".dot" are appended, e.g. outputPath/query_007.dot.
	 */
	private static final String PATH = Config.getString("xtc.server.xmlSvc.XTCxqueryProcessor.outputPath")
	+ "/query_";

	/**
	 * Per-instance file counter, raised before each write so the first file is 001.
	 */
	private int fileNo = 0;

	public PrintTransformer(boolean collectMatchedPatterns,
			boolean printImmediately) throws XQueryException {

		super(collectMatchedPatterns, printImmediately);
	}

	@Override
	protected void transformImmediately() throws XQueryException {

		boolean matchApplied = false;
		for (Match match : matches) {
			// Reached on any iteration after a match was applied, so a further match fails even if
			// it would not pass its own check.
			if (matchApplied) {
				System.out.println("PrintTransformer [transformImmediately] ### WARNING: more than one match: "
						+ matches.size());
				for (Match localMatch : matches) {
                    System.out.println("PrintTransformer [transformImmediately] ### " + localMatch.getPattern().getClass().getSimpleName());
                }
				throw new XQueryException("PrintTransformer [transformImmediately] too many matches found");
			}
			// refine dynamically
			if (match.getPattern().matchDynamically(match)) {

				matchApplied = true;
				System.out.println("PrintTransformer [transformImmediately] "
						+ match.toString());

				// find the root of the plan
				Matchable matchable = match.getMatchNode().getHit()
						.getHitMatchable();
				// Climbs to the top so the whole plan is printed, not only the matched subtree.
				while (matchable.getParent() != null) {
					matchable = matchable.getParent();
				}
				QgmOperator root = (QgmOperator) matchable;

				// walk up to the enclosing tuple variable
				Pattern pattern = match.getPattern();
				Matchable currentSubtreeRoot = match.getMatchNode().getHit()
						.getHitMatchable();
				LightID currentID = match.getMatchNode().getHit()
						.getHitDeweyId();
				// Moves node and Dewey id up in step, stopping at the first QgmTupleVariable or
				// once the node becomes null above the root.
				while (currentSubtreeRoot != null
						&& !(currentSubtreeRoot instanceof QgmTupleVariable)) {
					currentSubtreeRoot = currentSubtreeRoot.getParent();
					currentID = currentID.getParent();
				}
				AbstractTransformer.SubtreeRoot subtreeRoot = new SubtreeRoot(
						(QgmTupleVariable) currentSubtreeRoot, currentID);

				// apply the pattern
				pattern.transform(match);
				// SubtreeRoot.toString returns an empty string, so the entry ends right after
				// "@subtreeRoot ".
				matchedPatternsAsStrings.add(match.getPattern().getClass()
						.getSimpleName()
						+ "@subtreeRoot " + subtreeRoot);

				try {

					// print out the dot
					fileNo++;
					String file = String.valueOf(fileNo);
					// Left-pads with zeros to three digits, e.g. 7 becomes "007"; from 1000 on all
					// digits are kept.
					while (file.length() < 3) {
						file = "0" + file;
					}
					BufferedWriter writer = new BufferedWriter(new FileWriter(
							new File(PATH + file + ".dot")));

					// initialize the plan for printing
					TreeWalker initWalker = new TreeWalker();
					PrintInitializerObserver initObserver = new PrintInitializerObserver();
					initWalker.register(initObserver);
					// Walks the plan top-down with a PrintInitializerObserver before it is
					// rendered.
					initWalker.traverseTopDown(root);

					writer.write(root.toDotString("", new DotTranslationContext()));
					writer.flush();
					writer.close();
				} catch (IOException ex) {
					System.out
							.println("PrintTransformer [transformImmediately] ### ERRROR: caught IO exception: "
									+ ex.toString());
				}
			}
		}
	}

	public void transformDeferred() throws XQueryException {

		for (Match match : matches) {
			System.out.println("PrintTransformer [transformDeferred] "
					+ match.toString());
			if (match.getPattern().matchDynamically(match)) {
				match.getPattern().transform(match);
			}
		}
	}

	public boolean requiresRetraversal() {
		return true;
	}
}
