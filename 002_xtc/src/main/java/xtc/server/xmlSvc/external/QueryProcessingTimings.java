/*
 * Measures how long each phase of processing a query takes, in wall-clock milliseconds, and
 * formats the results as a text report. The constructor starts the clock. Each recordTime call
 * stores the time elapsed since the previous call, or since construction, under the given phase,
 * so callers must call it as each phase ends, in order. TOTAL instead measures from construction.
 * getStatistics then lists the phases with their share of the total.
 */
package xtc.server.xmlSvc.external;

import xtc.driver.InfoObject;

public class QueryProcessingTimings implements InfoObject {

  public enum TYPE {
    TOTAL, PARSER, NORMALIZATION, STATICTYPING, SIMPLIFICATION, TRANSLATION, RESTRUCTURING, PREOPTIMIZATION, OPTIMIZATION, PLANGENERATION, EXECUTION, MATERIALIZATION, AUTOINDEXENUMERATION, AUTOINDEXANALYZE, AUTOINDEXOVERHEAD
  }
  
  private static final long serialVersionUID = 6118821747221052227L;
  /**
   * Fixed at construction; only the TOTAL case measures from it.
   */
  private final long totalStart;
  private long totalTime = 0;
  private long parserTime = 0;
  private long normalizationTime = 0;
  private long staticTypingTime = 0;
  private long simplificationTime = 0;
  private long restructuringTime = 0;
  private long preOptimizationTime = 0;
  private long optimizationTime = 0;
  private long translationTime = 0;
  private long planGenerationTime = 0;
  private long executionTime = 0;
  private long materializationTime = 0;
  private long autoIndexEnumerationTime = 0;
  private long autoIndexAnalyzeTime = 0;
  /**
   * Unlike the other phase fields, this one adds up across repeated calls instead of being
   * overwritten.
   */
  private long autoIndexOverhead = 0;
  
  /**
   * End of the most recently recorded phase. Every recordTime call moves it forward, including
   * TOTAL.
   */
  private long lastTime;
  
  public QueryProcessingTimings() {
    totalStart = System.currentTimeMillis();
    this.lastTime = totalStart;
  }

  public long getTotalTimings() {
    return totalTime;
  }

  public long getParserTimings() {
    return parserTime;
  }

  public long getNormalizationTimings() {
    return normalizationTime;
  }

  public long getStaticTypingTimings() {
    return staticTypingTime;
  }

  public long getSimplificationTimings() {
    return simplificationTime;
  }

  public long getRestructuringTimings() {
    return restructuringTime;
  }

  public long getTranslationTimings() {
    return translationTime;
  }

  public long getExecutionTimings() {
    return executionTime;
  }

  public long getMaterializationTimings() {
    return materializationTime;
  }

  /**
   * Phases whose time is zero are left out. This covers phases never recorded and phases that
   * finished within the same millisecond tick. The lines appear in a fixed order, whatever order
   * the phases were recorded in.
   */
  public String getStatistics() {
    StringBuffer buffer = new StringBuffer();
    if (parserTime != 0)
      buffer.append(toTimeString(parserTime, "Parsing"));
    if (translationTime != 0)
      buffer.append(toTimeString(translationTime, "Translation"));
    if (normalizationTime != 0)
      buffer.append(toTimeString(normalizationTime, "Normalization"));
    if (staticTypingTime != 0)
      buffer.append(toTimeString(staticTypingTime, "Static type checking"));
    if (simplificationTime != 0)
      buffer.append(toTimeString(simplificationTime, "Simplification"));
    if (restructuringTime != 0)
      buffer.append(toTimeString(restructuringTime, "Restucturing"));
    if (preOptimizationTime != 0)
      buffer.append(toTimeString(preOptimizationTime, "Pre-Optmization"));
    if (autoIndexEnumerationTime != 0)
      buffer.append(toTimeString(autoIndexEnumerationTime, "AIEnumeration"));
    if (optimizationTime != 0)
      buffer.append(toTimeString(optimizationTime, "Optmization"));
    if (autoIndexAnalyzeTime != 0)
      buffer.append(toTimeString(autoIndexAnalyzeTime, "AIAnalyze"));
    if (planGenerationTime != 0)
      buffer.append(toTimeString(planGenerationTime, "Plan-Generation"));
    if (executionTime != 0)
      buffer.append(toTimeString(executionTime, "Execution"));
    if (materializationTime != 0)
      buffer.append(toTimeString(materializationTime, "Materialization"));

    return buffer.toString();
  }

  /**
   * Percentages divide by totalTime, so TOTAL should be recorded before this is called. For
   * example, 50 ms of a 200 ms total gives "took 50 ms (25.0%)".
   */
  private String toTimeString(long time, String prefix) {
    return prefix + " took " + time + " ms (" + (100*time / (double) totalTime) + "%)\n";
  }

  public long getOptimizationTimings() {
    return optimizationTime;
  }

  public long getPreOptimizationTiming() {
    return preOptimizationTime;
  }

  /**
   * The duration is taken from the clock read once at entry. For example, if the previous call was
   * at 1000 ms and PARSER is recorded at 1040 ms, parserTime becomes 40. Recording the same phase
   * again replaces its earlier value.
   */
  public void recordTime(TYPE type) {
    Long now = System.currentTimeMillis();
    switch (type) {
    case TOTAL: totalTime = now - totalStart;
    break;
    case PARSER: parserTime = now - lastTime;
    break;
    case NORMALIZATION: normalizationTime = now - lastTime;
    break;
    case STATICTYPING: staticTypingTime = now - lastTime;
    break;
    case SIMPLIFICATION: simplificationTime = now - lastTime;
    break;
    case TRANSLATION: translationTime = now - lastTime;
    break;
    case RESTRUCTURING: restructuringTime = now - lastTime;
    break;
    case PREOPTIMIZATION: preOptimizationTime = now - lastTime;
    break;
    case OPTIMIZATION: optimizationTime = now - lastTime;
    break;
    case PLANGENERATION: planGenerationTime = now - lastTime;
    break;
    case EXECUTION: executionTime = now - lastTime;
    break;
    case MATERIALIZATION: materializationTime = now - lastTime;
    break;
    case AUTOINDEXENUMERATION: autoIndexEnumerationTime = now - lastTime;
    break;
    case AUTOINDEXANALYZE: autoIndexAnalyzeTime = now - lastTime;
    break;
    // This adds to its total, so several separate intervals of auto-index work can be summed.
    case AUTOINDEXOVERHEAD: autoIndexOverhead += now - lastTime;
    break;
    default:
    break;
    }
    // Runs for every type, so the next phase is measured from this point.
    lastTime = now;
  }

  public long getAutoIndexOverhead() {
    return autoIndexOverhead;
  }

}
