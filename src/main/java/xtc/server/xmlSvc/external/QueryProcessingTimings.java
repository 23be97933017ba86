/*
 * Measures how long each stage of query processing takes, in wall-clock milliseconds. The
 * constructor stamps a start mark. Each recordTime call charges the time since the previous call,
 * or since construction, to the named stage and then moves the mark forward. Callers must
 * therefore record each stage as it finishes, in order. TOTAL is measured from construction
 * instead. getStatistics renders every nonzero stage with its share of the total.
 */
package xtc.server.xmlSvc.external;

import xtc.driver.InfoObject;

public class QueryProcessingTimings implements InfoObject {

  private static final long serialVersionUID = 6118821747221052227L;

  /**
   * AUTOINDEXOVERHEAD accumulates across calls, while every other stage keeps only its most recent
   * interval.
   */
  public enum TYPE {
    TOTAL, PARSER, NORMALIZATION, STATICTYPING, SIMPLIFICATION, TRANSLATION, RESTRUCTURING, PREOPTIMIZATION, OPTIMIZATION, PLANGENERATION, EXECUTION, MATERIALIZATION, AUTOINDEXENUMERATION, AUTOINDEXANALYZE, AUTOINDEXOVERHEAD, ;
  }

  /**
   * Construction instant; only TOTAL is measured from here.
   */
  private final long totalStart;

  /**
   * End of the last recorded interval, which is the start of the next one.
   */
  private long lastTime;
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
   * Summed rather than overwritten, so repeated overhead slices add up; getStatistics does not
   * print it, so it is read through its own getter.
   */
  private long autoIndexOverhead = 0;

  public QueryProcessingTimings() {
    totalStart = System.currentTimeMillis();
    lastTime = totalStart;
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
   * Lists the stages in a fixed order, one per line, and skips any that are zero; percentages
   * divide by totalTime, so if TOTAL was never recorded each percentage prints as Infinity.
   */
  public String getStatistics() {
    StringBuffer buf = new StringBuffer();
    if (parserTime != 0) {
      buf.append(toTimeString(parserTime, "Parsing"));
    }
    if (translationTime != 0) {
      buf.append(toTimeString(translationTime, "Translation"));
    }
    if (normalizationTime != 0) {
      buf.append(toTimeString(normalizationTime, "Normalization"));
    }
    if (staticTypingTime != 0) {
      buf.append(toTimeString(staticTypingTime, "Static type checking"));
    }
    if (simplificationTime != 0) {
      buf.append(toTimeString(simplificationTime, "Simplification"));
    }
    if (restructuringTime != 0) {
      buf.append(toTimeString(restructuringTime, "Restucturing"));
    }
    if (preOptimizationTime != 0) {
      buf.append(toTimeString(preOptimizationTime, "Pre-Optmization"));
    }
    if (autoIndexEnumerationTime != 0) {
      buf.append(toTimeString(autoIndexEnumerationTime, "AIEnumeration"));
    }
    if (optimizationTime != 0) {
      buf.append(toTimeString(optimizationTime, "Optmization"));
    }
    if (autoIndexAnalyzeTime != 0) {
      buf.append(toTimeString(autoIndexAnalyzeTime, "AIAnalyze"));
    }
    if (planGenerationTime != 0) {
      buf.append(toTimeString(planGenerationTime, "Plan-Generation"));
    }
    if (executionTime != 0) {
      buf.append(toTimeString(executionTime, "Execution"));
    }
    if (materializationTime != 0) {
      buf.append(toTimeString(materializationTime, "Materialization"));
    }
    return buf.toString();
  }

  private String toTimeString(long time, String desc) {
    // For time 30 and totalTime 120 this gives "Parsing took 30 ms (25.0%)" and a newline;
    // multiplying by 100.0 first makes the division floating-point.
    return new StringBuilder(String.valueOf(desc)).append(" took ").append(time).append(" ms (")
        .append((100.0 * time) / totalTime).append("%)\n").toString();
  }

  /**
   * @return the optimizationTimings
   */
  public long getOptimizationTimings() {
    return optimizationTime;
  }

  /**
   * @return the preOptimizationTiming
   */
  public long getPreOptimizationTiming() {
    return preOptimizationTime;
  }

  /**
   * Except for TOTAL and AUTOINDEXOVERHEAD, each case overwrites its stage with current minus
   * lastTime, so recording a stage twice keeps only the second interval. For example, with a start
   * of 1000, PARSER at 1040 gives 40, OPTIMIZATION at 1100 gives 60, and TOTAL at 1150 gives 150.
   */
  public void recordTime(TYPE type) {
    Long current = System.currentTimeMillis();
    switch (type) {
    case TOTAL:
      this.totalTime = current - totalStart;
      break;
    case PARSER:
      this.parserTime = current - lastTime;
      break;
    case NORMALIZATION:
      this.normalizationTime = current - lastTime;
      break;
    case STATICTYPING:
      this.staticTypingTime = current - lastTime;
      break;
    case SIMPLIFICATION:
      this.simplificationTime = current - lastTime;
      break;
    case TRANSLATION:
      this.translationTime = current - lastTime;
      break;
    case RESTRUCTURING:
      this.restructuringTime = current - lastTime;
      break;
    case PREOPTIMIZATION:
      this.preOptimizationTime = current - lastTime;
      break;
    case OPTIMIZATION:
      this.optimizationTime = current - lastTime;
      break;
    case PLANGENERATION:
      this.planGenerationTime = current - lastTime;
      break;
    case EXECUTION:
      this.executionTime = current - lastTime;
      break;
    case MATERIALIZATION:
      this.materializationTime = current - lastTime;
      break;
    case AUTOINDEXENUMERATION:
      this.autoIndexEnumerationTime = current - lastTime;
      break;
    case AUTOINDEXANALYZE:
      this.autoIndexAnalyzeTime = current - lastTime;
      break;
    case AUTOINDEXOVERHEAD:
      this.autoIndexOverhead += current - lastTime;
      break;
    }
    // The mark moves after every case, TOTAL included, so the next stage is always timed from this
    // call.
    lastTime = current;
  }

  public long getAutoIndexOverhead() {
    return autoIndexOverhead;
  }

}
