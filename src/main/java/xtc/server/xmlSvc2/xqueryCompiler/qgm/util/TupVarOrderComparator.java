/*
 * Sorts tuple variables so that a for-variable comes before one with a different quantifier; all
 * other pairs compare equal.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.util;

import java.util.Comparator;

import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;

public class TupVarOrderComparator implements Comparator<QgmTupleVariable>
{
	@Override
	public int compare(QgmTupleVariable tupVar1, QgmTupleVariable tupVar2)
	{
		if (tupVar1.getQuantifier() == tupVar2.getQuantifier())
			return 0;
		
		if (tupVar1.isFor())
			return -1;
		
		if (tupVar2.isFor())
			return 1;
		
		// Neither is a for-variable, so a stable sort keeps these two in their existing order.
		return 0;
	}
}
