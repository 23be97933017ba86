package xtc.server.metaData.cache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import xtc.server.taSvc.PostCommitHook;
import xtc.server.taSvc.PreCommitHook;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.ServerException;

/**
 * A cache hooked into the transactions that change it: what a transaction puts or removes is seen
 * by that transaction at once, and by all others only after it has committed. A rollback drops
 * the changes of the transaction.
 */
public class HookedCache<K, V> implements PreCommitHook, PostCommitHook {

	/** Entries of committed transactions. */
	private final Map<K, V> committed = new HashMap<K, V>();

	/** Changes of running transactions; a null value marks a removed entry. */
	private final Map<XTCtransaction, Map<K, V>> pending = new HashMap<XTCtransaction, Map<K, V>>();

	/** Transactions this cache is hooked into. */
	private final Set<XTCtransaction> hooked = new HashSet<XTCtransaction>();

	public HookedCache() {
		// Do nothing
	}

	/**
	 * @return the entry as seen by the transaction, or null
	 */
	public synchronized V get(XTCtransaction transaction, K key) {
		// containsKey tells a removal (mapped to null) apart from an untouched key. A removed key
		// is reported as null instead of falling back to the committed entry.
		Map<K, V> changes = this.pending.get(transaction);
		if ((changes != null) && changes.containsKey(key)) {
			return changes.get(key);
		}
		return this.committed.get(key);
	}

	/**
	 * A null value works like remove, since null marks a removed entry.
	 */
	public synchronized void put(XTCtransaction transaction, K key, V value) {
		changes(transaction).put(key, value);
	}

	/**
	 * Caches an entry read from committed data, so that all transactions share it at once; if the
	 * transaction changed the entry, only it sees the new one.
	 * 
	 * @return the entry now cached, which is an entry cached before if there is one
	 */
	public synchronized V putRead(XTCtransaction transaction, K key, V value) {
		Map<K, V> changes = this.pending.get(transaction);
		if ((changes != null) && changes.containsKey(key)) {
			// The transaction removed the key earlier. The value read now replaces that marker,
			// stays private, and is committed as a put.
			if (changes.get(key) == null) {
				changes.put(key, value);
			}
			return changes.get(key);
		}
		V cached = this.committed.get(key);
		if (cached != null) {
			return cached;
		}
		// Written straight into the committed map, bypassing the pending changes, so this entry
		// survives a rollback of the transaction.
		this.committed.put(key, value);
		return value;
	}

	public synchronized void remove(XTCtransaction transaction, K key) {
		changes(transaction).put(key, null);
	}

	/**
	 * @return a copy of all entries as seen by the transaction
	 */
	public synchronized Map<K, V> getAll(XTCtransaction transaction) {
		// A fresh map is returned, so callers can change it without touching the cache.
		Map<K, V> all = new HashMap<K, V>(this.committed);
		Map<K, V> changes = this.pending.get(transaction);
		if (changes != null) {
			for (Map.Entry<K, V> change : changes.entrySet()) {
				if (change.getValue() == null) {
					all.remove(change.getKey());
				} else {
					all.put(change.getKey(), change.getValue());
				}
			}
		}
		return all;
	}

	/**
	 * Drops all entries.
	 */
	public synchronized void clear() {
		// Transactions stay in hooked. Their hooks still fire later but find no changes to apply.
		this.committed.clear();
		this.pending.clear();
	}

	private Map<K, V> changes(XTCtransaction transaction) {
		Map<K, V> changes = this.pending.get(transaction);
		if (changes == null) {
			changes = new HashMap<K, V>();
			this.pending.put(transaction, changes);
			// After clear, pending may lack a transaction that is still in hooked. This check
			// keeps its hooks from being registered twice.
			if (this.hooked.add(transaction)) {
				transaction.addPreCommitHook(this);
				transaction.addPostCommitHook(this);
			}
		}
		return changes;
	}

	/**
	 * Nothing is done before commit. Other transactions see the changes only once execute runs
	 * after the commit.
	 */
	@Override
	public void prepare(XTCtransaction transaction) throws ServerException {
		// the changes are taken over when the commit is done
	}

	@Override
	public synchronized void execute(XTCtransaction transaction) throws ServerException {
		this.hooked.remove(transaction);
		Map<K, V> changes = this.pending.remove(transaction);
		if (changes != null) {
			for (Map.Entry<K, V> change : changes.entrySet()) {
				if (change.getValue() == null) {
					this.committed.remove(change.getKey());
				} else {
					this.committed.put(change.getKey(), change.getValue());
				}
			}
		}
	}

	@Override
	public synchronized void abort(XTCtransaction transaction) throws ServerException {
		// The changes are dropped unapplied, so other transactions never see them.
		this.hooked.remove(transaction);
		this.pending.remove(transaction);
	}
}
