package xtc.server.metaData.vocabulary;

import java.util.ArrayList;
import java.util.List;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.ServerException;
import xtc.server.util.XTCcalc;
import xtc.server.util.XTCsvrCfg;

/**
 * Dictionary kept in memory and in a dictionary table (an index from vocabulary ID to name) in the
 * system container. Vocabulary IDs are handed out in ascending order from 0, so loading the table
 * in key order gives every name its old ID back.
 * <p>
 * A new name is written to the table by the transaction that added it, as a nested top action: a
 * rollback keeps it, since other transactions may already use its ID. Names added before a table
 * was created or loaded are written when it is, or in the pre-commit phase of a transaction.
 */
public class DictionaryMgr03 implements DictionaryMgr {

	private static final int INITIAL_SIZE = 1024;

	private final Index index;

	/**
	 * loadVocabulary replaces the mapping as a whole rather than clearing it.
	 */
	private VocIDMapping mapping = new ConcurrentIntHashMapMapping(INITIAL_SIZE);

	/** Root page of the dictionary table, null while there is none. */
	private PageID vocIdx = null;

	/** IDs of the names that are not in the table yet, ascending. */
	private final List<Integer> pending = new ArrayList<Integer>();

	public DictionaryMgr03(BufferManager bufferManager) {
		this.index = new BPlusIndex(bufferManager);
	}

	@Override
	public synchronized int createVocabulary(XTCtransaction transaction) throws DocumentException {
		try {
			long undoNextLSN = transaction.checkPrevLSN();
			this.vocIdx = index.createIndex(transaction, XTCsvrCfg.systemContainerNo, FieldType.INTEGER, FieldType.BYTEARRAY,
					true, true, -1);
			// Creating the index lies between checkPrevLSN and the dummy CLR, so a rollback does
			// not undo it.
			transaction.logDummyCLR(undoNextLSN);
		} catch (IndexAccessException e) {
			throw new DocumentException(e);
		} catch (TransactionException e) {
			throw new DocumentException(e);
		}
		// Writes the names added before the table existed, now that vocIdx is set.
		flush(transaction);
		return this.vocIdx.value();
	}

	@Override
	public synchronized void loadVocabulary(XTCtransaction transaction, int vocIdxNo) throws DocumentException {
		VocIDMapping loaded = new ConcurrentIntHashMapMapping(INITIAL_SIZE);
		PageID pageID = new PageID(vocIdxNo);
		try {
			IndexIterator it = index.open(transaction, pageID, SearchMode.FIRST, null, null, OpenMode.READ);
			try {
				while (it.getKey() != null) {
					int vocID = XTCcalc.getInt(it.getKey());
					String name = XTCcalc.getString(it.getValue());
					// IDs must come back as 0, 1, 2 and so on in key order; a gap or a repeated
					// name fails this check.
					if (loaded.add(name) != vocID) {
						throw new DocumentException("Dictionary table %s is corrupt at vocabulary ID %s.", pageID, vocID);
					}
					it.next();
				}
			} finally {
				it.close();
			}
		} catch (IndexAccessException e) {
			throw new DocumentException(e);
		}
		List<Integer> carried = new ArrayList<Integer>();
		// Pending names not in the loaded table get the next IDs of the loaded mapping, which may
		// differ from the IDs they had before.
		for (int vocID : pending) {
			String name = mapping.resolve(vocID);
			if (!loaded.exists(name)) {
				carried.add(loaded.add(name));
			}
		}
		// The mapping is swapped before flush, since flush resolves the pending IDs through it.
		this.mapping = loaded;
		this.vocIdx = pageID;
		this.pending.clear();
		this.pending.addAll(carried);
		flush(transaction);
	}

	@Override
	public String resolveVocabularyName(XTCtransaction transaction, int vocID) throws DocumentException {
		String name = mapping.resolve(vocID);
		if (name == null) {
			throw new DocumentException("Unknown vocabulary ID %s.", vocID);
		}
		return name;
	}

	@Override
	public int getVocabularyID(XTCtransaction transaction, String name) throws DocumentException {
		int vocID = mapping.translate(name);
		// Any other result is the name's ID; -1 and Integer.MAX_VALUE go on to the locked path.
		if ((vocID != -1) && (vocID != Integer.MAX_VALUE)) {
			return vocID;
		}
		synchronized (this) {
			// Checked again under the lock: another thread may have added the name since
			// translate.
			if (mapping.exists(name)) {
				return mapping.add(name);
			}
			vocID = mapping.add(name);
			pending.add(vocID);
			// Without a table the ID stays pending until a table is created or loaded.
			flush(transaction);
		}
		return vocID;
	}

	@Override
	public String listVocabulary(XTCtransaction transaction) throws DocumentException {
		StringBuilder list = new StringBuilder();
		int size = mapping.size();
		// IDs run without gaps from 0 to the size minus one.
		for (int vocID = 0; vocID < size; vocID++) {
			list.append(vocID).append(": ").append(mapping.resolve(vocID)).append('\n');
		}
		return list.toString();
	}

	@Override
	public int getVocabularySize(XTCtransaction transaction) {
		return mapping.size();
	}

	/**
	 * Writes the pending names to the dictionary table.
	 */
	@Override
	public synchronized void prepare(XTCtransaction transaction) throws ServerException {
		flush(transaction);
	}

	/**
	 * Names stay in the dictionary: their IDs may be in use by other transactions.
	 */
	@Override
	public void abort(XTCtransaction transaction) throws ServerException {
	}

	private void flush(XTCtransaction transaction) throws DocumentException {
		if ((vocIdx == null) || pending.isEmpty()) {
			return;
		}
		try {
			long undoNextLSN = transaction.checkPrevLSN();
			for (int vocID : pending) {
				index.insert(transaction, vocIdx, XTCcalc.getBytes(vocID), XTCcalc.getBytes(mapping.resolve(vocID)));
			}
			transaction.logDummyCLR(undoNextLSN);
			// Cleared only after every insert and the CLR succeeded; on an exception all pending
			// names stay for the next flush.
			pending.clear();
		} catch (IndexAccessException e) {
			throw new DocumentException(e);
		} catch (TransactionException e) {
			throw new DocumentException(e);
		}
	}
}
