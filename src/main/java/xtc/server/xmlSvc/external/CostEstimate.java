/*
 * Holds a query plan's estimated CPU cost, I/O cost and expected row count as a mutable,
 * serializable InfoObject.
 */
package xtc.server.xmlSvc.external;

import java.io.Serializable;

import xtc.driver.InfoObject;

/**
 * Provides cost estimates for query plans
 */
public class CostEstimate implements InfoObject, Serializable {

  private double cpuCost, ioCost;
  private long cardinality;
  private double selectivity;

  /**
   * Cardinality is a long, so row estimates beyond the int range fit; the costs set here can be
   * replaced later through the setters.
   */
  public CostEstimate(double cpuCost, double ioCost, long cardinality) {
    this.cpuCost = cpuCost;
    this.ioCost = ioCost;
    this.cardinality = cardinality;
  }

  public double getCpuCost() {
    return cpuCost;
  }

  public double getIoCost() {
    return ioCost;
  }

  public void setCpuCost(double cost) {
    cpuCost = cost;
  }

  public void setIoCost(double cost) {
    ioCost = cost;
  }

  public long getCardinality() {
    return cardinality;
  }

  public void setCardinality(long cardinality) {
    this.cardinality = cardinality;
  }

}
