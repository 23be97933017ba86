/*
 * Keeps an optional descriptor page ID and converts it to and from a "statistics" metadata
 * element, where the ID is stored in a "descriptorPage" attribute as PageID's string form. init
 * reads an element of the kind materialize writes. Every method is synchronized on the instance,
 * so reads and writes of the field don't interleave.
 */
package xtc.server.metaData.masterDocument;

import xtc.server.metaData.materialize.Materializable;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.parser.FragmentHelper;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

public class Statistics implements Materializable {
	
	
	private final String STATISTICS_TAG = "statistics";
	
	private final String DESCRIPTORPAGE_ATTRIBUTE = "descriptorPage";
	
	private PageID descriptorPageID = null;
	
	public Statistics(){
		// Do nothing
	}
	
	@Override
	public synchronized void init(XTCtransaction transaction , PalNode<?> root)
													throws DocumentException
	{
		
		String name = root.getName(transaction);
		// A wrong tag throws before any field changes, so the ID held before stays in place.
		if(!name.equals(STATISTICS_TAG)) {
			throw new DocumentException("Expected tag '%s' but found '%s'", 
													new Object[]{
													STATISTICS_TAG,
													name
												});
		}
		
		PalNode<?> attribute = root.getAttribute(transaction, DESCRIPTORPAGE_ATTRIBUTE);
		// A missing attribute leaves the current ID as it was rather than clearing it to null.
		if (attribute != null) {
			this.descriptorPageID = PageID.fromString(attribute.getValue(transaction));
		}
	}

	@Override
	public synchronized PalNode<?> materialize(XTCtransaction transaction) throws DocumentException {
		FragmentHelper helper = new FragmentHelper(transaction);
		helper.openElement(STATISTICS_TAG);
		// With no ID set, the element is written without the attribute, and init then leaves the
		// ID unchanged.
		if (this.descriptorPageID != null) {
			helper.attribute(
					DESCRIPTORPAGE_ATTRIBUTE,
					this.descriptorPageID.toString());
		}
		helper.closeElement();
		
		return helper.getRoot();
	}
	
    /**
     * get the pageID of the descriptor
     * @return the descriptor pageID, or null if none is set
     */
    public synchronized PageID getDescriptorPageID() {
    	return this.descriptorPageID;	
    }

    /**
     * set the pageID of the descriptor
     * @param pageID passed descriptor pageID
     */
	 public synchronized void setDescriptorPageID(PageID pageID) {
		 this.descriptorPageID = pageID;
	 }
	
}
