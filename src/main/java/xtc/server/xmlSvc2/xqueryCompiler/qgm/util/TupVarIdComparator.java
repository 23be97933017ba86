/*
 * Orders tuple variables by ascending id, so a sort puts the lowest id first.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.util;

import java.util.Comparator;

import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;

public class TupVarIdComparator implements Comparator<QgmTupleVariable>
{
	@Override
	public int compare(QgmTupleVariable tupVar1, QgmTupleVariable tupVar2)
	{
		// Equal ids give 0; otherwise ids 3 and 7 give -1.
		if (tupVar1.getId() == tupVar2.getId())
			return 0;
		else
			return tupVar1.getId() < tupVar2.getId() ? -1 : 1;
	}
}
