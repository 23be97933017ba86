/*
 * Runs one of six named update operations against three XML collections that hold customer
 * accounts, orders and securities, as a server procedure. prepare must be called first: it checks
 * that each named collection exists, maps the case-insensitive operation name to an index kept in
 * queryNum, and stores the trailing arguments as query parameters. execute then dispatches on that
 * index, rerunning the whole operation up to retryCount times and resetting the transaction after
 * each ServerException. Each operation builds XQuery text with String.format, splicing in
 * collection names and parameters that escapeLiteral, numeric or escapeXml adapt to their
 * position, then edits the returned nodes in place within the same transaction.
 */
package xtc.server.xmlSvc.procedure.tpox;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import xtc.server.metaData.Collection;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.ServerException;
import xtc.server.xmlSvc.procedure.Procedure;
import xtc.server.xmlSvc.procedure.ProcedureException;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XQueryResult.ResultType;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Per-call state lives in instance fields (queryNum, collectionNames, parameters) that each
 * prepare overwrites, so an instance holds one prepared operation at a time.
 */
public class TPoX implements Procedure {

	/**
	 * Usage text given to checkParameterCount and returned by getParameter; the first four entries
	 * are required positional arguments, and the last stands for the optional query parameters
	 * that follow them.
	 */
	private static final String[] PARAMETER = {
			"QUERY - name of query",
			"ACCOUNTCOLLECTION - name for account collection",
			"ORDERCOLLECTION - name for order collection",
			"SECURITYCOLLECTION - name for security collection",
			"(PARAMETERS)? - list of query parameters"
	};

	private static final String INFO = "Performs XUPDATE queries on the TPoX collection";
	/**
	 * Set by prepare; every query and node edit goes through its transaction and metadata manager,
	 * so execute depends on prepare having run.
	 */
	protected XTCxqueryContext context;

	/**
	 * Upper bound on the total argument count: four fixed arguments plus at most five query
	 * parameters, which is the most any operation reads (buySecurity uses indexes 0 to 4).
	 */
	private static final int MAX_PARAMETERS = 9;
	/**
	 * Index of the prepared operation, 0 to 5; it stays -1 until prepare succeeds, and while it is
	 * -1 execute skips every attempt and then throws.
	 */
	private int queryNum = -1;
	/**
	 * Index 0 holds the account collection, 1 the order collection and 2 the security collection,
	 * in the order of the prepare arguments.
	 */
	private String[] collectionNames = new String[3];
	/**
	 * Arguments after the fourth, in order; each operation reads its own fixed indexes from this
	 * array.
	 */
	private String[] parameters = null;

	/**
	 * Number of attempts execute makes before it gives up.
	 */
	public static final int retryCount = 5;
	public static final boolean DEBUG_RETRYCOUNT = false;

	@Override
	public void prepare(XTCxqueryContext context, String... parameter) throws ServerException {

		// Throws before any field is changed if the argument count falls outside 4 to 9.
		ProcedureUtil.checkParameterCount(parameter, 4, MAX_PARAMETERS, PARAMETER);


		this.context = context;

		// The lock depth is set on the transaction before any lookup or query of this procedure
		// runs on it.
		this.context.getTransaction().setLockDepth(1);

		collectionNames[0] = parameter[1];
		collectionNames[1] = parameter[2];
		collectionNames[2] = parameter[3];

		Collection<?> col = null;
		// Every collection must exist; the first missing one aborts prepare with its name, before
		// the operation name is even examined.
		for (int i = 0; i < 3; i++) {
			col = context.getMetaDataMgr().getCollection(context.getTransaction(), collectionNames[i]);
			if (col == null) {
				throw new ProcedureException("Collection %s cannot be found.", collectionNames[i]);
			}
		}

		// Upper-casing makes the name case-insensitive, so "closeAccount" matches CLOSEACCOUNT;
		// the numbers assigned below must match the switch cases in execute.
		String query = parameter[0].toUpperCase();

		if (query.equals("CLOSEACCOUNT"))
			queryNum = 0;
		else if (query.equals("SECURITYPRICE"))
			queryNum = 1;
		else if (query.equals("ORDERSTATUS"))
			queryNum = 2;
		else if (query.equals("OPENACCOUNT"))
			queryNum = 3;
		else if (query.equals("BUYSECURITY"))
			queryNum = 4;
		else if (query.equals("SELLSECURITY"))
			queryNum = 5;
		else
			throw new ProcedureException("Unknown operation: %s", query);


		// Copies the tail of the argument list; with exactly four arguments the array is empty,
		// and an operation that indexes into it then throws ArrayIndexOutOfBoundsException.
		int params = parameter.length - 4;
		parameters = new String[params];
		for (int i = 0; i < params; i++) {
			parameters[i] = parameter[i + 4];
		}

	}

	@Override
	public XQueryResult execute() throws ServerException {
		// Each attempt reruns the whole operation from the start; a ServerException resets the
		// transaction and leads to the next attempt, while an exception outside that type, such as
		// NumberFormatException from parsing a parameter, leaves execute immediately.
		for (int i = 0; i < retryCount; i++) {
			try {
				switch (queryNum) {
				// Reached only when prepare never set an operation; every attempt continues, so
				// the loop ends in the final throw.
				case -1:
					continue;
				case 0:
					return closeAccount();
				case 1:
					return securityPrice();
				case 2:
					return orderStatus();
				case 3:
					return openAccount();
				case 4:
					return buySecurity();
				case 5:
					return sellSecurity();
				default:
					throw new ProcedureException("Unknown query number: %s", queryNum);
				}
			} catch (ServerException e) {
				// The same transaction is reset before the next attempt reuses it.
				XTCtransaction transaction = context.getTransaction();
				transaction.reset();
			}
		}

		// Reached after retryCount failed attempts; the last caught ServerException is not
		// attached to this one.
		throw new ServerException("TPoX retry execution failed.");
	}

	/**
	 * Deletes every Account of the customer whose id is parameters[0], but only when that customer
	 * has at most two accounts; otherwise the where clause yields an empty list, nothing changes,
	 * and Success is still returned.
	 */
	private XQueryResult closeAccount() throws XQueryException, DocumentException {

		String customerQuery = "let $acc := doc(\"%s\")/Customer[@id=\"%s\"] where count($acc/Accounts/Account) <= 2 return $acc";

		XTCtransaction transaction = context.getTransaction();

		// The id literal is delimited by double quotes, so escapeLiteral doubles them: an id a"b
		// is spliced in as a""b.
		XQueryResult result = context.getMetaDataMgr().executeXQuery(transaction, String.format(customerQuery, collectionNames[0], escapeLiteral(parameters[0], '"')), ResultType.ELEMENT_NODES, false);

		List<? extends PalNode<?>> nodeList = result.getNodeListResult();

		for (PalNode<?> node : nodeList) {
			Stream<? extends PalNode<?>> customerChildren = node.getChildren(transaction);
			while (customerChildren.hasNext()) {
				PalNode<?> customerChild = customerChildren.next();

				// Only Account elements inside Accounts are removed; the Accounts element itself
				// and the customer's other children remain.
				if (customerChild.getName(transaction).equals("Accounts")) {

					Stream<? extends PalNode<?>> accountsChildren = customerChild.getChildren(transaction);

					while (accountsChildren.hasNext()) {
						PalNode<?> accountsChild = accountsChildren.next();
						if (accountsChild.getName(transaction).equals("Account")) {
							accountsChild.delete(transaction);
						}
					}
					accountsChildren.close();
				}
			}
			customerChildren.close();
		}
		return new XQueryResult("Success");
	}

	/**
	 * Sets LastTrade of security parameters[0] to 95% of today's opening price, with Ask 1% above
	 * and Bid 1% below that value. For an Open of 100, LastTrade becomes 95.0, Ask about 95.95 and
	 * Bid about 94.05, each written with String.valueOf(double).
	 */
	private XQueryResult securityPrice() throws XQueryException, DocumentException {

		String newLastTradeQuery = "doc(\"%s\")/Security[Symbol=\"%s\"]/Price/PriceToday/Open*0.95";

		XTCtransaction transaction = context.getTransaction();

		XQueryResult result = context.getMetaDataMgr().executeXQuery(transaction, String.format(newLastTradeQuery, collectionNames[2], escapeLiteral(parameters[0], '"')), ResultType.STRING, false);

		// The first query returns the computed number as text; trim removes surrounding whitespace
		// before parsing, and a non-numeric result throws NumberFormatException, which execute
		// does not retry.
		double newLastTrade = Double.parseDouble(result.getStringResult().trim());

		String priceQuery = "doc(\"%s\")/Security[Symbol=\"%s\"]/Price";

		result = context.getMetaDataMgr().executeXQuery(transaction, String.format(priceQuery, collectionNames[2], escapeLiteral(parameters[0], '"')), ResultType.ELEMENT_NODES, false);

		List<? extends PalNode<?>> nodeList = result.getNodeListResult();

		// All three children derive from the one computed value, so the order in which they appear
		// under Price does not matter.
		for (PalNode<?> node : nodeList) {
			Stream<? extends PalNode<?>> children = node.getChildren(transaction);
			while (children.hasNext()) {
				PalNode<?> child = children.next();
				if (child.getName(transaction).equals("LastTrade")) {
					child.setValue(transaction, String.valueOf(newLastTrade));
				}
				if (child.getName(transaction).equals("Ask")) {
					child.setValue(transaction, String.valueOf(newLastTrade * 1.01));
				}
				if (child.getName(transaction).equals("Bid")) {
					child.setValue(transaction, String.valueOf(newLastTrade * 0.99));
				}
			}
			children.close();
		}
		return new XQueryResult("Success");
	}

	/**
	 * For every Order in the order collection whose ID attribute equals parameters[0], sets its
	 * SolFlag attribute to N and the Src attribute of each Instrmt child to C; when no order
	 * matches, nothing changes.
	 */
	private XQueryResult orderStatus() throws XQueryException, DocumentException {
		String orderQuery = "doc(\"%s\")/FIXML/Order[@ID=\"%s\"]";

		XTCtransaction transaction = context.getTransaction();

		XQueryResult result = context.getMetaDataMgr().executeXQuery(transaction, String.format(orderQuery, collectionNames[1], escapeLiteral(parameters[0], '"')), ResultType.ELEMENT_NODES, false);

		List<? extends PalNode<?>> nodeList = result.getNodeListResult();

		for (PalNode<?> node : nodeList) {

			node.setAttribute(transaction, "SolFlag", "N");


			Stream<? extends PalNode<?>> children = node.getChildren(transaction);
			while (children.hasNext()) {
				PalNode<?> child = children.next();
				if (child.getName(transaction).equals("Instrmt")) {
					child.setAttribute(transaction, "Src", "C");
				}
			}
			children.close();

		}
		return new XQueryResult("Success");
	}

	/**
	 * Appends a fixed Account element to the Accounts of customer parameters[0] when that customer
	 * holds fewer than seven accounts; the id attribute is the same on every call, so repeated
	 * calls add identical copies until the limit is reached.
	 */
	private XQueryResult openAccount() throws XQueryException, DocumentException {
		String accountsQuery = "let $acc := doc(\"%s\")/Customer[@id=\"%s\"]/Accounts where count($acc/Account) < 7 return $acc";

		XTCtransaction transaction = context.getTransaction();

		XQueryResult result = context.getMetaDataMgr().executeXQuery(transaction, String.format(accountsQuery, collectionNames[0], escapeLiteral(parameters[0], '"')), ResultType.ELEMENT_NODES, false);

		List<? extends PalNode<?>> nodes = result.getNodeListResult();

		// Each matching Accounts element gets its own parser over the same fragment text.
		for (PalNode<?> node : nodes) {
            node.append(transaction, 
            		new DocumentParser("    <Account id=\"104138966\">" +
									        "        <Category>9</Category> " +
									        "        <AccountTitle>Dr Vineeta Krablin YEN</AccountTitle> " +
									        "        <ShortTitle>Krablin YEN</ShortTitle> " +
									        "        <Mnemonic>KrablinYEN</Mnemonic> " +
									        "        <Currency>YEN</Currency>" +
									        "        <CurrencyMarket>5</CurrencyMarket> " +
									        "        <OpeningDate>1993-01-31</OpeningDate>" +
									        "        <AccountOfficer>Lorraine Bos</AccountOfficer> " +
									        "        <LastUpdate>2003-12-10T09:07:20</LastUpdate> " +
									        "        <Balance>" +
									        "            <OnlineActualBal>932797</OnlineActualBal> " +
									        "            <OnlineClearedBal>852847</OnlineClearedBal> " +
									        "            <WorkingBalance>739379</WorkingBalance> " +
									        "        </Balance> " +
									        "        <Passbook>Yes</Passbook> " +
									        "        <gValueDate>" +
									        "            <mValueDate>" +
									        "                <ValueDate>2001-08-21</ValueDate> " +
									        "                <CreditMovement>77452.85</CreditMovement> " +
									        "                <ValueDatedBal>210573</ValueDatedBal> " +
									        "            </mValueDate> " +
									        "        </gValueDate> " +
									        "        <ChargeCcy>YEN</ChargeCcy> " +
									        "        <InterestCcy>YEN</InterestCcy>" +
									        "        <AllowNetting>Yes</AllowNetting> " +
									        "        <gInputter>" +
									        "            <Inputter>Mostefa Kruseman</Inputter> " +
									        "            <Inputter>Mostefa Kruseman</Inputter> " +
									        "        </gInputter> " +
									        "        <Holdings>" +
									        "            <Position>" +
									        "                <Symbol>OIIM</Symbol> " +
									        "                <Name>Cendant Corporation</Name> " +
									        "                <Type>Stock</Type> " +
									        "                <Quantity>2020.072</Quantity> " +
									        "            </Position> " +
									        "        </Holdings> " +
										"    </Account>"));
        }


		return new XQueryResult("Success");
	}

	/**
	 * Buys parameters[2] units of security parameters[1] for account parameters[0]. If the
	 * holdings do not have exactly ten positions and none has that symbol, a new Position is
	 * appended. Otherwise, when a position with that symbol exists, its quantity grows, and
	 * LastUpdate, the three balances and the last value-date entry are rewritten using
	 * parameters[3] and parameters[4].
	 */
	private XQueryResult buySecurity() throws XQueryException, DocumentException {
		String holdingsQuery = "let $hold := doc('%s')/Customer/Accounts/Account[@id='%s']/Holdings return count($hold/Position)!=10 and count($hold/Position[Symbol='%s'])=0";

		XTCtransaction transaction = context.getTransaction();

		XQueryResult result = context.getMetaDataMgr().executeXQuery(transaction, String.format(holdingsQuery, collectionNames[0], escapeLiteral(parameters[0], '\''), escapeLiteral(parameters[1], '\'')), ResultType.STRING, false);


		// The boolean XQuery result arrives as text such as "true"; trimming and upper-casing make
		// the comparison ignore whitespace and case.
		if (result.getStringResult().trim().toUpperCase().equals("TRUE")) {

			// Symbol, name and type are read in three separate queries from the security
			// collection and trimmed before use.
			String securitySymbolQuery = "doc('%s')/Security[Symbol='%s']/Symbol/text()";

			XQueryResult securitySymbol = context.getMetaDataMgr().executeXQuery(transaction, String.format(securitySymbolQuery, collectionNames[2], escapeLiteral(parameters[1], '\'')), ResultType.STRING, false);

			String securityNameQuery = "doc('%s')/Security[Symbol='%s']/Name/text()";
			XQueryResult securityName = context.getMetaDataMgr().executeXQuery(transaction, String.format(securityNameQuery, collectionNames[2], escapeLiteral(parameters[1], '\'')), ResultType.STRING, false);

			String securityTypeQuery = "doc('%s')/Security[Symbol='%s']/SecurityType/text()";

			XQueryResult securityType = context.getMetaDataMgr().executeXQuery(transaction, String.format(securityTypeQuery, collectionNames[2], escapeLiteral(parameters[1], '\'')), ResultType.STRING, false);

			holdingsQuery = "doc('%s')/Customer/Accounts/Account[@id='%s']/Holdings";

			result = context.getMetaDataMgr().executeXQuery(transaction, String.format(holdingsQuery, collectionNames[0], escapeLiteral(parameters[0], '\'')), ResultType.ELEMENT_NODES, false);

			List<? extends PalNode<?>> nodes = result.getNodeListResult();

			for (PalNode<?> node : nodes) {

				// The values are escaped as element text because they are concatenated into the
				// XML fragment; the quantity is inserted as given, without parsing.
				node.append(transaction, new DocumentParser("<Position>" + "\t<Symbol>" + escapeXml(securitySymbol.getStringResult().trim()) + "</Symbol>" + "\t<Name>" + escapeXml(securityName.getStringResult().trim()) + "</Name>" + "\t<Type>" + escapeXml(securityType.getStringResult().trim()) + "</Type>" + "\t<Quantity>" + escapeXml(parameters[2]) + "</Quantity>" + "</Position>"));
			}


		} else { //security aready there, only update quantity
			// The first test is also false when the holdings already have exactly ten positions;
			// this second test makes that case, with the symbol absent, change nothing.
			holdingsQuery = "let $hold := doc('%s')/Customer/Accounts/Account[@id='%s']/Holdings return count($hold/Position[Symbol='%s'])!=0";
			result = context.getMetaDataMgr().executeXQuery(transaction, String.format(holdingsQuery, collectionNames[0], escapeLiteral(parameters[0], '\''), escapeLiteral(parameters[1], '\'')), ResultType.STRING, false);

			if (result.getStringResult().trim().toUpperCase().equals("TRUE")) { //there is a security with symbol x in the given account

				//current date set to "lastupdate"
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				DateFormat hourFormat = new SimpleDateFormat("HH:mm:ss");
				// One Date serves LastUpdate and the new ValueDate, so both record the same
				// moment; both formats use the default time zone and LastUpdate gets text of the
				// form yyyy-MM-ddTHH:mm:ss.
				Date date = new Date();

				String lastUpdateQuery = "doc('%s')/Customer/Accounts/Account[@id='%s']/LastUpdate";

				// Every LastUpdate under that account id is overwritten, so an id that matches
				// several accounts updates each of them.
				result = context.getMetaDataMgr().executeXQuery(transaction, String.format(lastUpdateQuery, collectionNames[0], escapeLiteral(parameters[0], '\'')), ResultType.ELEMENT_NODES, false);

				List<? extends PalNode<?>> nodes = result.getNodeListResult();

				for (PalNode<?> node : nodes) {
					node.setValue(transaction, dateFormat.format(date) + "T" + hourFormat.format(date));
				}


				// The [1] predicate limits the update to the first position with the symbol, even
				// if several exist.
				String quantityQuery = "doc('%s')/Customer/Accounts/Account[@id='%s']/Holdings/Position[Symbol='%s'][1]/Quantity";

				result = context.getMetaDataMgr().executeXQuery(transaction, String.format(quantityQuery, collectionNames[0], escapeLiteral(parameters[0], '\''), escapeLiteral(parameters[1], '\'')), ResultType.ELEMENT_NODES, false);

				nodes = result.getNodeListResult();
				for (PalNode<?> node : nodes) {
					// The stored quantity may be fractional, but the bought amount must be an
					// integer string. For example, 2020 plus 5 is stored as "2025".
					BigDecimal newQuantityValue = new BigDecimal(node.getValue(transaction)).add(BigDecimal.valueOf(Integer.parseInt(parameters[2])));
					node.setValue(transaction, newQuantityValue.toPlainString());
				}


				// Each balance child is recomputed by a query that reads its current stored value
				// and adds the security's Ask price times the bought quantity; for a balance of
				// 1000, Ask 10 and quantity 5 the new value is the query's result for 1000 + 10*5
				// = 1050.
				String actualBalanceQuery = "doc('%s')/Customer/Accounts/Account[@id='%s']/Balance";
				result = context.getMetaDataMgr().executeXQuery(transaction, String.format(actualBalanceQuery, collectionNames[0], escapeLiteral(parameters[0], '\'')), ResultType.ELEMENT_NODES, false);

				nodes = result.getNodeListResult();

				for (PalNode<?> node : nodes) {
					Stream<? extends PalNode<?>> customerChildren = node.getChildren(transaction);
					while (customerChildren.hasNext()) {
						PalNode<?> customerChild = customerChildren.next();

						if (customerChild.getName(transaction).equals("OnlineActualBal")) {
							//NEW ONLINEACTUALBAL += BSec_Ask * BSec_quantity
							String newActualBalanceQuery = "doc('%s')/Customer/Accounts/Account[@id='%s']/Balance/OnlineActualBal + doc('%s')/Security[Symbol='%s']/Price/Ask*%s";

							// numeric() normalizes the quantity before it is spliced in as an
							// unquoted number, so "5" stays 5 and "1E+1" becomes 10; text that is
							// not a number throws NumberFormatException.
							result = context.getMetaDataMgr().executeXQuery(transaction, String.format(newActualBalanceQuery, collectionNames[0], escapeLiteral(parameters[0], '\''), collectionNames[2], escapeLiteral(parameters[1], '\''), numeric(parameters[2])), ResultType.STRING, false);
							customerChild.setValue(transaction, result.getStringResult().trim());
						}
						if (customerChild.getName(transaction).equals("OnlineClearedBal")) {
							String newClearedBalQuery = "doc('%s')/Customer/Accounts/Account[@id='%s']/Balance/OnlineClearedBal + doc('%s')/Security[Symbol='%s']/Price/Ask*%s";

							result = context.getMetaDataMgr().executeXQuery(transaction, String.format(newClearedBalQuery, collectionNames[0], escapeLiteral(parameters[0], '\''), collectionNames[2], escapeLiteral(parameters[1], '\''), numeric(parameters[2])), ResultType.STRING, false);
							customerChild.setValue(transaction, result.getStringResult().trim());
						}
						if (customerChild.getName(transaction).equals("WorkingBalance")) {
							String newWorkingBalanceQuery = "doc('%s')/Customer/Accounts/Account[@id='%s']/Balance/WorkingBalance + doc('%s')/Security[Symbol='%s']/Price/Ask*%s";

							result = context.getMetaDataMgr().executeXQuery(transaction, String.format(newWorkingBalanceQuery, collectionNames[0], escapeLiteral(parameters[0], '\''), collectionNames[2], escapeLiteral(parameters[1], '\''), numeric(parameters[2])), ResultType.STRING, false);
							customerChild.setValue(transaction, result.getStringResult().trim());
						}

					}
				}

				// Selects the last mValueDate; inserting the new entry after it and then deleting
				// it replaces the last entry with one dated today that carries parameters[3] and
				// parameters[4]. The insert comes first because the node to be deleted is its
				// anchor.
				String mvalueDateQuery = "doc('%s')/Customer/Accounts/Account[@id='%s']/gValueDate/mValueDate[last()]";

				result = context.getMetaDataMgr().executeXQuery(transaction, String.format(mvalueDateQuery, collectionNames[0], escapeLiteral(parameters[0], '\'')), ResultType.ELEMENT_NODES, false);

				nodes = result.getNodeListResult();

				for (PalNode<?> node : nodes) {

					node.insertAfter(transaction, new DocumentParser("<mValueDate>" + "<ValueDate>" + dateFormat.format(date) + "</ValueDate>" + "<CreditMovement>" + escapeXml(parameters[3]) + "</CreditMovement>" + "<ValueDatedBal>" + escapeXml(parameters[4]) + "</ValueDatedBal>" + "</mValueDate>"));
					node.delete(transaction);
				}

			}

		}

		return new XQueryResult("Success");
	}

	/**
	 * Sells parameters[1] units from the first position of account parameters[0]. With more than
	 * one position and a first quantity no larger than the amount, the whole first position is
	 * deleted. With a first quantity larger than the amount, the quantity shrinks, and LastUpdate,
	 * balances and the last value date are rewritten using parameters[2] and parameters[3]. A
	 * single position whose quantity does not exceed the amount is left untouched.
	 */
	private XQueryResult sellSecurity() throws XQueryException, DocumentException {
		String holdingsQuery = "let $hold := doc('%s')/Customer/Accounts/Account[@id='%s']/Holdings return count($hold/Position)>1 and $hold/Position[1]/Quantity<=%s";

		XTCtransaction transaction = context.getTransaction();

		XQueryResult result = context.getMetaDataMgr().executeXQuery(transaction, String.format(holdingsQuery, collectionNames[0], escapeLiteral(parameters[0], '\''), numeric(parameters[1])), ResultType.STRING, false);

		if (result.getStringResult().trim().toUpperCase().equals("TRUE")) {
			String positionQuery = "doc('%s')/Customer/Accounts/Account[@id='%s']/Holdings/Position[1]";
			result = context.getMetaDataMgr().executeXQuery(transaction, String.format(positionQuery, collectionNames[0], escapeLiteral(parameters[0], '\'')), ResultType.ELEMENT_NODES, false);

			List<? extends PalNode<?>> nodes = result.getNodeListResult();


			// Only the position node is removed; balances, LastUpdate and value dates are not
			// touched in this branch.
			for (PalNode<?> node : nodes) {
				node.delete(transaction);
			}
		} else { // only update quantity
			holdingsQuery = "let $hold := doc('%s')/Customer/Accounts/Account[@id='%s']/Holdings return $hold/Position[1]/Quantity>%s";
			// This test is needed because the first one is also false for a single position, where
			// the quantity may still not exceed the amount.
			result = context.getMetaDataMgr().executeXQuery(transaction, String.format(holdingsQuery, collectionNames[0], escapeLiteral(parameters[0], '\''), numeric(parameters[1])), ResultType.STRING, false);

			if (result.getStringResult().trim().toUpperCase().equals("TRUE")) {
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				DateFormat hourFormat = new SimpleDateFormat("HH:mm:ss");
				// One Date serves LastUpdate and the new ValueDate, as in buySecurity.
				Date date = new Date();

				String lastUpdateQuery = "doc('%s')/Customer/Accounts/Account[@id='%s']/LastUpdate";
				result = context.getMetaDataMgr().executeXQuery(transaction, String.format(lastUpdateQuery, collectionNames[0], escapeLiteral(parameters[0], '\'')), ResultType.ELEMENT_NODES, false);

				List<? extends PalNode<?>> nodes = result.getNodeListResult();
				for (PalNode<?> node : nodes) {
					node.setValue(transaction, dateFormat.format(date) + "T" + hourFormat.format(date));
				}

				String quantityQuery = "doc('%s')/Customer/Accounts/Account[@id='%s']/Holdings/Position[1]/Quantity";
				result = context.getMetaDataMgr().executeXQuery(transaction, String.format(quantityQuery, collectionNames[0], escapeLiteral(parameters[0], '\'')), ResultType.ELEMENT_NODES, false);

				nodes = result.getNodeListResult();
				for (PalNode<?> node : nodes) {
					// Arithmetic here is in float and the amount must be integer text; for a
					// stored 2020.072 and an amount of 5, the new text is Float.toString of about
					// 2015.072.
					float newQuantityValue = Float.parseFloat(node.getValue(transaction)) - Integer.parseInt(parameters[1]);
					node.setValue(transaction, Float.toString(newQuantityValue));
				}

				String actualBalanceQuery = "doc('%s')/Customer/Accounts/Account[@id='%s']/Balance";
				result = context.getMetaDataMgr().executeXQuery(transaction, String.format(actualBalanceQuery, collectionNames[0], escapeLiteral(parameters[0], '\'')), ResultType.ELEMENT_NODES, false);

				nodes = result.getNodeListResult();
				// Each balance is reduced by the Bid price of the security whose Symbol matches
				// the first position's Symbol, times the amount; the quantity was already changed
				// above, but these queries use the amount, not the stored quantity.
				for (PalNode<?> node : nodes) {
					Stream<? extends PalNode<?>> customerChildren = node.getChildren(transaction);
					while (customerChildren.hasNext()) {
						PalNode<?> customerChild = customerChildren.next();

						if (customerChild.getName(transaction).equals("OnlineActualBal")) {
							// fn:string(.) turns the position's Symbol into text, which is
							// compared with each Security's Symbol in the security collection.
							String newActualBalanceQuery = "let $acct := doc('%s')/Customer/Accounts/Account[@id='%s'] let $sec  := doc('%s') return $acct/Balance/OnlineActualBal - $sec/Security[Symbol=$acct/Holdings/Position[1]/Symbol/fn:string(.)]/Price/Bid*%s";
							result = context.getMetaDataMgr().executeXQuery(transaction, String.format(newActualBalanceQuery, collectionNames[0], escapeLiteral(parameters[0], '\''), collectionNames[2], numeric(parameters[1])), ResultType.STRING, false);
							customerChild.setValue(transaction, result.getStringResult().trim());
						}
						if (customerChild.getName(transaction).equals("OnlineClearedBal")) {
							String newClearedBalQuery = "let $acct := doc('%s')/Customer/Accounts/Account[@id='%s'] let $sec  := doc('%s') return $acct/Balance/OnlineClearedBal - $sec/Security[Symbol=$acct/Holdings/Position[1]/Symbol/fn:string(.)]/Price/Bid*%s";
							result = context.getMetaDataMgr().executeXQuery(transaction, String.format(newClearedBalQuery, collectionNames[0], escapeLiteral(parameters[0], '\''), collectionNames[2], numeric(parameters[1])), ResultType.STRING, false);
							customerChild.setValue(transaction, result.getStringResult().trim());
						}
						if (customerChild.getName(transaction).equals("WorkingBalance")) {
							String newWorkingBalanceQuery = "let $acct := doc('%s')/Customer/Accounts/Account[@id='%s'] let $sec  := doc('%s') return $acct/Balance/WorkingBalance - $sec/Security[Symbol=$acct/Holdings/Position[1]/Symbol/fn:string(.)]/Price/Bid*%s";
							result = context.getMetaDataMgr().executeXQuery(transaction, String.format(newWorkingBalanceQuery, collectionNames[0], escapeLiteral(parameters[0], '\''), collectionNames[2], numeric(parameters[1])), ResultType.STRING, false);
							customerChild.setValue(transaction, result.getStringResult().trim());
						}
					}
				}

				// Replaces the last value-date entry the same way as buySecurity, using
				// parameters[2] as CreditMovement and parameters[3] as ValueDatedBal.
				String mvalueDateQuery = "doc('%s')/Customer/Accounts/Account[@id='%s']/gValueDate/mValueDate[last()]";
				result = context.getMetaDataMgr().executeXQuery(transaction, String.format(mvalueDateQuery, collectionNames[0], escapeLiteral(parameters[0], '\'')), ResultType.ELEMENT_NODES, false);

				nodes = result.getNodeListResult();
				for (PalNode<?> node : nodes) {
					node.insertAfter(transaction, new DocumentParser("<mValueDate>" + "<ValueDate>" + dateFormat.format(date) + "</ValueDate>" + "<CreditMovement>" + escapeXml(parameters[2]) + "</CreditMovement>" + "<ValueDatedBal>" + escapeXml(parameters[3]) + "</ValueDatedBal>" + "</mValueDate>"));
					node.delete(transaction);
				}
			}
		}




		return new XQueryResult("Success");
	}

	/**
	 * Doubles each delimiter character, which is how an XQuery string literal contains its own
	 * quote: with '\'' the value it's becomes it''s. Callers pass the quote their query uses,
	 * double quotes in the first four operations and single quotes in buySecurity and
	 * sellSecurity.
	 */
	private static String escapeLiteral(String value, char delimiter) {
		String quote = String.valueOf(delimiter);
		return value.replace(quote, quote + quote);
	}

	/**
	 * Parses the trimmed text as a BigDecimal and prints it without an exponent, so only number
	 * text reaches an unquoted query position: " 12.50 " becomes 12.50, "1E+3" becomes 1000, and
	 * non-numeric text throws NumberFormatException.
	 */
	private static String numeric(String value) {
		return new BigDecimal(value.trim()).toPlainString();
	}

	/**
	 * Only element text is escaped. '&' is replaced first so the '&' of entities added afterwards
	 * is not escaped again: "a<b&c" becomes "a&lt;b&amp;c". Quotes stay as they are, so the result
	 * suits element content, not attribute values.
	 */
	private static String escapeXml(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	public String getInfo() {

		return INFO;
	}

	/**
	 * Returns the runtime class's simple name, which is TPoX unless a subclass is used.
	 */
	@Override
	public String getName() {

		return this.getClass().getSimpleName();
	}

	/**
	 * Returns the static array itself, not a copy.
	 */
	@Override
	public String[] getParameter() {

		return PARAMETER;
	}

}
