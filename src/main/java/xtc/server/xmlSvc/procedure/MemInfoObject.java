/*
 * Mutable holder that pairs a source name with a current load and a maximum size. The name is
 * fixed at construction, while the load and the maximum size can be replaced through setters.
 */
package xtc.server.xmlSvc.procedure;

public class MemInfoObject {

  private String sourceName;
  private long currentLoad;
  private long maxSize;

  public MemInfoObject(final String sourceName, final long currentLoad,
      final long maxSize) {
    this.currentLoad = currentLoad;
    this.sourceName = sourceName;
    this.maxSize = maxSize;
  }

  public String getSourceName() {
    return this.sourceName;
  }

  public long getCurrentLoad() {
    return this.currentLoad;
  }

  public void setCurrentLaod(final long load) {
    this.currentLoad = load;
  }

  public long getMaxSize() {
    return this.maxSize;
  }

  public void setMaxSize(final long maxSize) {
    this.maxSize = maxSize;
  }

}
