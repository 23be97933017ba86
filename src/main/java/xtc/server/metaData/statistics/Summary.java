/*
 * Holds per-name statistics: one SummaryNode per element qualified name, a separate map for
 * attribute names, and a count of all element starts. The maps and the counter are public and are
 * filled directly by StatisticsContentHandler, while the methods here only read them.
 */
package xtc.server.metaData.statistics;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Class to store DataGuide
 */
public class Summary{

	public Map<String, SummaryNode> totalElementOccurenceMap;
	public Map<String, SummaryNode> totalAttributeOccurenceMap;
	public int totalElementCount = 0;
	
	public Summary(){
		totalElementOccurenceMap = new HashMap<String, SummaryNode>();
		totalAttributeOccurenceMap = new HashMap<String, SummaryNode>();
	}
	

	/**
	 * The element map is searched first, so a name used for both an element and an attribute
	 * reports the element count; an unknown name gives 0.
	 */
	public int getTotalOccurence(String name){
		SummaryNode node = totalElementOccurenceMap.get(name);
		if( node != null)
			return node.getOccurence();
		
		node = totalAttributeOccurenceMap.get(name);
		if( node != null)
			return node.getOccurence();
		
		return 0;
	}

	public int getTotalElementCount(){
		return totalElementCount;
	}
	
	/**
	 * The name must be an element name already in the map.
	 */
	public String getStatistics(String name){
		return totalElementOccurenceMap.get(name).toString();
	}
	
	public Set<String> getElements(){
		return totalElementOccurenceMap.keySet();
	}
	
	public SummaryNode getElementNode(String element){
		if(totalElementOccurenceMap.containsKey(element))
			return totalElementOccurenceMap.get(element);
		else
			return null;
	}
	
	public SummaryNode getAttributeNode(String attribute){
		if(totalAttributeOccurenceMap.containsKey(attribute))
			return totalAttributeOccurenceMap.get(attribute);
		else
			return null;
	}
	
	/**
	 * A missing attribute gives -1.0 here, unlike the 0 from getTotalOccurence.
	 */
	public double getAttributeCardinality(String elementA){
		SummaryNode node = totalAttributeOccurenceMap.get(elementA);
		if(node != null)
			return node.getOccurence();
		else
			return -1.0;
	}
}
