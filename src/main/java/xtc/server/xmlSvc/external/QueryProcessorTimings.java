/*
 * Carries stage durations that are computed elsewhere and stored through setters, then formats the
 * nonzero ones as a readable report. It reads no clock itself. Its report shows absolute
 * milliseconds only, so totalTimings has no effect on getStatistics.
 */
package xtc.server.xmlSvc.external;

import xtc.driver.InfoObject;

public class QueryProcessorTimings implements InfoObject {

  /**
   * All durations start at zero, which the report treats as absent and omits.
   */
  private long totalTimings = 0;
  private long parserTimings = 0;
  private long normalizationTimings = 0;
  private long staticTypingTimings = 0;
  private long simplificationTimings = 0;
  private long restructuringTimings = 0;
  private long optimizationTimings = 0;
  private long translationTimings = 0;
  private long executionTimings = 0;
  private long materializationTimings = 0;

  public long getTotalTimings() {
    return totalTimings;
  }

  public void setTotalTimings(long totalTimings) {
    // Stored as given, with no check on sign or range.
    this.totalTimings = totalTimings;
  }

  public long getParserTimings() {
    return parserTimings;
  }

  public void setParserTimings(long parserTimings) {
    this.parserTimings = parserTimings;
  }

  public long getNormalizationTimings() {
    return normalizationTimings;
  }

  public void setNormalizationTimings(long normalizationTimings) {
    this.normalizationTimings = normalizationTimings;
  }

  public long getStaticTypingTimings() {
    return staticTypingTimings;
  }

  public void setStaticTypingTimings(long staticTypingTimings) {
    this.staticTypingTimings = staticTypingTimings;
  }

  public long getSimplificationTimings() {
    return simplificationTimings;
  }

  public void setSimplificationTimings(long simplificationTimings) {
    this.simplificationTimings = simplificationTimings;
  }

  public long getRestructuringTimings() {
    return restructuringTimings;
  }

  public void setRestructuringTimings(long restructuringTimings) {
    this.restructuringTimings = restructuringTimings;
  }

  public long getTranslationTimings() {
    return translationTimings;
  }

  public void setTranslationTimings(long translationTimings) {
    this.translationTimings = translationTimings;
  }

  public long getExecutionTimings() {
    return executionTimings;
  }

  public void setExecutionTimings(long executionTimings) {
    this.executionTimings = executionTimings;
  }

  public long getMaterializationTimings() {
    return materializationTimings;
  }

  public void setMaterializationTimings(long materializationTimings) {
    this.materializationTimings = materializationTimings;
  }

  /**
   * Stages appear in a fixed order: parsing, translation, normalization, static typing,
   * simplification, restructuring, optimization, execution and materialization. The total is never
   * printed.
   */
  public String getStatistics() {
    StringBuffer buf = new StringBuffer();
    if (parserTimings != 0) {
      buf.append(toTimeString(parserTimings, "Parsing"));
    }
    if (translationTimings != 0) {
      buf.append(toTimeString(translationTimings, "Translation"));
    }
    if (normalizationTimings != 0) {
      buf.append(toTimeString(normalizationTimings, "Normalization"));
    }
    if (staticTypingTimings != 0) {
      buf.append(toTimeString(staticTypingTimings, "Static type checking"));
    }
    if (simplificationTimings != 0) {
      buf.append(toTimeString(simplificationTimings, "Simplification"));
    }
    if (restructuringTimings != 0) {
      buf.append(toTimeString(restructuringTimings, "Restucturing"));
    }
    if (optimizationTimings != 0) {
      buf.append(toTimeString(optimizationTimings, "Optmization"));
    }
    if (executionTimings != 0) {
      buf.append(toTimeString(executionTimings, "Execution"));
    }
    if (materializationTimings != 0) {
      buf.append(toTimeString(materializationTimings, "Materialization"));
    }
    return buf.toString();
  }

  private String toTimeString(long time, String desc) {
    // For example, time 25 with desc "Execution" yields "Execution took 25 ms" and a newline; no
    // percentage is computed, so the output does not depend on the total.
    return new StringBuilder(String.valueOf(desc)).append(" took ").append(time)
        .append(" ms\n").toString();
  }

  /**
   * @return the optimizationTimings
   */
  public long getOptimizationTimings() {
    return optimizationTimings;
  }

  /**
   * @param optimizationTimings the optimizationTimings to set
   */
  public void setOptimizationTimings(long optimizationTimings) {
    // Only this setter and its getter touch the value besides the report, which prints it when it
    // is nonzero.
    this.optimizationTimings = optimizationTimings;
  }

}
