/*
 * Runs one of four fixed path queries against an element-less collection by scanning a secondary
 * index and counting the matching entries. prepare must run before execute: it checks the two
 * parameters, resolves the collection, its path synopsis manager and the transaction, and stores
 * the query number. execute sends numbers 1 and 2 to query1 (without and with a string predicate)
 * and numbers 3 and 4 to query3 (without and with a numeric predicate). Each query resolves its
 * path to PCRs, picks an index whose PCRs cover them, streams the index entries, filters them by
 * PCR or value where the index cannot, and reports the result and fetch counts as text plus a
 * ValueMap.
 */
package xtc.server.xmlSvc.procedure.xmis;

import java.util.List;
import java.util.Set;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.elementless.ElCollection;
import xtc.server.accessSvc.elementless.ElNode;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Collection;
import xtc.server.metaData.masterDocument.Indexes;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.nodeSvc.stream.filter.Filter;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.ServerException;
import xtc.server.xmlSvc.external.ValueMap;
import xtc.server.xmlSvc.procedure.Procedure;
import xtc.server.xmlSvc.procedure.ProcedureException;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDouble;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;

/**
 * This procedure performs queries for the XMIS paper.
 *
 */
public class XMIS implements Procedure {
	
	/** the parameters for this procedure */
	private final static String[] PARAMETER = {"QUERY - query number (1,2,3,4)",
		"DOCUMENT - name of document"};
	/** the additional information text for this procedure */
	private static final String INFO = "Performs XMIS paper queries on XMark documents";
	/** the XQuery context */
	protected XTCxqueryContext context;
	/** the number of the query to execute */
	private int queryNum = -1;
	/** the name of the document */
	private String collectionName;
	/** the collection object for the selected collection */
	private ElCollection collection = null;
	/** the current transaction */
	private XTCtransaction transaction;
	/** the path synopsis manager for the collection */
	private PathSynopsisMgr psMgr;


	
	@Override
	public void prepare(XTCxqueryContext context, String... parameter) throws ServerException {
		
		// Minimum and maximum are both 2, so exactly a query number and a collection name are
		// accepted.
		ProcedureUtil.checkParameterCount(parameter, 2, 2, PARAMETER);
		this.context = context;
		
		// The collection is resolved before the query number is parsed, so an unknown collection
		// is reported even when the query number is also bad.
		collectionName = parameter[1];
		Collection<?> col = context.getMetaDataMgr().getCollection(context.getTransaction(), collectionName);
		if(col == null) {
			throw new ProcedureException("Collection %s cannot be found.", collectionName);
		}
		// Only an ElCollection supplies the path synopsis, dictionary and index controller used by
		// the queries, so other collection kinds are rejected here.
		if(!ElCollection.class.isInstance(col)) {
			throw new DocumentException("Document %s has not path synopsis.", collectionName);
		}
		collection = ElCollection.class.cast(col);
		psMgr = collection.getPathSynopsis();
		transaction = context.getTransaction();
		
		// Upper-casing does not change digits; only the exact strings "1" to "4" match, so " 1" or
		// "01" is rejected.
		String query = parameter[0].toUpperCase();
		if(query.equals("1")) {
			queryNum = 1;
		}
		else if(query.equals("2")) {
			queryNum = 2;
		}
		else if(query.equals("3")) {
			queryNum = 3;
		}
		else if(query.equals("4")) {
			queryNum = 4;
		}
		else {
			throw new ProcedureException("Unknown query num: %s", query);			
		}
		
	}
	
	@Override
	public XQueryResult execute() throws ServerException {
		switch (queryNum) {
		// queryNum keeps its initial -1 when prepare has not stored a number, and execute then
		// returns null instead of throwing.
		case -1:
			return null;
		case 1:
			return query1(false);
		case 2:
			return query1(true);
		case 3:
			return query3(false);
		case 4:
			return query3(true);
		default:
			throw new ProcedureException("Unknown query number: %s", queryNum);	
		}
	}
	
	/**
	 * Query 1:
	 *
	 *  //australia//incategory/@category  
	 * 
	 * @param predicate whether only category values equal to "category432" are counted
	 * @return the query result
	 * @throws XQueryException
	 * @throws DocumentException
	 */
	private XQueryResult query1(boolean predicate) throws XQueryException, DocumentException {
		Set<Integer> pcrs = null;
		long fetchCount = 0;
		long secondFetchCount = 0;
		// path: //australia//incategory/@category, with names translated to vocabulary IDs
		String query = "//";		
		query = query+translate("australia",collection,transaction);
		query = query+"//";
		query = query+translate("incategory",collection,transaction);
		query = query+"/@";
		query = query+translate("category",collection,transaction);
		// These PCRs are the target set; an index qualifies only if its own PCR set contains all
		// of them.
		pcrs = psMgr.getPCRsForPath(transaction, query);			
		boolean filterIndex = false;
		SingleIdxDefinition index = null;
		List<SingleIdxDefinition> indexes = collection.get(transaction, Indexes.class).getIdxDefinitions();
		// The loop does not stop at the first match, so the last covering index in list order is
		// used; for example, an index with PCRs {5,7,9} covers target PCRs {5,7} but is wider, so
		// filterIndex is set and entries with PCR 9 are skipped in the scan.
		for(SingleIdxDefinition idx : indexes) {
			Set<Integer> indexPCRs = psMgr.getPCRsForPaths(transaction, idx.getPaths());
			if(indexPCRs.containsAll(pcrs)) {										
				if(indexPCRs.size() > pcrs.size()) {
					filterIndex = true;
				}
				index = idx;
			}
		}
		// With no covering index the query returns a message instead of scanning the document.
		if(index == null) {
			return new XQueryResult("no index!!!");
		}
		Stream<? extends ElNode> indexNodes = null;
		Filter filter = null;
		// A path index is read from its first entry with no key bounds, so the "category432"
		// predicate is tested per node in the loop.
		if(index.getType() == IndexBuilder.TYPE.PATH) {
			indexNodes = collection.getIndexController().openPathIndex(transaction, index.getID(), filter, null, SearchMode.FIRST);
		}			
		else if(index.getType() == IndexBuilder.TYPE.CAS) {				
			if(predicate) {
				// Equal lower and upper keys of "category432" restrict the CAS scan to that one
				// value, so no per-node value check is needed.
				indexNodes = collection.getIndexController().openCASIndex(transaction, index.getID(), filter, new PalString("category432"), new PalString("category432"), true, true, SearchMode.GREATER_OR_EQUAL);
			}
			else {
				indexNodes = collection.getIndexController().openCASIndex(transaction, index.getID(), filter, null, null, true, true, SearchMode.FIRST);
			}
		}			
		long queryResult = 0;
		ElNode indexNode = null;
		// Only a path index delivers unfiltered values, so only that case needs the value
		// comparison when the predicate is requested.
		boolean pathIndexValueCheck = predicate && index.getType() == IndexBuilder.TYPE.PATH;
		while(indexNodes.hasNext()) {				
			indexNode = indexNodes.next();
			// fetchCount counts every entry read, including those later skipped by the PCR or
			// value checks; secondFetchCount counts only the value reads.
			fetchCount++;
			if(filterIndex) {
				if(!pcrs.contains(indexNode.getPCR())) {
					continue;
				}
			}
			if(pathIndexValueCheck) {
				secondFetchCount++;
				if(indexNode.getValue(transaction).compareTo("category432") != 0) {
					continue;
				}				
			}
			ElNode thisParent = indexNode.getParent(transaction);
			queryResult++;
		}
		indexNodes.close();
		ValueMap map = new ValueMap();
		map.put("ResultSize", (double) queryResult);
		// The map holds the sum of both counts, e.g. 10 entries and 4 value reads give 14.0, while
		// the text reports them separately.
		map.put("FetchCount", (double) fetchCount + secondFetchCount);
		XQueryResult res = new XQueryResult("resultSize="+String.valueOf(queryResult)+
				"  fetchCount="+String.valueOf(fetchCount)+
				"  secondFetchCount="+String.valueOf(secondFetchCount));
		res.addInfoObject(map);
		return res;		
	}
	
	private XQueryResult query3(boolean predicate) throws XQueryException, DocumentException {
		Set<Integer> pcrs = null;
		long fetchCount = 0;
		long secondFetchCount = 0;
		// path: //closed_auctions//closed_auction/price, with names translated to vocabulary IDs
		String query = "//";		
		query = query+translate("closed_auctions",collection,transaction);
		query = query+"//";
		query = query+translate("closed_auction",collection,transaction);
		query = query+"/";
		query = query+translate("price",collection,transaction);
		pcrs = psMgr.getPCRsForPath(transaction, query);			
		boolean filterIndex = false;
		SingleIdxDefinition index = null;
		List<SingleIdxDefinition> indexes = collection.get(transaction, Indexes.class).getIdxDefinitions();
		for(SingleIdxDefinition idx : indexes) {
			Set<Integer> indexPCRs = psMgr.getPCRsForPaths(transaction, idx.getPaths());
			if(indexPCRs.containsAll(pcrs)) {										
				if(indexPCRs.size() > pcrs.size()) {
					filterIndex = true;
				}
				index = idx;
			}
			// An ELEMENT-type index is taken even if its PCRs do not cover the path; since
			// assignment follows list order, the last index that covers the path or is an element
			// index is used.
			if(idx.getType() == IndexBuilder.TYPE.ELEMENT) {
				index = idx;
			}
		}
		if(index == null) {
			return new XQueryResult("no index!!!");
		}
		Stream<? extends ElNode> indexNodes = null;
		Filter filter = null;
		if(index.getType() == IndexBuilder.TYPE.PATH) {
			indexNodes = collection.getIndexController().openPathIndex(transaction, index.getID(), filter, null, SearchMode.FIRST);
		}			
		else if(index.getType() == IndexBuilder.TYPE.CAS) {
			if(predicate) {
				// Only an upper key of 0.2 is given, so the CAS scan itself limits prices and the
				// per-node numeric check below is not applied.
				indexNodes = collection.getIndexController().openCASIndex(transaction, index.getID(), filter, null, new PalDouble(0.2), true, false, SearchMode.FIRST);
			}
			else {
				indexNodes = collection.getIndexController().openCASIndex(transaction, index.getID(), filter, null, null, true, true, SearchMode.FIRST);
			}
		}
		else if(index.getType() == IndexBuilder.TYPE.ELEMENT) {
			// The element index is opened for the vocabulary ID of "price", so it selects by
			// element name rather than by the full path.
			indexNodes = collection.getIndexController().openElementIndex(transaction, index.getID(), collection.getDictionary().getVocabularyID(transaction,"price"), null, SearchMode.FIRST);				
		}
		long queryResult = 0;
		ElNode indexNode = null;
		// Path and element indexes return entries without a key range, so the price < 0.2 test is
		// done here for them.
		boolean indexValueCheck = predicate && ( index.getType() == IndexBuilder.TYPE.PATH || index.getType() == IndexBuilder.TYPE.ELEMENT);
		while(indexNodes.hasNext()) {				
			indexNode = indexNodes.next();
			fetchCount++;
			if(filterIndex) {
				if(!pcrs.contains(indexNode.getPCR())) {
					continue;
				}
			}
			if(indexValueCheck) {
				secondFetchCount++;
				String value = indexNode.getValue(transaction);
				Double dValue;
				try {
					// A value that is not a number is skipped without counting or failing; for
					// example, "0.15" is counted, while "0.2" and "abc" are skipped.
					dValue = Double.parseDouble(value);
				}
				catch(NumberFormatException e) {
					continue;
				}
				if(dValue >= 0.2) {
					continue;
				}								
			}
			queryResult++;
		}
		indexNodes.close();
		ValueMap map = new ValueMap();
		map.put("ResultSize", (double) queryResult);
		map.put("FetchCount", (double) fetchCount + secondFetchCount);
		XQueryResult res = new XQueryResult("resultSize="+String.valueOf(queryResult)+
				"  fetchCount="+String.valueOf(fetchCount)+
				"  secondFetchCount="+String.valueOf(secondFetchCount));
		res.addInfoObject(map);
		return res;		
	}
	
	/**
	 * Returns the vocabulary ID as a decimal string, so the path given to getPCRsForPath is
	 * written in IDs rather than element names.
	 */
	private String translate(String name, Collection<?> collection, XTCtransaction transaction) throws DocumentException {
		return String.valueOf(collection.getDictionary().getVocabularyID(transaction, name));
	}
	
	
	@Override
	public String getInfo() {
		return INFO;
	}

	@Override
	public String getName() {
		// The procedure is registered under its simple class name, here "XMIS".
		return this.getClass().getSimpleName();
	}
	
	@Override
	public String[] getParameter() {
		return PARAMETER;
	}

}
