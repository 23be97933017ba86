/*
 * Overrides insertRecord so each record is written to standard output as "deweyID -> value", with
 * the value rendered by FieldType.ELELMENTLESS_RECORD.
 */
package xtc.server.util;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.nodeSvc.XTCdeweyID;

public class ElementlessRecordGeneratorPrinter extends ElementlessRecordGenerator
{

	@Override
	protected void insertRecord(XTCdeweyID deweyID, byte value[])
	{
		System.out.println(deweyID + " -> "
				+ FieldType.ELELMENTLESS_RECORD.valueToString(value));
	}

}
