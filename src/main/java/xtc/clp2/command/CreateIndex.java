package xtc.clp2.command;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class CreateIndex extends AbstractCommand {

  public final static String[] NAMES  = new String[] {"ON"};

  private static final String  USAGE = "ON <doc/dir/coll> (<indexDefinitions> (in <cntNo>)? | CREATE INDEXES FROM < file>)";

  private static final String  INFO  = "Creates the specified indexes on the document, directory, or collection.";

  private static final String  HELP  = "Indexes can be created on documents (<doc>), directories (<dir>) or collections (<coll>).\n"
      + "All types of indexes can be created in one run, i.e., you can combine multiple index definitions.\n\n"
      + "When indexes are created on directories, the given index definitions are created for all \n"
      + "documents in the directory separately, whereas on collections, the indexes are shared.\n\n"
      + "Index definitions can be specified directly on the command line (<indexDefinitions>), or\n"
      + "they can be read from a file using the 'CREATE INDEXES FROM < file>' syntax. In all cases, the\n"
      + "following index definition grammar specifies the syntax:\n"
      + "--------------------------------------------------------------------------------------------\n"
      + "CREATE CONTENT INDEX (OF TYPE <type>)? (FOR (ELEMENT | ATTRIBUTE | ALL) CONTENT)?\n\n"
      + "CREATE (UNIQUE)? CAS INDEX PATHS <paths> (OF TYPE <type>)? (WITH (SPLID | PCR) CLUSTERING)?\n\n"
      + "CREATE FLUX INDEX PATH <path> (OF TYPE <type>)?\n\n"
      + "CREATE PATH INDEX PATHS <paths> (WITH (SPLID | PCR) CLUSTERING)?\n\n"
      + "CREATE ELEMENT INDEX (INCLUDING <name>@(SPLID | PCR) (, <name>@(SPLID | PCR))*)?\n"
      + "  WITH (SPLID | PCR) CLUSTERING)?\n\n"
      + "CREATE ELEMENT INDEX (EXCLUDING <name> (, <name>)*)?\n"
      + "  WITH (SPLID | PCR) CLUSTERING)?\n"
      + "--------------------------------------------------------------------------------------------\n\n"
      + "For the semantics of these index definitions, check the reference.\n"
      + "CAS and PATH indexes, as well as ELEMENT indexes with SPLID or PCR clustering can only\n"
      + "be created on documents that are stored in path-oriented manner.\n\n"
      + "Paths can contain the `/', `//', `/@', and `//@' axes, name tests and wildcards.\n"
      + "Furthermore, a single index definition can specify multiple paths using the `,' separator.\n\n"
      + "Currently, the `(OF TYPE <type>)` modifier supports string, integer, and double. For strings,\n"
      +
      " values smaller than 64 bytes are indexed. Larger values are clipped.\n\n"
      + "Specifying a valid containerNo with (in <cntNo>)? controls index placement.\n\n"
      + "Examples:\n"
      + "  ON sample.xml CREATE ELEMENT INDEX\n"
      + "  ON sample.xml CREATE UNIQUE CAS INDEX PATHS //@xtc:id; CREATE PATH INDEX PATHS //author,//publisher in 2\n"
      + "  ON mycoll     CREATE INDEXES FROM idx.def\n";

  /**
   * Constructs a new {@code CreateIndex} object.
   */
  public CreateIndex() {
    super(NAMES, USAGE, INFO, HELP);
  }

  @Override
  public XTCxqueryResult call(final XTCconnection conn, final String... params) throws XTCexception {
    String result = "";

    if (params.length < 2) {
      return new XTCxqueryResult(USAGE);
    }

    String definition = "";
    boolean fromFile = params[1].toUpperCase().equals("CREATE")
        && params[2].toUpperCase().equals("INDEXES") && params[3].toUpperCase().equals("FROM");
    if (fromFile && (params.length == 5)) {
      File indexDefinitionFile = new File(params[4]);
      try {
        BufferedReader reader = new BufferedReader(new FileReader(indexDefinitionFile));
        String line;
        StringBuffer buffer = new StringBuffer();
        while ((line = reader.readLine()) != null) {
          buffer.append(line).append(' ');
        }
        definition = buffer.toString();
      } catch (IOException ex) {
        throw new XTCexception("Opening local file failed. Reason: " + ex.getMessage());
      }
    } else {
      StringBuilder def = new StringBuilder();
      for (int i = 1; i < params.length; i++) {
        def.append(params[i]).append(' ');
      }
      definition = def.toString();
    }

    result += "Creating indexes with definition:\n\n" + definition + "\n\n";

    String docDirOrCollection = params[0];
    if (docDirOrCollection.equals("/")) {
      docDirOrCollection = "";
    }

    try {
      conn.createIndexes(docDirOrCollection, definition);
      return new XTCxqueryResult("Indexes successfully created.");
    } catch (XTCexception e) {
      return new XTCxqueryResult("Index creation failed: " + e.getMessage());
    }
  }
}
