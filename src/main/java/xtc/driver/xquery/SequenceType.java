package xtc.driver.xquery;

/**
 * The forms in which a query result can be asked for: strings, typed items or DOM documents.
 */
public enum SequenceType {
	/**
	 * One constant per requested form: string, typed item, DOM document.
	 */
	ITEMTYPE_STRING, ITEMTYPE_TYPED_ITEM, ITEMTYPE_DOM
}
