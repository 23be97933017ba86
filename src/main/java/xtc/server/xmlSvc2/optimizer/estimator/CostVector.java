package xtc.server.xmlSvc2.optimizer.estimator;

import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.metaData.Collection;

/**
 * Stores the costs for the available cost models. This is a junction to
 * allow for a unified interface for the cost models. Currently cpu and io
 * costs are supported.
 */
public class CostVector {
    /**
     * Zero is the default for every cost field and also the marker for a total that has not been
     * computed yet.
     */
    private static final double no = 0.0d;
    /**
     * The cpu costs.
     */
    private double cpuCost = no;
    /**
     * The io costs.
     */
    private double ioCost = no;
    /**
     * The sum of both the cpu and the io costs.
     */
    private double totalCost = no;
    /**
     * The cardinality of the output.
     */
    private double outputCardinality = no;
    /**
     * The collection the costs concern.
     */
    private Collection<?> collection;
    /**
     * The path expression used to evaluate the costs.
     */
    private SimplePathExpr pathExpr;
    /**
     * The path expression is only the document node.
     */
    private boolean documentAccess = false;
    /**
     * The output element name.
     */
    private String outputElementName;

    /**
     * Stays 0.0 when the four-argument constructor is used.
     */
    private double selectivity;

    /**
     * Creates a new CostVector Object.
     * @param collection the collection to use.
     * @param cpuCost the starting CpuCost.
     * @param ioCost the starting IoCost.
     * @param outputCard the starting output cardinality.
     */
    CostVector(Collection<?> collection, double cpuCost, double ioCost, double outputCard) {
        // Path expression, output element name and selectivity are left unset here and must be
        // filled in by the caller if needed.
        this.collection = collection;
        this.cpuCost = cpuCost;
        this.ioCost = ioCost;
        this.outputCardinality = outputCard;
    }

    /**
     * Creates a new CostVector Object.
     * @param collection the collection to use.
     * @param cpuCost the starting CpuCost.
     * @param ioCost the starting IoCost.
     * @param outputCard the starting output cardinality.
     * @param selectivity in some cases selectivity information is needed. Add
     * it to this CostVector.
     */
    public CostVector(Collection<?> collection, double cpuCost, double ioCost, double outputCard,
            double selectivity) {
        this(collection, cpuCost, ioCost, outputCard);
        this.selectivity = selectivity;
    }

    /**
     * Returns the CpuCost.
     * @return the CpuCost.
     */
    public double getCpuCost() {
        return cpuCost;
    }

    /**
     * Returns the IoCost.
     * @return the IoCost.
     */
    public double getIoCost() {
        return ioCost;
    }

    /**
     * Returns the OutputCardinality.
     * @return the OutputCardinality.
     */
    public double getOutputCardinality() {
        return outputCardinality;
    }

    /**
     * Returns the TotalCost which is 1 * CpuCost plus 1 * IoCost.
     * @return the TotalCost.
     */
    public double getTotalCost() {
        // The sum is stored on the first call that finds it non-zero and returned from then on,
        // even if the costs change later. A zero sum is recomputed on every call.
        if (totalCost == no) {
            totalCost = getIoCost() + getCpuCost();
        }
        return totalCost;
    }

    /**
     * Returns the collection.
     * @return the collection.
     */
    protected Collection<?> getCollection() {
        return collection;
    }

    /**
     * Returns the path expression to access the element.
     * @return the path expression to access the element.
     */
    protected SimplePathExpr getPathExpr() {
        return pathExpr;
    }

    /**
     * Sets the path expression to access the element.
     * @param pathExpr the path expression to access the element.
     */
    protected void setPathExpr(SimplePathExpr pathExpr) {
        this.pathExpr = pathExpr;
    }

    /**
     * Returns if the pathExpression is empty. There can be only the
     * document node selected.
     * @return if the pathExpression is empty.
     */
    protected boolean isDocumentAccess() {
        return documentAccess;
    }

    /**
     * Sets if the pathExpresssion is Empty. This marks that there are no
     * element but the document node selected by this path expression.
     * @param documentAccess if the path expression selects the document node.
     */
    protected void setDocumentAccess(boolean documentAccess) {
        this.documentAccess = documentAccess;
    }

    /**
     * Returns the output element name.
     * @return the output element name.
     */
    public String getOutputElementName() {
        return outputElementName;
    }

    /**
     * Returns the last element name of an step.
     * @return the last step name.
     */
    public String getLastElementOfStep() {
        // Requires pathExpr to be set and to hold at least one step. Otherwise the call fails with
        // a NullPointerException or an index exception.
        return pathExpr.getSteps().get(pathExpr.getSteps().size() - 1).getElementName();
    }

    /**
     * Sets the output element name.
     * @param elementName the name of the output element.
     */
    protected void setOutputElementName(String elementName) {
        this.outputElementName = elementName;
    }

    /**
     * Sets the CpuCost.
     * @param cpuCost the CpuCost to set.
     */
    protected void setCpuCost(double cpuCost) {
        this.cpuCost = cpuCost;
    }

    /**
     * Sets the IoCost.
     * @param ioCost the IoCost.
     */
    protected void setIoCost(double ioCost) {
        this.ioCost = ioCost;
    }

    /**
     * Increases the IoCost by the value provided.
     * @param cost the value to increase the IoCost by.
     */
    public void increaseIoCost(double cost) {
        this.ioCost += cost;
    }

    /**
     * Increases the CpuCost by the value provided.
     * @param cost the value to increase the CpuCost by.
     */
    public void increaseCpuCost(double cost) {
        this.cpuCost += cost;
    }

    /**
     * Sets the OutputCardinality.
     * @param outputCard the OutputCardinality to set.
     */
    public void setOutputCardinality(double outputCard) {
        this.outputCardinality = outputCard;
    }

    /**
     * Collection, path expression and selectivity are not included in the text.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("element=").append(outputElementName);
        sb.append(" cpuCost=").append(cpuCost);
        sb.append(" ioCost=").append(ioCost);
        sb.append(" outputCardinality=").append(outputCardinality);
        return sb.toString();
    }

    /**
     * Gets the selectivity information from the estimation process.
     * @return the selectivity.
     */
    public double getSelectivity() {
        return this.selectivity;
    }
}
