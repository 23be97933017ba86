package xtc.server.accessSvc.idxMgr.idxBuilders;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import xtc.server.accessSvc.idxMgr.external.IndexStatistics;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.autoIndex.AIStats;
import xtc.server.autoIndex.VirtualIndexIDManager;
import xtc.server.metaData.materialize.Materializable;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.parser.FragmentHelper;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Defines the index of an XModel document.
 */
public class SingleIdxDefinition implements Materializable, Serializable {
	/**
	 * This class is both Materializable as an index element and Java-serializable. Changing fields
	 * affects both forms.
	 */
	private static final long serialVersionUID = 1L;

	public static final String INDEX_TAG = "index";

	public enum STATE {
		NEW, STABLE, MATERIALIZATION, CANDIDATE
	}

	/**
	 * -1 means no ID has been assigned. A virtual ID marks a candidate index rather than a created
	 * one.
	 */
	private int idxNo = -1;
	/**
	 * SPLID is the clustering used when none is given in the definition or in the stored element.
	 */
	private IndexBuilder.Clustering clustering = IndexBuilder.Clustering.SPLID;
	private IndexBuilder.TYPE type;
	private boolean unique = false;
	private ArrayList<SimplePathExpr> paths = new ArrayList<SimplePathExpr>();
	private Set<Integer> excludingVocIDs = new HashSet<Integer>();
	private HashMap<Integer, IndexBuilder.Clustering> includingVocIDs =
			new HashMap<Integer, IndexBuilder.Clustering>();
	private boolean generic = false;
	private boolean isAttributeIndex;

	private boolean elementContent = false;
	private boolean attributeContent = false;

	private AIStats aiStats = null;

	/**
	 * The type of the key inside this index definition.
	 */
	private FieldType keyType;

	/**
	 * With the simple index definition we need to be able to represent different states of index DEFINITIONS.
	 * Such differences are especially interesting in the context of AutoIndexing.
	 */
	private STATE state = STATE.NEW;

	/**
	 * The statistics gathered on this index. Set null to denote the non-availability of this statistics.
	 */
	private IndexStatistics indexStatistics = null;

	/**
	 * If this simple index definition is associated to a container (once it has been created) then the corresponding ID
	 * is stored in this attribute. If it has not been created yet or knowing is not needed/possible then this is
	 * -1.
	 */
	private int containerID = -1;

	private int collectionID = -1;

	public SingleIdxDefinition(int collectionID) {
		this.collectionID = collectionID;
	}

	public SingleIdxDefinition(IndexBuilder.TYPE type) {
		// Typed constructors default the key type to STRING. The collection-only constructor
		// leaves it null.
		this.type = type;
		this.keyType = FieldType.STRING;
	}

	public SingleIdxDefinition(IndexBuilder.TYPE type, int collectionID) {
		this.collectionID = collectionID;
		this.type = type;
		this.keyType = FieldType.STRING;
	}

	@Override
	public void init(XTCtransaction transaction, PalNode<?> root) throws DocumentException {

		String name = root.getName(transaction);
		if (!name.equals(INDEX_TAG)) {
			throw new DocumentException("Expected tag '%s' but found '%s'", INDEX_TAG, name);
		}

		PalNode<?> attribute = root.getAttribute(transaction, "id");
		if (attribute != null) {
			// A non-numeric id throws NumberFormatException, which is not wrapped in a
			// DocumentException.
			int id = Integer.valueOf(attribute.getValue(transaction));
			setID(id);

			// An id attribute decides the state: a virtual ID gives CANDIDATE and any other ID
			// gives STABLE. Without an id attribute, the state stays NEW and idxNo stays -1.
			if (VirtualIndexIDManager.isIDVirtual(id)) {
				this.state = STATE.CANDIDATE;
			} else {
				this.state = STATE.STABLE;
			}
		}

		attribute = root.getAttribute(transaction, "type");
		if (null != attribute) {
			// Enum valueOf throws IllegalArgumentException for a name that is not a constant of
			// the enum. The same applies to keyType and clustering below.
			setType(IndexBuilder.TYPE.valueOf(attribute.getValue(transaction)));
		}

		attribute = root.getAttribute(transaction, "keyType");
		if (null != attribute) {
			setKeyType(FieldType.valueOf(attribute.getValue(transaction)));
		}

		attribute = root.getAttribute(transaction, "clustering");
		if (null != attribute) {
			setClustering(IndexBuilder.Clustering.valueOf(attribute.getValue(transaction)));
		}

		attribute = root.getAttribute(transaction, "collectionID");
		if (null != attribute) {
			setCollectionID(Integer.valueOf(attribute.getValue(transaction)));
		}

		attribute = root.getAttribute(transaction, "unique");
		if (null != attribute) {
			setUnique(Boolean.valueOf(attribute.getValue(transaction)));
		}

		attribute = root.getAttribute(transaction, "contentMode");
		if (null != attribute) {
			String contentMode = attribute.getValue(transaction);
			// A contentMode value other than all, element or attribute is ignored and leaves both
			// content flags unchanged.
			if (contentMode.equals("all")) {
				setAllContent(true);
			} else if (contentMode.equals("element")) {
				this.setElementContent(true);
			} else if (contentMode.equals("attribute")) {
				this.setAttributeContent(true);
			}
		}

		attribute = root.getAttribute(transaction, "isAttributeIndex");
		if (null != attribute) {
			setAttributeIndex(Boolean.valueOf(attribute.getValue(transaction)));
		}


		Stream<? extends PalNode<?>> children = root.getChildren(transaction);
		try {
			while (children.hasNext()) {
				PalNode<?> child = children.next();

				// A statistics or aistats child replaces any earlier one. Child names not handled
				// below are ignored.
				if (child.getName(transaction).equals("statistics")) {
					this.indexStatistics = new IndexStatistics();
					this.indexStatistics.init(transaction, child);
				} else {
					String childName = child.getName(transaction);
					if (childName.equals("aistats")) {
						this.aiStats = new AIStats();
						this.aiStats.init(transaction, child);
					} else if (childName.equals("path")) {
						final String path = child.getValue(transaction);
						// The generic marker path is still added to paths, so it is written back
						// by materialize and compared in equivalentTo.
						if (path.equals("//-1")) {
							// //-1 denotes the generic index, i.e. we do not incorporate path infos
							setGeneric(true);
						}
						addPath(this.getPathExpr(path));
					} else if (childName.equals("including")) {
						HashMap<Integer, IndexBuilder.Clustering> inc = new HashMap<Integer, IndexBuilder.Clustering>();
						// The format is comma-separated "vocID@CLUSTERING" entries, as written by
						// materialize, for example "5@SPLID,9@SPLID". An empty value splits to a
						// single empty token, which is skipped, so the map stays empty.
						String[] includeStrings = child.getValue(transaction).split(",");
						for (int i = 0; i < includeStrings.length; ++i) {
							if (includeStrings[i].length() > 0) {
								String includeString = includeStrings[i];
								String[] vocIDClustering = includeString.split("@");
								// Each non-empty entry must contain '@' followed by a Clustering
								// name. A later entry with the same vocID replaces an earlier one.
								inc.put(Integer.parseInt(vocIDClustering[0]), IndexBuilder.Clustering
									.valueOf(vocIDClustering[1]));
							}
						}
						setIncludingVocIDs(inc);
					} else if (childName.equals("excluding")) {
						String[] vocIDStrings = child.getValue(transaction).split(",");
						HashSet<Integer> vocIDs = new HashSet<Integer>();

						for (String vocID : vocIDStrings) {
							if (vocID.length() > 0) {
								vocIDs.add(Integer.parseInt(vocID));
							}
						}
						setExcludingVocIDs(vocIDs);
					}
				}
			}
		} finally {
			// The stream is closed even when a child's init or a number parse throws.
			children.close();
		}
	}

	@Override
	public PalNode<?> materialize(XTCtransaction transaction) throws DocumentException {

		// helper to create xml child documents
		FragmentHelper tmp = new FragmentHelper(transaction);

		// opening index declaration
		tmp.openElement(SingleIdxDefinition.INDEX_TAG);
		// type and keyType must be set before materializing. The constructor that takes only a
		// collectionID leaves both null.
		tmp.attribute("type", this.type.toString());
		tmp.attribute("keyType", this.keyType.toString());
		tmp.attribute("id", Integer.toString(this.idxNo));
		tmp.attribute("clustering", this.clustering.toString());
		tmp.attribute("collectionID", Integer.toString(this.collectionID));
		// unique is written only when true. On read, a missing attribute keeps the default false,
		// so the value survives a round trip.
		if (isUnique())
			tmp.attribute("unique", Boolean.toString(isUnique()));

		if (isContentIndex()) {
			// Both flags set gives all, and only the element flag gives element. Every other case,
			// including neither flag, is written as attribute.
			String contentMode = this.isAllContent() ? "all" : this.isElementContent() ? "element" : "attribute";
			tmp.attribute("contentMode", contentMode);
		}
		if (isCasIndex()) {
			tmp.attribute("isAttributeIndex", Boolean.toString(this.isAttributeIndex()));
		}

		if (paths != null && !paths.isEmpty()) {
			for (SimplePathExpr path : paths) {
				tmp.openElement("path");
				tmp.content(path.toString());
				tmp.closeElement();
			}
		}
		if (excludingVocIDs != null && !excludingVocIDs.isEmpty()) {
			tmp.openElement("excluding");
			StringBuilder vocIDString = new StringBuilder();
			for (Integer vocID : excludingVocIDs) {
				vocIDString.append(vocID + ",");
			}
			// This drops the trailing comma. It is only reached with a non-empty set, so there is
			// always a comma to remove. For example, {3, 7} is written as "3,7".
			vocIDString.deleteCharAt(vocIDString.length() - 1);
			tmp.content(vocIDString.toString());
			tmp.closeElement();
		}
		if (includingVocIDs != null && !includingVocIDs.isEmpty()) {
			tmp.openElement("including");
			StringBuilder vocIDString = new StringBuilder();
			for (Map.Entry<Integer, IndexBuilder.Clustering> entry : includingVocIDs.entrySet()) {
				// Each entry is written as "vocID@CLUSTERING", the exact format init splits on ','
				// and '@'.
				vocIDString.append(entry.getKey() + "@" + entry.getValue() + ",");
			}
			vocIDString.deleteCharAt(vocIDString.length() - 1);
			tmp.content(vocIDString.toString());
			tmp.closeElement();
		}
		if (this.indexStatistics != null) {
			tmp.insert(this.indexStatistics.materialize(transaction));
		}
		if (this.aiStats != null) {
			tmp.insert(this.aiStats.materialize(transaction));
		}
		tmp.closeElement();
		return tmp.getRoot();
	}

	/**
	 * Creates a new SimplePathExpr instance based on the given string.
	 *
	 * @param path
	 * 		encoding a path expression
	 * @return object of type SimplePathExpr
	 */
	private SimplePathExpr getPathExpr(String path) throws DocumentException {
		try {
			return new SimplePathExpr(path);
		} catch (Exception e) {
			throw new DocumentException(e);
		}
	}

	/**
	 * Checks the equivalence between this and the given IndexDefinition
	 * <p/>
	 * Both must belong to the same collection and have the same type. For each type of index further criteria apply,
	 * e.g. for a ContentIndex: if this index covers element (attribute) content, the given one must do so as well.
	 *
	 * @param idxDef
	 * @return true if it is equivalent, false otherwise
	 */
	public boolean equivalentTo(SingleIdxDefinition idxDef) {
		// must have same collection and type
		if (idxDef.getCollectionID() != this.collectionID) {
			return false;
		}
		if (idxDef.getType() != this.type) {
			return false;
		}

		// For CONTENT, PATH and CAS the flag checks only go one way: idxDef must cover what this
		// definition requires. For example, this one not unique and idxDef unique still counts as
		// equivalent, but the reverse does not, so swapping the operands can change the answer.
		if (this.type == IndexBuilder.TYPE.ELEMENT) {
			// must have same clustering
			if (this.clustering != idxDef.getClustering())
				return false;

			// must have same excluding and including vocIDs
			Set<Integer> idxDefExcludingVocIds = idxDef.getExcludingVocIDs();
			if (!idxDefExcludingVocIds.equals(this.excludingVocIDs))
				return false;
			HashMap<Integer, IndexBuilder.Clustering> idxDefIncludingVocIds = idxDef.getIncludingVocIDs();
			if (!idxDefIncludingVocIds.keySet().equals(this.includingVocIDs.keySet())) {
				return false;
			} else {
				// values must be same
				for (Integer vocID : this.includingVocIDs.keySet()) {
					// Comparing ordinals is the same as comparing the enum constants. Both maps
					// have the same keys at this point, so get() finds an entry on both sides.
					if (this.includingVocIDs.get(vocID).ordinal() != idxDefIncludingVocIds.get(vocID).ordinal()) {
						return false;
					}
				}
			}
		} else if (this.type == IndexBuilder.TYPE.FLUX) {
			// just type is sufficient
			// nothing to check here
		} else if (this.type == IndexBuilder.TYPE.CONTENT) {
			if (this.elementContent && !idxDef.isElementContent()) {
				return false;
			}
			if (this.attributeContent && !idxDef.isAttributeContent()) {
				return false;
			}
		} else if (this.type == IndexBuilder.TYPE.PATH) {
			// must have same clustering
			if (this.clustering != idxDef.getClustering()) {
				return false;
			}
			if (this.generic && !idxDef.isGeneric())
				return false;
			// This is list equality on an ArrayList, so both the order and the count of paths must
			// match.
			return this.paths.equals(idxDef.getPaths());
		} else if (this.type == IndexBuilder.TYPE.CAS) {
			// must have same clustering
			if (this.clustering != idxDef.getClustering()) {
				return false;
			}
			if (this.unique && !idxDef.isUnique()) {
				return false;
			}
			if (this.generic && !idxDef.isGeneric())
				return false;
			return this.paths.equals(idxDef.getPaths());
		}
		return true;
	}

	public boolean isElementIndex() {
		if (this.type == IndexBuilder.TYPE.ELEMENT) {
			return true;
		}
		return false;
	}

	public boolean isContentIndex() {
		if (this.type == IndexBuilder.TYPE.CONTENT) {
			return true;
		}
		return false;
	}

	public boolean isCasIndex() {
		if (this.type == IndexBuilder.TYPE.CAS) {
			return true;
		}
		return false;
	}

	public boolean isPathIndex() {
		if (this.type == IndexBuilder.TYPE.PATH) {
			return true;
		}
		return false;
	}

	// setter
	public void setID(int idNr) {
		this.idxNo = idNr;
	}

	public void setClustering(IndexBuilder.Clustering clustering) {
		this.clustering = clustering;
	}

	public void addPath(SimplePathExpr path) {
		paths.add(path);
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	// getter
	public boolean isUnique() {
		return unique;
	}

	public int getID() {
		return idxNo;
	}

	public IndexBuilder.TYPE getType() {
		return type;
	}

	public void setType(IndexBuilder.TYPE type) {
		this.type = type;
	}

	/**
	 * This returns the live list. Adding to it is the same as calling addPath.
	 */
	public List<SimplePathExpr> getPaths() {
		return paths;
	}

	public IndexBuilder.Clustering getClustering() {
		return clustering;
	}

	public void setIncludingVocIDs(HashMap<Integer, IndexBuilder.Clustering> inc) {
		// The setters copy into a fresh collection, so later changes to the caller's map or set do
		// not reach this definition.
		includingVocIDs = new HashMap<Integer, IndexBuilder.Clustering>();
		includingVocIDs.putAll(inc);
	}

	public void addIncludingVocIDs(int vocID, IndexBuilder.Clustering clustering) {
		// For a vocID that is already present, the first clustering is kept and the new one is
		// ignored.
		if (includingVocIDs.containsKey(vocID))
			return;
		includingVocIDs.put(vocID, clustering);
	}


	/**
	 * This returns the live map. Changes made through it affect equivalentTo, materialize and the
	 * containment checks.
	 */
	public HashMap<Integer, IndexBuilder.Clustering> getIncludingVocIDs() {
		return includingVocIDs;
	}

	/**
	 * @param vocID
	 * @param splidClustering
	 * @return Returns true if the given vocID matches the index
	 * and fulfills the given clustering.
	 * That means:
	 * If the including/excluding lists are empty
	 * Returns true if there are no in- or excluding vocIDs.
	 * If there are excluding vocIDs
	 * Returns false if the vocID is explicitly not contained,
	 * else true if there are no including vocIDs.
	 * If there are including vocIDs
	 * Returns true if the vocID is explicitly contained with Splid clustering
	 * and Splid clustering is requested.
	 * All other cases
	 * Returns false.
	 */
	public boolean elementIndexContainsVocID(int vocID, boolean splidClustering) {
		// With the clustering flag, the result is true only when the including map is empty and
		// the vocID is not excluded, or when the vocID is in the including map with SPLID
		// clustering and splidClustering is true.
		if (includingVocIDs.isEmpty() && excludingVocIDs.isEmpty())
			return true;
		if (excludingVocIDs.contains(vocID))
			return false;
		if (!includingVocIDs.isEmpty()) {
			IndexBuilder.Clustering clustering = includingVocIDs.get(vocID);
			if (clustering == null)
				return false;
			if (splidClustering && (clustering == IndexBuilder.Clustering.SPLID))
				return true;
		} else
			return true;
		return false;
	}

	/**
	 * @param vocID
	 * @return Returns true if the given vocID matches the index.
	 * The cases are as above.
	 * <p/>
	 * Note: If the index is an element index and contains includingVocIds
	 * and clustering is not of type Splid than do not call this method.
	 * This methods checks just for matching names!
	 */
	public boolean elementIndexContainsVocID(int vocID) {
		// Without the clustering check, the result is true when both lists are empty, when the
		// vocID is an including key, or when only an excluding list is set and does not list the
		// vocID.
		if (includingVocIDs.isEmpty() && excludingVocIDs.isEmpty())
			return true;
		if (excludingVocIDs.contains(vocID))
			return false;
		if (includingVocIDs.isEmpty() || includingVocIDs.containsKey(vocID))
			return true;
		return false;
	}

	public void setExcludingVocIDs(Set<Integer> exc) {
		excludingVocIDs = new HashSet<Integer>();
		excludingVocIDs.addAll(exc);
	}

	/**
	 * This returns the live set. Changes made through it affect this definition.
	 */
	public Set<Integer> getExcludingVocIDs() {
		return excludingVocIDs;
	}

	public void setGeneric(boolean isGeneric) {
		generic = isGeneric;
	}

	public boolean isGeneric() {
		return generic;
	}

	public String toBriefString() {
		return new StringBuilder()
				.append("|").append(this.type).append(": ").append(String.valueOf(this.idxNo)).append("| ").toString();
	}

	@Override
	public String toString() {
		StringBuilder tmp = new StringBuilder();
		tmp.append(new StringBuilder().append("<").append(SingleIdxDefinition.INDEX_TAG).append(" type=\"")
			.append(this.type).append("\" ").toString());
		// keyType is listed only for CAS and content indexes here, while materialize always writes
		// it. This text is for display and is not read back by init.
		if (this.isCasIndex() || this.isContentIndex())
			tmp.append(new StringBuilder().append("keyType=\"").append(this.keyType).append("\" ").toString());
		tmp.append(new StringBuilder().append("id=\"").append(this.idxNo).append("\" ")
			.append("clustering").append("=\"").append(this.clustering).append("\"").toString());
		tmp.append(new StringBuilder().append(" collectionID=\"").append(this.collectionID).append("\"").toString());
		if (isUnique())
			tmp.append(new StringBuilder().append(" unique=\"").append(String.valueOf(isUnique())).append("\"").toString());

		if (this.isContentIndex()) {
			tmp.append(" contentMode=\"");
			if (this.isAllContent())
				tmp.append("all");
			else if (this.isElementContent())
				tmp.append("element");
			else
				tmp.append("attribute");
			tmp.append("\"");
		}
		if (this.isCasIndex()) {
			tmp.append(new StringBuilder().append(" isAttributeIndex=\"").append(this.isAttributeIndex()).append("\"")
				.toString());
		}
		tmp.append(">\n");

		if (paths != null && paths.size() > 0) {
			for (SimplePathExpr path : paths) {
				tmp.append("  <path>\n");

				tmp.append(new StringBuilder().append("    ").append(path.toString()).append("\n").toString());
				tmp.append("  </path>\n");
			}
		}

		if (excludingVocIDs != null && excludingVocIDs.size() > 0) {
			tmp.append("  <excluding>\n");
			tmp.append("    ");
			for (Integer id : excludingVocIDs) {
				// Unlike materialize, the trailing comma is kept in this display string.
				tmp.append(id + ",");
			}
			tmp.append("\n  </excluding>\n");
		}

		if (includingVocIDs != null && !includingVocIDs.isEmpty()) {
			tmp.append("  <including>\n");
			tmp.append("    ");
			Set<Integer> keys = includingVocIDs.keySet();
			for (Integer key : keys) {
				tmp.append(key + "@" + includingVocIDs.get(key) + ",");
			}
			tmp.append("\n  </including>\n");
		}

		if (this.indexStatistics != null) {
			tmp.append(new StringBuilder().append("  <statistics size=\"")
				.append(String.valueOf(this.indexStatistics.getIdxSize())).append("\"").append(" ").append("card")
				.append("=\"").append(String.valueOf(this.indexStatistics.getIndexTuples())).append("\"").append(" ")
				.append("height").append("=\"")
				.append(String.valueOf(this.indexStatistics.getIndexHeight())).append("\"").append(" ")
				.append("leaves").append("=\"")
				.append(String.valueOf(this.indexStatistics.getIndexLeaveCount())).append("\"").append(" ")
				.append("pages").append("=\"")
				.append(String.valueOf(this.indexStatistics.getIndexPageCount()))
				.append("\"").append(" ").append("pointers")
				.append("=\"").append(String.valueOf(this.indexStatistics.getIndexPointers()))
				.append("\"").append("/>\n").toString());
		}
		if (this.aiStats != null) {
			tmp.append(this.aiStats.toStringIndent(2));
		}
		tmp.append("</index>");

		return tmp.toString();
	}

	/**
	 * @return the elementContent
	 */
	public boolean isElementContent() {
		return elementContent;
	}

	/**
	 * @param elementContent the elementContent to set
	 */
	public void setElementContent(boolean elementContent) {
		this.elementContent = elementContent;
	}

	/**
	 * @return the attributeContent
	 */
	public boolean isAttributeContent() {
		return attributeContent;
	}

	/**
	 * @param attributeContent the attributeContent to set
	 */
	public void setAttributeContent(boolean attributeContent) {
		this.attributeContent = attributeContent;
	}

	/**
	 * If this index is a content index than this method return true if the index contains element and attribute
	 * contents. O/w false.
	 */
	public boolean isAllContent() {
		if (this.isElementContent() && this.isAttributeContent()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Denote the content as all content if all is set to true.
	 * Denote the content as no content if all is set to false.
	 *
	 * @param allContent
	 */
	public void setAllContent(boolean allContent) {
		// Passing false clears both flags, so isAllContent, isElementContent and
		// isAttributeContent all become false.
		this.setAttributeContent(allContent);
		this.setElementContent(allContent);
	}

	/**
	 * Checks whether name of VocIDs are explicitly included or excluded.
	 * Returns true if all names are to be indexed.
	 *
	 * @return Returns true if all names are to be indexed.
	 */
	public boolean isAllElement() {
		// Null collections count as empty here, although the field initializers and setters always
		// create non-null ones.
		if (((this.includingVocIDs != null) && !this.includingVocIDs.isEmpty())
			|| ((this.excludingVocIDs != null) && !this.excludingVocIDs.isEmpty()))
			return false;
		return true;
	}

	public boolean isAttributeIndex() {
		return isAttributeIndex;
	}

	public void setAttributeIndex(boolean isAttributeIndex) {
		this.isAttributeIndex = isAttributeIndex;
	}

	/**
	 * Is this index definition belonging to an autoindex?
	 *
	 * @return true if this index has AIStats and is not virtual, false otherwise
	 */
	public boolean isAuto() {
		// An autoindex needs both collected AIStats and a real ID. A virtual index with AIStats is
		// still a candidate.
		if (this.hasAIStats() && !this.isVirtual()) {
			return true;
		}
		return false;
	}

	/**
	 * Whether the ID of this index is a virtual one, i.e. it is not a real index.
	 */
	public boolean isVirtual() {
		return VirtualIndexIDManager.isIDVirtual(this.idxNo);
	}

	/**
	 * If this index has collected statistics to be used in auto indexing.
	 *
	 * @return true if this index has collected AIStas
	 */
	public boolean hasAIStats() {
		if (this.aiStats != null)
			return true;
		return false;
	}

	public AIStats getAIStats() {
		return this.aiStats;
	}

	public void setAIStats(AIStats aiStats) {
		this.aiStats = aiStats;
	}

	public STATE getState() {
		return state;
	}

	public void setState(STATE state) {
		this.state = state;
	}

	public FieldType getKeyType() {
		return keyType;
	}

	public void setKeyType(FieldType keyType) {
		this.keyType = keyType;
	}

	/**
	 * If the index definition is used to materialize this index such statistics are available.
	 *
	 * @return this or null if no stats have been collected for this index.
	 */
	public IndexStatistics getIndexStatistics() {
		return indexStatistics;
	}

	/**
	 * Is used to set the collected index statistics for this index Materlization.
	 *
	 * @param indexStatistics
	 */
	public void setIndexStatistics(IndexStatistics indexStatistics) {
		this.indexStatistics = indexStatistics;
	}

	public void setContainerID(int containerID) {
		this.containerID = containerID;
	}

	public int getContainerID() {
		return containerID;
	}

	/**
	 * True if the given virtual index carries the negated ID of this index.
	 */
	@Deprecated
	public boolean isMaterializationOf(SingleIdxDefinition virtualIndex) {
		// A virtual index carries the negated ID. For example, idxNo 12 matches a virtual index
		// with ID -12.
		if (virtualIndex.getID() == -1 * this.idxNo) {
			return true;
		}
		return false;
	}

	/**
	 * Creates a command to create this index. Note that the collection must already
	 * exists.
	 *
	 * @return a string to create this index.
	 */
	public String getCreateStatement(String documentName, DictionaryMgr vocabulary) throws DocumentException {
		StringBuilder stmt = new StringBuilder();

		stmt.append(new StringBuilder().append("ON ").append(documentName).append(" CREATE ").toString());

		// UNIQUE is emitted only for CAS indexes, even if the unique flag is set on another type.
		if (this.unique && this.type == IndexBuilder.TYPE.CAS) {
			stmt.append("UNIQUE ");
		}

		stmt.append(new StringBuilder().append(this.type.name()).append(" INDEX ").toString());

		// special twists regarding the index type
		switch (this.type) {
			case ELEMENT:
				// Including takes precedence. EXCLUDING is written only when there are no
				// including vocIDs, even if both lists are filled.
				if (this.includingVocIDs != null && this.includingVocIDs.size() > 0) {
					stmt.append(" (INCLUDING ");
					for (Integer key : this.includingVocIDs.keySet()) {
						stmt.append(vocabulary.resolveVocabularyName(null, key));
						// print out clustering explicitly if not the index clustering
						if (this.includingVocIDs.get(key) != this.clustering) {
							stmt.append(new StringBuilder().append("@").append(this.includingVocIDs.get(key)).toString());
						}
						stmt.append(",");
					}
					// This removes the trailing comma after the last vocabulary name. The same
					// step follows each name list below.
					stmt.deleteCharAt(stmt.length() - 1);
					stmt.append(" )");
				} else // excludingVocIDs exist
				// add excludingVocIDs
				if (this.excludingVocIDs != null && this.excludingVocIDs.size() > 0) {
					stmt.append(" (EXCLUDING ");
					for (Integer key : this.excludingVocIDs) {
						stmt.append(vocabulary.resolveVocabularyName(null, key));
						stmt.append(",");
					}
					stmt.deleteCharAt(stmt.length() - 1);
					stmt.append(" )");
				}
				// add general clustering
				stmt.append(new StringBuilder().append(" WITH ").append(clustering).append(" CLUSTERING").toString());
				break;
			case CAS:
				// PATHS EXPRESSIONS
				stmt.append("PATHS ");
				// go through paths
				for (SimplePathExpr path : this.paths) {
					// Paths are separated by commas, and the last comma is removed after the loop.
					stmt.append(path + ",");
				}
				stmt.deleteCharAt(stmt.length() - 1);

				// OF TYPE
				stmt.append(new StringBuilder().append(" OF TYPE ").append(this.keyType).toString());

				// WITH CLUSTERING
				stmt.append(new StringBuilder().append(" WITH ").append(clustering).append(" CLUSTERING").toString());
				break;
			case PATH:
				// PATHS EXPRESSIONS
				stmt.append("PATHS ");
				// go through paths
				for (SimplePathExpr path : this.paths) {
					stmt.append(path + ",");
				}
				stmt.deleteCharAt(stmt.length() - 1);

				// WITH CLUSTERING
				stmt.append(new StringBuilder().append(" WITH ").append(clustering).append(" CLUSTERING").toString());
				break;
			case CONTENT:
				stmt.append(new StringBuilder().append(" OF TYPE ").append(this.keyType).toString());
				stmt.append(new StringBuilder().append(" FOR ")
					.append(this.isAllContent() ? "all" : this.isElementContent() ? "element" : "attribute")
					.append(" CONTENT").toString());
				break;
			// FLUX and any other type not listed return a plain message instead of a create
			// statement. Callers cannot tell the two apart by type.
			default:
				return new StringBuilder().append("Create Index command not available for ").append(this.type)
					.append(" indexes.").toString();
		}

		return stmt.toString();
	}

	public int getCollectionID() {
		return collectionID;
	}

	public void setCollectionID(int collectionID) {
		this.collectionID = collectionID;
	}
}
