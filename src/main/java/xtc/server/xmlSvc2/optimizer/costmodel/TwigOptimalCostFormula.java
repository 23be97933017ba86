/*
 * Costs a twig join much like the stack-tree formula, summing the input I/O and CPU plus A's count
 * times a factor chosen from how A, B and the output compare. It has no separate branch for
 * non-location steps.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

final class TwigOptimalCostFormula extends AbstractCostFormula {
    private Object[] parameters;
    private double ioCost;
    private double cpuCost;
    
    TwigOptimalCostFormula(Object ...parameters){
        this.parameters = parameters;
    }
    
    @Override
    public final void evaluate() throws CostCalculationException {
        if(parameters.length!=8){
            throw new CostCalculationException("Please provide the right number of parameters");
        }
        // Counts are truncated toward zero by intValue, so 10.9 becomes 10. Values beyond the int
        // range clamp to its limits.
        double noElementsA = ((Double) parameters[0]).intValue();       
        double noElementsB = ((Double) parameters[1]).intValue();
        double outputCard = ((Double) parameters[2]).intValue();
        double ioCostA = (Double) parameters[3];
        double ioCostB = (Double) parameters[4];
        double cpuCostA = (Double) parameters[5];
        double cpuCostB = (Double) parameters[6];
        boolean isLocationStep = (Boolean)parameters[7];
        
        // A location step divides by B, and other steps divide by A. A zero count gives an
        // infinite or NaN selectivity.
        double selectivity = (isLocationStep)?outputCard/noElementsB:outputCard/noElementsA;
        double hitRatio = outputCard/noElementsA;
        double inputRatio = noElementsA/noElementsB;
        double factor = 0;
        
        // Each curve is the reciprocal of the matching stack-tree location-step curve, and the
        // fallback is 1/1.003. For example, A = 10, B = 100 and output 10 give 0.016 + 0.967714,
        // about 0.984.
        if(noElementsA<noElementsB){
            if(noElementsA==outputCard)
                factor = 0.16*selectivity + 0.967714;
            else if(noElementsA<outputCard){
                factor = 0.060000*selectivity + 0.988538;
            }
            else
                factor = 1/(-0.180000*selectivity + 1.083730);

        }
        else
            factor = 0.9970089730807579;
        
        ioCost = ioCostA + ioCostB;
        cpuCost = cpuCostA + cpuCostB + noElementsA*factor;
        
        // Only the CPU is weighted, and the I/O stays raw.
        cpuCost *= WEIGHT_CPU;      
    }

    @Override
    public double getCpuCost() {
        return cpuCost;
    }

    @Override
    public double getIoCost() {
        return ioCost;
    }
}
