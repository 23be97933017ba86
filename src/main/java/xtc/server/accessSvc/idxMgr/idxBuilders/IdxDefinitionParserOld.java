/*
 * Parses one or more index definition statements, each starting with CREATE, and turns each one
 * into a SingleIdxDefinition by calling the supplied IdxDefinitionBuilder with the transaction.
 * indexDefinitions loops over the statements. For each one, indexDefinition reads CREATE, picks
 * the content, element, CAS, flux or path rule from the next token, and then reads an optional IN
 * clause that sets a numeric container ID. The kind rules share the small rules index, ofType,
 * clustering, paths, path and qname, which consume tokens and return values but never call the
 * builder. Token numbers in the switches are positions in _tokenNames, so 45 and 46 are CREATE and
 * create, 1 is EOF and 7 is NCNAME. Each keyword exists as an upper-case and a lower-case token,
 * and both are accepted.
 */
package xtc.server.accessSvc.idxMgr.idxBuilders;

import antlr.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;

/**
 * Parser for index definition statements.
 */
public class IdxDefinitionParserOld extends antlr.LLkParser implements
    IdxDefinitionParserTokenTypes {
  /**
   * Wraps the reader in the matching lexer and parses with one token of lookahead.
   */
  public IdxDefinitionParserOld(java.io.Reader in) {
    this(new IdxDefinitionLexerOld(in));
  }

  /**
   * Each constructor that calls super directly installs _tokenNames, so error messages can show a
   * token's name instead of its number; the public ones delegate here or set it themselves.
   */
  protected IdxDefinitionParserOld(
      antlr.TokenBuffer tokenBuf, int k) {
    super(tokenBuf, k);
    tokenNames = _tokenNames;
  }

  /**
   * A lookahead depth of 1 is enough for every decision below, since each switch looks only at
   * LA(1); qname gets its second token through a trial match instead.
   */
  public IdxDefinitionParserOld(antlr.TokenBuffer tokenBuf) {
    this(tokenBuf, 1);
  }

  protected IdxDefinitionParserOld(
      antlr.TokenStream lexer, int k) {
    super(lexer, k);
    tokenNames = _tokenNames;
  }

  /**
   * Reads tokens from an existing token stream with one token of lookahead.
   */
  public IdxDefinitionParserOld(antlr.TokenStream lexer) {
    this(lexer, 1);
  }

  /**
   * Continues from a shared input state, so token position and the guessing counter come from
   * whoever owns that state.
   */
  public IdxDefinitionParserOld(antlr.ParserSharedInputState state) {
    super(state, 1);
    tokenNames = _tokenNames;
  }

  /**
   * Returns the statements in input order. At least one is required: if the first token is not
   * CREATE, NoViableAltException is thrown. After that, the loop stops at the first token that is
   * not CREATE and leaves it unconsumed. For example, "CREATE CAS INDEX PATHS //a CREATE PATH
   * INDEX PATHS /b" yields a list of two definitions.
   */
  public final ArrayList<SingleIdxDefinition> indexDefinitions(
      IdxDefinitionBuilder builder, XTCtransaction transaction, Locator locator)
      throws antlr.RecognitionException, antlr.TokenStreamException,
      DocumentException {
    ArrayList<SingleIdxDefinition> indexDefinitions =
        new ArrayList<SingleIdxDefinition>();
    SingleIdxDefinition tmpSingleIdxDefinition = null;

    {
      // _cnt3 counts the statements parsed so far, which separates an input with no statement (an
      // error) from the normal end after one or more.
      int _cnt3 = 0;
      _loop3: do {
        if ((LA(1) == 45 || LA(1) == 46)) {
          {
            tmpSingleIdxDefinition = indexDefinition(builder, transaction,
                locator);

            if (0 == inputState.guessing) {
              indexDefinitions.add(tmpSingleIdxDefinition);
            }
          }
        } else {
          if (_cnt3 >= 1) {
            break _loop3;
          } else {
            throw new antlr.NoViableAltException(LT(1), getFilename());
          }
        }

        _cnt3++;
      } while (true);
    }
    return indexDefinitions;
  }

  /**
   * Parses CREATE, then one kind-specific body chosen by its first keyword, then an optional "IN
   * digits" suffix. The suffix is applied to the definition the body returned, so it must come
   * after the whole body. For example, "CREATE PATH INDEX PATHS /a IN 3" returns a path index
   * whose container ID is 3.
   */
  public final SingleIdxDefinition indexDefinition(IdxDefinitionBuilder builder,
      XTCtransaction transaction, Locator locator)
      throws antlr.RecognitionException, antlr.TokenStreamException,
      DocumentException {
    SingleIdxDefinition indexDefinition = null;

    Token cntNo;
    cntNo = null;

    create();

    {
      // LA(1) is the token after CREATE. UNIQUE goes to casIndex together with CAS because that
      // rule is the one that accepts the UNIQUE prefix; an unknown keyword here ends the parse
      // with NoViableAltException.
      switch (LA(1)) {
      case 5:
      case 6: {
        indexDefinition = contentIndex(builder, transaction, locator);
        break;
      }
      case 10:
      case 11: {
        indexDefinition = elementIndex(builder, transaction, locator);
        break;
      }
      case 16:
      case 17:
      case 18:
      case 19: {
        indexDefinition = casIndex(builder, transaction, locator);
        break;
      }
      case 22:
      case 23: {
        indexDefinition = fluxIndex(builder, transaction, locator);
        break;
      }
      case 24:
      case 25: {
        indexDefinition = pathIndex(builder, transaction, locator);
        break;
      }
      default: {
        throw new antlr.NoViableAltException(LT(1), getFilename());
      }
      }
    }
    {
      // After the body, the only tokens allowed are EOF, the next statement's CREATE, or IN. Any
      // other token is rejected here, so a clause in the wrong order, such as OF TYPE after WITH
      // CLUSTERING, fails at this point.
      switch (LA(1)) {
      case 1:
      case 45:
      case 46: {
        break;
      }
      case 55:
      case 56: {
        in();
        // The DIGITS token is captured before match consumes it, because after match LT(1) already
        // points at the following token.
        cntNo = LT(1);
        match(4);
        if (0 == inputState.guessing) {
          try {
            // A value outside the int range, such as 3000000000, makes parseInt throw
            // NumberFormatException. That becomes a DocumentException carrying the token text, so
            // a bad number stops the whole parse.
            indexDefinition.setContainerID(Integer.parseInt(cntNo.getText()));
          } catch (NumberFormatException nfe) {
            throw new DocumentException("ContainerNo %s is not a valid numeric.",
                new Object[] { cntNo.getText() });
          }
        }
        break;
      }
      default: {
        throw new antlr.NoViableAltException(LT(1), getFilename());
      }
      }
    }
    return indexDefinition;
  }

  /**
   * Consumes the CREATE keyword in either case; it returns nothing, because the kind of statement
   * is decided by the token after it.
   */
  public final void create() throws antlr.RecognitionException,
      antlr.TokenStreamException {

    switch (LA(1)) {
    case 45: {
      match(45);
      break;
    }
    case 46: {
      match(46);
      break;
    }
    default: {
      throw new antlr.NoViableAltException(LT(1), getFilename());
    }
    }
  }

  /**
   * Parses "CONTENT INDEX [OF TYPE name] [FOR (ELEMENT|ATTRIBUTE|ALL) CONTENT]". With no FOR
   * clause, both element and attribute content are indexed. With no OF TYPE, nodeType stays null
   * when it is handed to the builder.
   */
  public final SingleIdxDefinition contentIndex(IdxDefinitionBuilder builder,
      XTCtransaction transaction, Locator locator)
      throws antlr.RecognitionException, antlr.TokenStreamException,
      DocumentException {
    SingleIdxDefinition indexDefinition = null;

    Token type;
    type = null;

    String nodeType = null;
    // Both flags start true, so leaving out the FOR clause means the same as FOR ALL CONTENT.
    boolean elementContent = true;
    boolean attributeContent = true;

    {
      switch (LA(1)) {
      case 5: {
        match(5);
        break;
      }
      case 6: {
        match(6);
        break;
      }
      default: {
        throw new antlr.NoViableAltException(LT(1), getFilename());
      }
      }
    }
    index();
    {
      // This switch decides whether an OF TYPE clause is present. FOR, EOF, CREATE and IN mean it
      // is absent; FOR is allowed here because the FOR clause may follow directly after INDEX.
      switch (LA(1)) {
      case 1:
      case 8:
      case 9:
      case 45:
      case 46:
      case 55:
      case 56: {
        break;
      }
      case 51:
      case 52: {
        ofType();
        // The type is a single NCNAME taken as its raw text. Unlike names parsed by qname, no
        // "prefix:local" form is accepted here.
        type = LT(1);
        match(7);
        if (0 == inputState.guessing) {
          nodeType = type.getText();
        }
        break;
      }
      default: {
        throw new antlr.NoViableAltException(LT(1), getFilename());
      }
      }
    }
    {
      switch (LA(1)) {
      case 1:
      case 45:
      case 46:
      case 55:
      case 56: {
        break;
      }
      // Each branch of the FOR clause sets both flags explicitly. For example, "FOR ATTRIBUTE
      // CONTENT" gives elementContent false and attributeContent true, and "FOR ALL CONTENT" sets
      // both true.
      case 8:
      case 9: {
        {
          switch (LA(1)) {
          case 8: {
            match(8);
            break;
          }
          case 9: {
            match(9);
            break;
          }
          default: {
            throw new antlr.NoViableAltException(LT(1), getFilename());
          }
          }
        }
        {
          switch (LA(1)) {
          case 10:
          case 11: {
            {
              switch (LA(1)) {
              case 10: {
                match(10);
                break;
              }
              case 11: {
                match(11);
                break;
              }
              default: {
                throw new antlr.NoViableAltException(LT(1), getFilename());
              }
              }
            }
            if (0 == inputState.guessing) {
              elementContent = true;
              attributeContent = false;
            }
            break;
          }
          case 12:
          case 13: {
            {
              switch (LA(1)) {
              case 12: {
                match(12);
                break;
              }
              case 13: {
                match(13);
                break;
              }
              default: {
                throw new antlr.NoViableAltException(LT(1), getFilename());
              }
              }
            }
            if (0 == inputState.guessing) {
              attributeContent = true;
              elementContent = false;
            }
            break;
          }
          case 14:
          case 15: {
            {
              switch (LA(1)) {
              case 14: {
                match(14);
                break;
              }
              case 15: {
                match(15);
                break;
              }
              default: {
                throw new antlr.NoViableAltException(LT(1), getFilename());
              }
              }
            }
            if (0 == inputState.guessing) {
              attributeContent = true;
              elementContent = true;
            }
            break;
          }
          default: {
            throw new antlr.NoViableAltException(LT(1), getFilename());
          }
          }
        }
        {
          // The closing CONTENT keyword is required, so "FOR ELEMENT" alone is a syntax error.
          switch (LA(1)) {
          case 5: {
            match(5);
            break;
          }
          case 6: {
            match(6);
            break;
          }
          default: {
            throw new antlr.NoViableAltException(LT(1), getFilename());
          }
          }
        }
        break;
      }
      default: {
        throw new antlr.NoViableAltException(LT(1), getFilename());
      }
      }
    }
    // The builder is called only after the whole clause list has been read, so a syntax error
    // anywhere in the statement means no definition is created.
    if (0 == inputState.guessing) {
      indexDefinition = builder.createContentIndexDefinition(transaction,
          elementContent, attributeContent, nodeType);
    }
    return indexDefinition;
  }

  /**
   * Parses "[UNIQUE] CAS INDEX PATHS path, ... [OF TYPE name] [WITH mode CLUSTERING]", in that
   * order. For example, "UNIQUE CAS INDEX PATHS //price OF TYPE decimal WITH PCR CLUSTERING" gives
   * unique true, one path, nodeType "decimal" and PCR clustering.
   */
  public final SingleIdxDefinition casIndex(IdxDefinitionBuilder builder,
      XTCtransaction transaction, Locator locator)
      throws antlr.RecognitionException, antlr.TokenStreamException,
      DocumentException {
    SingleIdxDefinition indexDefinition = null;

    Token type;
    type = null;

    String nodeType = null;
    boolean unique = false;
    List<SimplePathExpr> pathExpressions = null;
    // SPLID is the clustering used when the WITH clause is left out.
    IndexBuilder.Clustering clusterSpec = IndexBuilder.Clustering.SPLID;

    {
      // UNIQUE is optional: when the next token is already CAS, nothing is consumed and unique
      // stays false.
      switch (LA(1)) {
      case 16:
      case 17: {
        {
          switch (LA(1)) {
          case 16: {
            match(16);
            break;
          }
          case 17: {
            match(17);
            break;
          }
          default: {
            throw new antlr.NoViableAltException(LT(1), getFilename());
          }
          }
        }
        if (0 == inputState.guessing) {
          unique = true;
        }
        break;
      }
      case 18:
      case 19: {
        break;
      }
      default: {
        throw new antlr.NoViableAltException(LT(1), getFilename());
      }
      }
    }
    {
      switch (LA(1)) {
      case 18: {
        match(18);
        break;
      }
      case 19: {
        match(19);
        break;
      }
      default: {
        throw new antlr.NoViableAltException(LT(1), getFilename());
      }
      }
    }
    index();
    {
      switch (LA(1)) {
      case 20: {
        match(20);
        break;
      }
      case 21: {
        match(21);
        break;
      }
      default: {
        throw new antlr.NoViableAltException(LT(1), getFilename());
      }
      }
    }
    // paths requires at least one path, so "PATHS" followed by nothing fails inside path.
    pathExpressions = paths();
    {
      // WITH is allowed here so that a clustering clause can follow the paths directly, without an
      // OF TYPE clause in between.
      switch (LA(1)) {
      case 1:
      case 38:
      case 39:
      case 45:
      case 46:
      case 55:
      case 56: {
        break;
      }
      case 51:
      case 52: {
        ofType();
        type = LT(1);
        match(7);
        if (0 == inputState.guessing) {
          nodeType = type.getText();
        }
        break;
      }
      default: {
        throw new antlr.NoViableAltException(LT(1), getFilename());
      }
      }
    }
    {
      // Only EOF, CREATE or IN may follow the clustering position, so at most one WITH clause is
      // accepted.
      switch (LA(1)) {
      case 1:
      case 45:
      case 46:
      case 55:
      case 56: {
        break;
      }
      case 38:
      case 39: {
        clusterSpec = clustering();
        break;
      }
      default: {
        throw new antlr.NoViableAltException(LT(1), getFilename());
      }
      }
    }
    if (0 == inputState.guessing) {
      indexDefinition = builder.createCASIndexDefinition(transaction,
          pathExpressions, clusterSpec, unique, nodeType);
    }
    return indexDefinition;
  }

  /**
   * Parses "FLUX INDEX [OF TYPE name]". The builder is called with the transaction alone.
   */
  public final SingleIdxDefinition fluxIndex(IdxDefinitionBuilder builder,
      XTCtransaction transaction, Locator locator)
      throws antlr.RecognitionException, antlr.TokenStreamException,
      DocumentException {
    SingleIdxDefinition indexDefinition = null;

    Token type;
    type = null;

    String nodeType = null;

    {
      switch (LA(1)) {
      case 22: {
        match(22);
        break;
      }
      case 23: {
        match(23);
        break;
      }
      default: {
        throw new antlr.NoViableAltException(LT(1), getFilename());
      }
      }
    }
    index();
    {
      switch (LA(1)) {
      case 1:
      case 45:
      case 46:
      case 55:
      case 56: {
        break;
      }
      case 51:
      case 52: {
        ofType();
        type = LT(1);
        match(7);
        if (0 == inputState.guessing) {
          nodeType = type.getText();
        }
        break;
      }
      default: {
        throw new antlr.NoViableAltException(LT(1), getFilename());
      }
      }
    }
    if (0 == inputState.guessing) {
      indexDefinition = builder.createFluxIndexDefinition(transaction);
    }
    return indexDefinition;
  }

  /**
   * Parses "PATH INDEX PATHS path, ... [WITH mode CLUSTERING]". There is no UNIQUE prefix and no
   * OF TYPE clause in this form, so an OF after the paths is rejected by the switch below.
   */
  public final SingleIdxDefinition pathIndex(IdxDefinitionBuilder builder,
      XTCtransaction transaction, Locator locator)
      throws antlr.RecognitionException, antlr.TokenStreamException,
      DocumentException {
    SingleIdxDefinition indexDefinition = null;

    List<SimplePathExpr> pathExpressions = null;
    // SPLID is the clustering used when no WITH clause is given.
    IndexBuilder.Clustering clusterSpec = IndexBuilder.Clustering.SPLID;

    {
      switch (LA(1)) {
      case 24: {
        match(24);
        break;
      }
      case 25: {
        match(25);
        break;
      }
      default: {
        throw new antlr.NoViableAltException(LT(1), getFilename());
      }
      }
    }
    index();
    {
      switch (LA(1)) {
      case 20: {
        match(20);
        break;
      }
      case 21: {
        match(21);
        break;
      }
      default: {
        throw new antlr.NoViableAltException(LT(1), getFilename());
      }
      }
    }
    pathExpressions = paths();
    {
      switch (LA(1)) {
      case 1:
      case 45:
      case 46:
      case 55:
      case 56: {
        break;
      }
      case 38:
      case 39: {
        clusterSpec = clustering();
        break;
      }
      default: {
        throw new antlr.NoViableAltException(LT(1), getFilename());
      }
      }
    }
    if (0 == inputState.guessing) {
      indexDefinition = builder.createPathIndexDefinition(transaction,
          pathExpressions, clusterSpec);
    }
    return indexDefinition;
  }

  /**
   * Parses "ELEMENT INDEX [( INCLUDING name [@ mode], ... ) | ( EXCLUDING name, ... )] [WITH mode
   * CLUSTERING]". An INCLUDING list produces a name-to-clustering map for the selective builder.
   * Otherwise the excluded names, or an empty list, go to the filtered builder along with the
   * index-wide clustering.
   */
  public final SingleIdxDefinition elementIndex(IdxDefinitionBuilder builder,
      XTCtransaction transaction, Locator locator)
      throws antlr.RecognitionException, antlr.TokenStreamException,
      DocumentException {
    SingleIdxDefinition indexDefinition = null;

    // filter starts out empty rather than null, so a plain "ELEMENT INDEX" passes an empty list to
    // the filtered builder.
    List<String> filter = new ArrayList<String>();
    // selection stays null unless an INCLUDING list is parsed, and that null is what chooses
    // between the two builder calls at the end.
    Map<String, IndexBuilder.Clustering> selection = null;
    String tmpQName = null;
    IndexBuilder.Clustering tmpClustering = IndexBuilder.Clustering.SPLID;

    {
      switch (LA(1)) {
      case 10: {
        match(10);
        break;
      }
      case 11: {
        match(11);
        break;
      }
      default: {
        throw new antlr.NoViableAltException(LT(1), getFilename());
      }
      }
    }
    index();
    {
      // A left parenthesis opens the optional list. WITH, EOF, CREATE or IN mean there is no list.
      switch (LA(1)) {
      case 1:
      case 38:
      case 39:
      case 45:
      case 46:
      case 55:
      case 56: {
        break;
      }
      case 26: {
        match(26);
        {
          switch (LA(1)) {
          case 27:
          case 28: {
            {
              switch (LA(1)) {
              case 27: {
                match(27);
                break;
              }
              case 28: {
                match(28);
                break;
              }
              default: {
                throw new antlr.NoViableAltException(LT(1), getFilename());
              }
              }
            }
            // Names may be prefixed: qname returns either "local" or "prefix:local" as one string,
            // and that string is used as the map key.
            tmpQName = qname();
            if (0 == inputState.guessing) {
              // The clustering is reset to SPLID for each included name, so one name's "@ PCR"
              // does not carry over to the next. For example, "INCLUDING (a @ PCR, b)" yields
              // {a=PCR, b=SPLID}.
              tmpClustering = IndexBuilder.Clustering.SPLID;
            }
            {
              // The AT sign introduces a clustering mode for this name alone. A comma or the
              // closing parenthesis means the default stays.
              switch (LA(1)) {
              case 29: {
                match(29);
                {
                  switch (LA(1)) {
                  case 30:
                  case 31: {
                    {
                      switch (LA(1)) {
                      case 30: {
                        match(30);
                        break;
                      }
                      case 31: {
                        match(31);
                        break;
                      }
                      default: {
                        throw new antlr.NoViableAltException(LT(1),
                            getFilename());
                      }
                      }
                    }
                    if (0 == inputState.guessing) {
                      tmpClustering = IndexBuilder.Clustering.PCR;
                    }
                    break;
                  }
                  case 32:
                  case 33: {
                    {
                      switch (LA(1)) {
                      case 32: {
                        match(32);
                        break;
                      }
                      case 33: {
                        match(33);
                        break;
                      }
                      default: {
                        throw new antlr.NoViableAltException(LT(1),
                            getFilename());
                      }
                      }
                    }
                    if (0 == inputState.guessing) {
                      tmpClustering = IndexBuilder.Clustering.SPLID;
                    }
                    break;
                  }
                  default: {
                    throw new antlr.NoViableAltException(LT(1), getFilename());
                  }
                  }
                }
                break;
              }
              case 34:
              case 37: {
                break;
              }
              default: {
                throw new antlr.NoViableAltException(LT(1), getFilename());
              }
              }
            }
            // The map is created only once the first name has been read. A name that appears twice
            // keeps only its last clustering, because HashMap.put replaces the earlier value.
            if (0 == inputState.guessing) {
              selection = new HashMap<String, IndexBuilder.Clustering>();
              selection.put(tmpQName, tmpClustering);
            }
            {
              // Each comma adds one more name; any other token ends the loop, and the closing
              // parenthesis is then required at the match after the list.
              _loop29: do {
                if ((LA(1) == 34)) {
                  match(34);
                  tmpQName = qname();
                  if (0 == inputState.guessing) {
                    tmpClustering = IndexBuilder.Clustering.SPLID;
                  }
                  {
                    switch (LA(1)) {
                    case 29: {
                      match(29);
                      {
                        switch (LA(1)) {
                        case 30:
                        case 31: {
                          {
                            switch (LA(1)) {
                            case 30: {
                              match(30);
                              break;
                            }
                            case 31: {
                              match(31);
                              break;
                            }
                            default: {
                              throw new antlr.NoViableAltException(LT(1),
                                  getFilename());
                            }
                            }
                          }
                          if (0 == inputState.guessing) {
                            tmpClustering = IndexBuilder.Clustering.PCR;
                          }
                          break;
                        }
                        case 32:
                        case 33: {
                          {
                            switch (LA(1)) {
                            case 32: {
                              match(32);
                              break;
                            }
                            case 33: {
                              match(33);
                              break;
                            }
                            default: {
                              throw new antlr.NoViableAltException(LT(1),
                                  getFilename());
                            }
                            }
                          }
                          if (0 == inputState.guessing) {
                            tmpClustering = IndexBuilder.Clustering.SPLID;
                          }
                          break;
                        }
                        default: {
                          throw new antlr.NoViableAltException(LT(1),
                              getFilename());
                        }
                        }
                      }
                      break;
                    }
                    case 34:
                    case 37: {
                      break;
                    }
                    default: {
                      throw new antlr.NoViableAltException(LT(1), getFilename());
                    }
                    }
                  }
                  if (0 == inputState.guessing) {
                    selection.put(tmpQName, tmpClustering);
                  }
                } else {
                  break _loop29;
                }

              } while (true);
            }
            break;
          }
          // An EXCLUDING list takes plain names with no per-name clustering. They are kept in
          // input order, and repeated names are kept too, since filter is a list.
          case 35:
          case 36: {
            {
              switch (LA(1)) {
              case 35: {
                match(35);
                break;
              }
              case 36: {
                match(36);
                break;
              }
              default: {
                throw new antlr.NoViableAltException(LT(1), getFilename());
              }
              }
            }
            tmpQName = qname();
            if (0 == inputState.guessing) {
              filter.add(tmpQName);
            }
            {
              _loop31: do {
                if ((LA(1) == 34)) {
                  match(34);
                  tmpQName = qname();
                  if (0 == inputState.guessing) {
                    filter.add(tmpQName);
                  }
                } else {
                  break _loop31;
                }

              } while (true);
            }
            break;
          }
          default: {
            throw new antlr.NoViableAltException(LT(1), getFilename());
          }
          }
        }
        // Both list forms must end with a right parenthesis; an empty list such as "()" is
        // rejected because a keyword and a name are required first.
        match(37);
        break;
      }
      default: {
        throw new antlr.NoViableAltException(LT(1), getFilename());
      }
      }
    }
    {
      switch (LA(1)) {
      case 1:
      case 45:
      case 46:
      case 55:
      case 56: {
        break;
      }
      // An index-wide WITH clause overwrites tmpClustering, and that value is what both builder
      // calls receive.
      case 38:
      case 39: {
        tmpClustering = clustering();
        break;
      }
      default: {
        throw new antlr.NoViableAltException(LT(1), getFilename());
      }
      }
    }
    if (0 == inputState.guessing) {
      if (tmpClustering == null) {
        tmpClustering = IndexBuilder.Clustering.SPLID;
      }
      // An INCLUDING list wins; every other case, with or without EXCLUDING, goes to the filtered
      // builder.
      if (selection != null) {
        indexDefinition = builder.createSelectiveElementIndexDefinition(
            transaction, selection, tmpClustering);
      } else {
        indexDefinition = builder.createFilteredElementIndexDefinition(
            transaction, tmpClustering, filter);
      }
    }
    return indexDefinition;
  }

  /**
   * Consumes IN in either case; it is reached only before the container number.
   */
  public final void in() throws antlr.RecognitionException,
      antlr.TokenStreamException {

    switch (LA(1)) {
    case 55: {
      match(55);
      break;
    }
    case 56: {
      match(56);
      break;
    }
    default: {
      throw new antlr.NoViableAltException(LT(1), getFilename());
    }
    }
  }

  /**
   * Consumes the INDEX keyword that every index kind requires right after its kind keyword.
   */
  public final void index() throws antlr.RecognitionException,
      antlr.TokenStreamException {

    switch (LA(1)) {
    case 49: {
      match(49);
      break;
    }
    case 50: {
      match(50);
      break;
    }
    default: {
      throw new antlr.NoViableAltException(LT(1), getFilename());
    }
    }
  }

  /**
   * Consumes "OF TYPE". Each word is checked on its own, so mixed case such as "of TYPE" is
   * accepted.
   */
  public final void ofType() throws antlr.RecognitionException,
      antlr.TokenStreamException {

    {
      switch (LA(1)) {
      case 51: {
        match(51);
        break;
      }
      case 52: {
        match(52);
        break;
      }
      default: {
        throw new antlr.NoViableAltException(LT(1), getFilename());
      }
      }
    }
    {
      switch (LA(1)) {
      case 53: {
        match(53);
        break;
      }
      case 54: {
        match(54);
        break;
      }
      default: {
        throw new antlr.NoViableAltException(LT(1), getFilename());
      }
      }
    }
  }

  /**
   * Reads a comma-separated list of at least one path, in input order. The loop stops at the first
   * token that is not a comma, and that token is left for the caller's follow check.
   */
  public final ArrayList<SimplePathExpr> paths() throws antlr.RecognitionException,
      antlr.TokenStreamException {
    ArrayList<SimplePathExpr> paths = new ArrayList<SimplePathExpr>();

    SimplePathExpr tmpPath = null;

    tmpPath = path();
    if (0 == inputState.guessing) {
      paths.add(tmpPath);
    }
    {
      _loop115: do {
        if ((LA(1) == 34)) {
          match(34);
          tmpPath = path();
          if (0 == inputState.guessing) {
            paths.add(tmpPath);
          }
        } else {
          break _loop115;
        }

      } while (true);
    }
    return paths;
  }

  /**
   * Parses "WITH mode CLUSTERING", where the mode word comes between WITH and CLUSTERING. For
   * example, "with pcr clustering" returns PCR. The result is assigned only when guessing is zero.
   */
  public final IndexBuilder.Clustering clustering() throws antlr.RecognitionException,
      antlr.TokenStreamException {
    IndexBuilder.Clustering clustering = null;

    {
      switch (LA(1)) {
      case 38: {
        match(38);
        break;
      }
      case 39: {
        match(39);
        break;
      }
      default: {
        throw new antlr.NoViableAltException(LT(1), getFilename());
      }
      }
    }
    {
      switch (LA(1)) {
      case 30:
      case 31: {
        {
          switch (LA(1)) {
          case 30: {
            match(30);
            break;
          }
          case 31: {
            match(31);
            break;
          }
          default: {
            throw new antlr.NoViableAltException(LT(1), getFilename());
          }
          }
        }
        if (0 == inputState.guessing) {
          clustering = IndexBuilder.Clustering.PCR;
        }
        break;
      }
      case 32:
      case 33: {
        {
          switch (LA(1)) {
          case 32: {
            match(32);
            break;
          }
          case 33: {
            match(33);
            break;
          }
          default: {
            throw new antlr.NoViableAltException(LT(1), getFilename());
          }
          }
        }
        if (0 == inputState.guessing) {
          clustering = IndexBuilder.Clustering.SPLID;
        }
        break;
      }
      default: {
        throw new antlr.NoViableAltException(LT(1), getFilename());
      }
      }
    }
    {
      switch (LA(1)) {
      case 40: {
        match(40);
        break;
      }
      case 41: {
        match(41);
        break;
      }
      default: {
        throw new antlr.NoViableAltException(LT(1), getFilename());
      }
      }
    }
    return clustering;
  }

  /**
   * Returns a name either as "prefix:local" or as a single NCNAME. Telling them apart needs two
   * tokens, but the parser looks ahead only one, so a trial match of NCNAME followed by COLON
   * decides which branch to take.
   */
  public final String qname() throws antlr.RecognitionException,
      antlr.TokenStreamException {
    String name = null;

    Token prefix;
    prefix = null;
    Token local;
    local = null;
    Token fullName;
    fullName = null;

    // syntactic predicate: look ahead for "prefix:local"
    boolean synPredMatched34 = false;
    if (((LA(1) == 7))) {
      // mark and rewind put the token position back after the trial, and raising guessing stops
      // any action from running. If the second match fails, it throws RecognitionException, which
      // is caught and turns the predicate false.
      int _m34 = mark();
      synPredMatched34 = true;
      inputState.guessing++;
      try {
        {
          match(7);
          match(57);
        }
      } catch (antlr.RecognitionException pe) {
        synPredMatched34 = false;
      }
      rewind(_m34);
      inputState.guessing--;
    }
    // For example, "xs:date" passes the trial and takes this branch. A lone "a" followed by a
    // comma fails at the comma and falls through to the single-name branch.
    if (synPredMatched34) {
      prefix = LT(1);
      match(7);
      match(57);
      local = LT(1);
      match(7);
      if (0 == inputState.guessing) {
        // The colon token's own text is not used; a literal ":" joins the two parts, so the result
        // always uses exactly that separator.
        name = prefix.getText() + ":" + local.getText();
      }
    } else if ((LA(1) == 7)) {
      fullName = LT(1);
      match(7);
      if (0 == inputState.guessing) {
        name = fullName.getText();
      }
    } else {
      throw new antlr.NoViableAltException(LT(1), getFilename());
    }

    return name;
  }

  public final SimplePathExpr path() throws antlr.RecognitionException,
      antlr.TokenStreamException {
    // A fresh SimplePathExpr is created for each call, so every path in a list gets its own steps.
    SimplePathExpr pathExpr = new SimplePathExpr();

    SimplePathExpr.SpeAxes axis = null;
    String element = null;
    boolean attribute = false;

    {
      switch (LA(1)) {
      case 42: {
        match(42);
        if (0 == inputState.guessing) {
          axis = SimplePathExpr.SpeAxes.CHILD;
        }
        break;
      }
      case 43: {
        match(43);
        if (0 == inputState.guessing) {
          axis = SimplePathExpr.SpeAxes.DESCENDANT;
        }
        break;
      }
      default: {
        throw new antlr.NoViableAltException(LT(1), getFilename());
      }
      }
    }
    {
      switch (LA(1)) {
      case 7:
      case 44: {
        break;
      }
      case 29: {
        match(29);
        if (0 == inputState.guessing) {
          attribute = true;
        }
        break;
      }
      default: {
        throw new antlr.NoViableAltException(LT(1), getFilename());
      }
      }
    }
    {
      switch (LA(1)) {
      case 7: {
        element = qname();
        if (0 == inputState.guessing) {
          pathExpr.addStep(axis, element, attribute);
          // attribute must be reset after each step, because the next step sets it only when an
          // "@" is present and otherwise leaves it unchanged.
          attribute = false;
        }
        break;
      }
      case 44: {
        match(44);
        if (0 == inputState.guessing) {
          // A star is recorded as the name "*", with the same axis and attribute flag as a named
          // step.
          pathExpr.addStep(axis, "*", attribute);
          attribute = false;
        }
        break;
      }
      default: {
        throw new antlr.NoViableAltException(LT(1), getFilename());
      }
      }
    }
    {
      _loop120: do {
        // The path continues while the next token is "/" or "//". A comma, OF, WITH or the end of
        // the statement ends it.
        if ((LA(1) == 42 || LA(1) == 43)) {
          {
            switch (LA(1)) {
            case 42: {
              match(42);
              if (0 == inputState.guessing) {
                axis = SimplePathExpr.SpeAxes.CHILD;
              }
              break;
            }
            case 43: {
              match(43);
              if (0 == inputState.guessing) {
                axis = SimplePathExpr.SpeAxes.DESCENDANT;
              }
              break;
            }
            default: {
              throw new antlr.NoViableAltException(LT(1), getFilename());
            }
            }
          }
          {
            switch (LA(1)) {
            case 7:
            case 44: {
              break;
            }
            case 29: {
              match(29);
              if (0 == inputState.guessing) {
                attribute = true;
              }
              break;
            }
            default: {
              throw new antlr.NoViableAltException(LT(1), getFilename());
            }
            }
          }
          {
            switch (LA(1)) {
            case 7: {
              element = qname();
              if (0 == inputState.guessing) {
                pathExpr.addStep(axis, element, attribute);
                attribute = false;
              }
              break;
            }
            case 44: {
              match(44);
              if (0 == inputState.guessing) {
                pathExpr.addStep(axis, "*", attribute);
                attribute = false;
              }
              break;
            }
            default: {
              throw new antlr.NoViableAltException(LT(1), getFilename());
            }
            }
          }
        } else {
          break _loop120;
        }

      } while (true);
    }
    return pathExpr;
  }

  /**
   * Consumes the ON keyword in either case.
   */
  public final void on() throws antlr.RecognitionException,
      antlr.TokenStreamException {

    switch (LA(1)) {
    case 47: {
      match(47);
      break;
    }
    case 48: {
      match(48);
      break;
    }
    default: {
      throw new antlr.NoViableAltException(LT(1), getFilename());
    }
    }
  }

  /**
   * Each token number used with LA and match is the position of its name in this table. For
   * example, index 29 is AT and index 34 is COMMA. Quoted entries are literal keywords, the others
   * are lexer token kinds, so the order must not change.
   */
  public static final String[] _tokenNames = { "<0>", "EOF", "<2>",
      "NULL_TREE_LOOKAHEAD", "DIGITS", "\"CONTENT\"", "\"content\"", "NCNAME",
      "\"FOR\"", "\"for\"", "\"ELEMENT\"", "\"element\"", "\"ATTRIBUTE\"",
      "\"attribute\"", "\"ALL\"", "\"all\"", "\"UNIQUE\"", "\"unique\"",
      "\"CAS\"", "\"cas\"", "\"PATHS\"", "\"paths\"", "\"FLUX\"", "\"flux\"",
      "\"PATH\"", "\"path\"", "LPAREN", "\"INCLUDING\"", "\"including\"", "AT",
      "\"PCR\"", "\"pcr\"", "\"SPLID\"", "\"splid\"", "COMMA", "\"EXCLUDING\"",
      "\"excluding\"", "RPAREN", "\"WITH\"", "\"with\"", "\"CLUSTERING\"",
      "\"clustering\"", "SLASH", "DSLASH", "STAR", "\"CREATE\"", "\"create\"",
      "\"ON\"", "\"on\"", "\"INDEX\"", "\"index\"", "\"OF\"", "\"of\"",
      "\"TYPE\"", "\"type\"", "\"IN\"", "\"in\"", "COLON", "UNDERSCORE", "DOT",
      "DASH", "BAR", "PLUS", "DCOLON", "COMMENT_START", "COMMENT_END",
      "CDATA_START", "CDATA_END", "APOS", "SEMI", "AMP", "QMARK", "LCURLY",
      "RCURLY", "DLCURLY", "DRCURLY", "EQ", "LT", "GT", "NE", "LE", "GE",
      "DEF", "SLASH_GT", "LT_SLASH", "DDOT", "DOLLAR", "LLARROW", "RRARROW",
      "LSQBRACKET", "RSQBRACKET", "QUOT", "GET_TOKEN", "PRAGMA", "COMMENT",
      "DIR_COMMENT_CONSTRUCTOR", "DIR_PI_CONSTRUCTOR", "CDATA_SECTION",
      "PREDEFINED_ENTITY_REF", "LETTER", "WS", "CHAR_REF", "HEX_DIGITS",
      "QUOT_ESCAPE", "APOS_ESCAPE", "INTEGER_LITERAL", "DECIMAL_LITERAL",
      "DOUBLE_LITERAL", "QUOT_STRING_CONTENT", "APOS_STRING_CONTENT",
      "QUOT_STRING_CONTENT_CHAR", "APOS_STRING_CONTENT_CHAR",
      "ELEMENT_CONTENT", "ELEMENT_CONTENT_CHAR", "APOS_ATTR_CONTENT",
      "QUOT_ATTR_CONTENT", "APOS_ATTR_CONTENT_CHAR", "QUOT_ATTR_CONTENT_CHAR",
      "NCNAME_CHAR", "DIGIT", "PRAGMA_CONTENT", "DIR_PI_CONTENT",
      "DIR_COMMENT_CONTENT", "CDATA_SECTION_CONTENT", "CHAR", "IDEOGRAPHIC",
      "EXTENDER", "COMBINING_CHAR", "BASE_CHAR" };
}
