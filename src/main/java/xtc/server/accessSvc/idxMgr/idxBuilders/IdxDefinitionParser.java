/*
 * Parses text holding one or more index definition statements into a list of SingleIdxDefinition
 * objects, each built by factory calls on the IdxDefinitionHelper passed to indexDefinitions. Each
 * grammar rule has one method. indexDefinitions repeats indexDefinition, which reads CREATE, picks
 * one of five index rules from the next token, and then takes an optional container number and an
 * optional terminator. The shared recognizer state holds the follow stack, the backtracking depth
 * and the failed flag, and actions run only at depth zero so the two predicates can look ahead
 * without building anything. A syntax error is reported and rethrown, and this ends the whole
 * parse.
 */
package xtc.server.accessSvc.idxMgr.idxBuilders;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.ANTLRReaderStream;
import org.antlr.runtime.BitSet;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

/**
 * Callers normally build the parser with the Reader constructor and call indexDefinitions once.
 * The token-type constants at the end of the class must stay aligned with tokenNames, whose index
 * equals each type value: CREATE is 4, and tokenNames[4] is "CREATE".
 */
public class IdxDefinitionParser extends Parser {


    /**
     * Gives the parser a fresh shared state, so backtracking depth, the failed flag and the
     * follow-set stack all start empty or at zero for this parser alone.
     */
    public IdxDefinitionParser(TokenStream input) {
        this(input, new RecognizerSharedState());
    }
    public IdxDefinitionParser(TokenStream input, RecognizerSharedState state) {
        super(input, state);
        
    }

    
	/**
	 * The runtime uses this array to turn token type numbers into names when it formats an error
	 * message, such as the expected token in a mismatch report.
	 */
	public String[] getTokenNames() { return IdxDefinitionParser.tokenNames; }
	public String getGrammarFileName() { return "/home/devuser/Work/Research/XTC/Eclipse/xtc/SRC/xtc/server/accessSvc/idxMgr/idxBuilders/IdxDefinition.g"; }


	//Constructor to be used from the outside
	/**
	 * Create and initialize parser to parse the given an {@link IdxDefinition}
	 * 
	 * @param in
	 *            The reader for an {@link IdxDefinition}
	 * @throws IOException
	 */
    public IdxDefinitionParser(Reader in) throws IOException {
        // Chains the reader into a character stream, the lexer and a buffered token stream. The
        // IOException comes from the character stream reading the reader's content, before any
        // token is matched.
        this(new CommonTokenStream(new IdxDefinitionLexer(new ANTLRReaderStream(
                in))));
    }


	/**
	 * Class to keep track of whether we are interested in elements or attributes
	 */
    private class ElementAttributeBooleans {
		public final boolean element;
        public final boolean attribute;

        public ElementAttributeBooleans(boolean element, boolean attribute) {
            this.element = element;
            this.attribute = attribute;
        }
    }

	/**
	 * Converts a string to an integer, errors are not expected but if they
	 * occur we throw an exception based on the assumption that there is an
	 * error in the grammar file.
	 * 
	 * @param s
	 *            The input string to convert to an int
	 * @return The integer represented by the string
	 */
    private int toInt(String s) {        
        try {
            // Integer.valueOf accepts only values inside int range. A DIGITS token such as
            // 2147483648, one above Integer.MAX_VALUE, is a valid token but fails here. The
            // failure surfaces as a RuntimeException, not a RecognitionException, so reportError
            // is never called for it.
            return java.lang.Integer.valueOf(s);
        }
        catch (NumberFormatException e) {
            throw new RuntimeException("Unexpected parsing error: Could not convert to integer (Please fix grammar file)");
        }
    }


	/**
	 * This overrides the standard recovery strategy. We do not recover, if we
	 * fail, throw a mismatched token exception.
	 */
    protected Object recoverFromMismatchedToken(IntStream input, int ttype, BitSet follow) throws RecognitionException {
        // At backtracking depth zero, the runtime's match calls this method when the next token is
        // wrong, so throwing here turns every mismatch into a MismatchedTokenException that leaves
        // the rule. While a predicate is backtracking, match sets state.failed instead and does
        // not reach this method.
        throw new MismatchedTokenException(ttype, input);
    }

    /**
     * Index definition returns ArrayList<SingleIdxDefinition> is the definition
     *      of the indexes, which should be created
     * @throws RecognitionException 
     */
// $ANTLR start "indexDefinitions"
    // indexDefinitions[IdxDefinitionHelper helper] returns [ArrayList<SingleIdxDefinition> iDefs] : (newIdx= indexDefinition[helper] )+ EOF ;
    public final ArrayList<SingleIdxDefinition> indexDefinitions(IdxDefinitionHelper helper) throws RecognitionException {
        // iDefs is replaced by an empty list before the try, so an early return on state.failed
        // still hands back a list, possibly holding only the definitions parsed so far.
        ArrayList<SingleIdxDefinition> iDefs =  null;

        SingleIdxDefinition newIdx =  null;



        	iDefs = new ArrayList<SingleIdxDefinition>();
        	
        try {
            // ( (newIdx= indexDefinition[helper] )+ EOF )
            // (newIdx= indexDefinition[helper] )+ EOF
            {
            // (newIdx= indexDefinition[helper] )+
            int cnt1=0;
            // One-or-more loop that peeks one token on each pass: CREATE means another definition
            // follows, and anything else goes to the default branch. cnt1 counts completed
            // definitions, so the default branch can tell an empty input, which is an error, from
            // the normal end of the list.
            loop1:
            do {
                int alt1=2;
                int LA1_0 = input.LA(1);

                if ( (LA1_0==CREATE) ) {
                    alt1=1;
                }


                switch (alt1) {
            	case 1 :
            	    // newIdx= indexDefinition[helper]
            	    {
            	    // pushFollow records the tokens that may follow this call, for error
            	    // reporting. The state._fsp-- after the call pops that entry again. Every
            	    // pushFollow in this class is paired the same way, which keeps the follow
            	    // stack balanced across nested rules.
            	    pushFollow(FOLLOW_indexDefinition_in_indexDefinitions71);
            	    newIdx=indexDefinition(helper);

            	    state._fsp--;
            	    if (state.failed) return iDefs;
            	    if ( state.backtracking==0 ) {
            	       // Definitions are collected in source order. Each one is the object that
            	       // the chosen index rule built through the helper, with any container ID
            	       // already set by indexDefinition.
            	       iDefs.add(newIdx); 
            	    }

            	    }
            	    break;

            	default :
            	    // When the input holds no CREATE at all, cnt1 is 0 and an EarlyExitException
            	    // is thrown. After, say, two definitions cnt1 is 2, and the loop simply ends.
            	    if ( cnt1 >= 1 ) break loop1;
            	    if (state.backtracking>0) {state.failed=true; return iDefs;}
                        EarlyExitException eee =
                            new EarlyExitException(1, input);
                        throw eee;
                }
                cnt1++;
            } while (true);

            // Requiring EOF makes trailing text an error and stops it from being ignored. After
            // CREATE FLUX INDEX followed by any token that is not CREATE, TERMINATOR, IN or
            // OF_TYPE, the loop ends and this match throws.
            match(input,EOF,FOLLOW_EOF_in_indexDefinitions77); if (state.failed) return iDefs;

            }

        }
        catch (RecognitionException re) {
            //Catch re, so it is reported, then rethrow
            reportError(re);
           // The runtime's reportError prints only the first error. It sets an error-recovery flag
           // and skips later reports, so when a nested rule has already reported and rethrown,
           // this call adds no second message before the exception reaches the caller.
           throw re;
        }
        return iDefs;
    }
    // $ANTLR end "indexDefinitions"



// $ANTLR start "indexDefinition"
    // indexDefinition[IdxDefinitionHelper helper] returns [SingleIdxDefinition result] : CREATE (newIdx= contentIndex[helper] | newIdx= casIndex[helper] | newIdx= fluxIndex[helper] | newIdx= pathIndex[helper] | newIdx= elementIndex[helper] ) (container= inContainer )? ( TERMINATOR )? ;
    public final SingleIdxDefinition indexDefinition(IdxDefinitionHelper helper) throws RecognitionException {
        // Returns the definition built by whichever index rule matched, after the optional IN
        // clause has set its container ID.
        SingleIdxDefinition result =  null;

        SingleIdxDefinition newIdx =  null;

        String container =  null;


        try {
            // ( CREATE (newIdx= contentIndex[helper] | newIdx= casIndex[helper] | newIdx= fluxIndex[helper] | newIdx= pathIndex[helper] | newIdx= elementIndex[helper] ) (container= inContainer )? ( TERMINATOR )? )
            // CREATE (newIdx= contentIndex[helper] | newIdx= casIndex[helper] | newIdx= fluxIndex[helper] | newIdx= pathIndex[helper] | newIdx= elementIndex[helper] ) (container= inContainer )? ( TERMINATOR )?
            {
            // CREATE is the only way into a definition. Because indexDefinitions enters this rule
            // only after seeing CREATE, this match succeeds whenever it is called from there.
            match(input,CREATE,FOLLOW_CREATE_in_indexDefinition96); if (state.failed) return result;
            // (newIdx= contentIndex[helper] | newIdx= casIndex[helper] | newIdx= fluxIndex[helper] | newIdx= pathIndex[helper] | newIdx= elementIndex[helper] )
            int alt2=5;
            // Chooses the index kind from one token of lookahead. UNIQUE and CAS both select
            // casIndex, because that rule begins with an optional UNIQUE. Any other token, such as
            // INDEX right after CREATE, gives a NoViableAltException.
            switch ( input.LA(1) ) {
            case CONTENT:
                {
                alt2=1;
                }
                break;
            case UNIQUE:
            case CAS:
                {
                alt2=2;
                }
                break;
            case FLUX:
                {
                alt2=3;
                }
                break;
            case PATH:
                {
                alt2=4;
                }
                break;
            case ELEMENT:
                {
                alt2=5;
                }
                break;
            default:
                // While a predicate is backtracking, the failure is signalled through state.failed
                // instead of an exception, so the predicate can rewind and report false.
                if (state.backtracking>0) {state.failed=true; return result;}
                NoViableAltException nvae =
                    new NoViableAltException("", 2, 0, input);

                throw nvae;
            }

            switch (alt2) {
                case 1 :
                    // newIdx= contentIndex[helper]
                    {
                    pushFollow(FOLLOW_contentIndex_in_indexDefinition107);
                    newIdx=contentIndex(helper);

                    state._fsp--;
                    if (state.failed) return result;

                    }
                    break;
                case 2 :
                    // newIdx= casIndex[helper]
                    {
                    pushFollow(FOLLOW_casIndex_in_indexDefinition117);
                    newIdx=casIndex(helper);

                    state._fsp--;
                    if (state.failed) return result;

                    }
                    break;
                case 3 :
                    // newIdx= fluxIndex[helper]
                    {
                    pushFollow(FOLLOW_fluxIndex_in_indexDefinition127);
                    newIdx=fluxIndex(helper);

                    state._fsp--;
                    if (state.failed) return result;

                    }
                    break;
                case 4 :
                    // newIdx= pathIndex[helper]
                    {
                    pushFollow(FOLLOW_pathIndex_in_indexDefinition137);
                    newIdx=pathIndex(helper);

                    state._fsp--;
                    if (state.failed) return result;

                    }
                    break;
                case 5 :
                    // newIdx= elementIndex[helper]
                    {
                    pushFollow(FOLLOW_elementIndex_in_indexDefinition147);
                    newIdx=elementIndex(helper);

                    state._fsp--;
                    if (state.failed) return result;

                    }
                    break;

            }

            // (container= inContainer )?
            int alt3=2;
            int LA3_0 = input.LA(1);

            // The container clause is taken only when the next token is IN. Without it, container
            // stays null and the definition is returned unchanged.
            if ( (LA3_0==IN) ) {
                alt3=1;
            }
            switch (alt3) {
                case 1 :
                    // container= inContainer
                    {
                    pushFollow(FOLLOW_inContainer_in_indexDefinition158);
                    container=inContainer();

                    state._fsp--;
                    if (state.failed) return result;

                    }
                    break;

            }


            if ( state.backtracking==0 ) {
               // The container number is written into the object the index rule returned, so
               // setContainerID changes that object in place. For IN followed by the digits 7,
               // container is the text "7" and toInt gives 7.
               result = newIdx; 
                   if (container != null) {
			result.setContainerID(toInt(container));
		}
            }

            // ( TERMINATOR )?
            int alt4=2;
            int LA4_0 = input.LA(1);

            // TERMINATOR is optional. Statements can end with it or follow each other directly,
            // since the next CREATE starts the next pass of the loop in indexDefinitions.
            if ( (LA4_0==TERMINATOR) ) {
                alt4=1;
            }
            switch (alt4) {
                case 1 :
                    // TERMINATOR
                    {
                    match(input,TERMINATOR,FOLLOW_TERMINATOR_in_indexDefinition167); if (state.failed) return result;

                    }
                    break;

            }


            }

        }
        catch (RecognitionException re) {
            //Catch re, so it is reported, then rethrow
            reportError(re);
           throw re;
        }
        return result;
    }
    // $ANTLR end "indexDefinition"



// $ANTLR start "contentIndex"
    // contentIndex[IdxDefinitionHelper helper] returns [SingleIdxDefinition result] : CONTENT INDEX (type= typeDef )? (elementAttrs= forContent )? ;
    public final SingleIdxDefinition contentIndex(IdxDefinitionHelper helper) throws RecognitionException {
        // Builds a content index from CONTENT INDEX, an optional type clause and an optional FOR
        // clause. The element/attribute flags default to both true when the FOR clause is absent.
        SingleIdxDefinition result =  null;

        typeDef_return type =  null;

        ElementAttributeBooleans elementAttrs =  null;



        	//By default, we assume ELEMENTS ALL
        	elementAttrs = new ElementAttributeBooleans(true, true);
        	
        try {
            // ( CONTENT INDEX (type= typeDef )? (elementAttrs= forContent )? )
            // CONTENT INDEX (type= typeDef )? (elementAttrs= forContent )?
            {
            match(input,CONTENT,FOLLOW_CONTENT_in_contentIndex193); if (state.failed) return result;
            match(input,INDEX,FOLLOW_INDEX_in_contentIndex195); if (state.failed) return result;
            // (type= typeDef )?
            int alt5=2;
            int LA5_0 = input.LA(1);

            // The type clause, if present, must come before the FOR clause. Both are entered only
            // on their leading token: OF_TYPE here and FOR below.
            if ( (LA5_0==OF_TYPE) ) {
                alt5=1;
            }
            switch (alt5) {
                case 1 :
                    // type= typeDef
                    {
                    pushFollow(FOLLOW_typeDef_in_contentIndex199);
                    type=typeDef();

                    state._fsp--;
                    if (state.failed) return result;

                    }
                    break;

            }

            // (elementAttrs= forContent )?
            int alt6=2;
            int LA6_0 = input.LA(1);

            if ( (LA6_0==FOR) ) {
                alt6=1;
            }
            switch (alt6) {
                case 1 :
                    // elementAttrs= forContent
                    {
                    pushFollow(FOLLOW_forContent_in_contentIndex204);
                    elementAttrs=forContent();

                    state._fsp--;
                    if (state.failed) return result;

                    }
                    break;

            }


            // The helper receives the element flag, the attribute flag and the type name, or null
            // when no OF_TYPE clause appeared. For example, CONTENT INDEX FOR ATTRIBUTE CONTENT
            // gives the call (false, true, null).
            if ( state.backtracking==0 ) {
               result = helper.createContentIndexDefinition(
               				elementAttrs.element, 
               				elementAttrs.attribute, 
               				(type != null) ? type.result : null
               				); 
            }

            }

        }
        catch (RecognitionException re) {
            //Catch re, so it is reported, then rethrow
            reportError(re);
           throw re;
        }
        return result;
    }
    // $ANTLR end "contentIndex"



// $ANTLR start "casIndex"
    // casIndex[IdxDefinitionHelper helper] returns [SingleIdxDefinition result] : ( UNIQUE )? CAS INDEX pathList= pathDef (type= typeDef )? (cluster= clustering )? ;
    public final SingleIdxDefinition casIndex(IdxDefinitionHelper helper) throws RecognitionException {
        // Builds a CAS index from an optional UNIQUE, CAS INDEX, a required path list, an optional
        // type and an optional clustering, in that fixed order.
        SingleIdxDefinition result =  null;

        ArrayList<SimplePathExpr> pathList =  null;

        typeDef_return type =  null;

        IndexBuilder.Clustering cluster =  null;



        	// unique stays false unless the UNIQUE token is actually consumed below.
        	boolean unique = false;
        	
        try {
            // ( ( UNIQUE )? CAS INDEX pathList= pathDef (type= typeDef )? (cluster= clustering )? )
            // ( UNIQUE )? CAS INDEX pathList= pathDef (type= typeDef )? (cluster= clustering )?
            {
            // ( UNIQUE )?
            int alt7=2;
            int LA7_0 = input.LA(1);

            if ( (LA7_0==UNIQUE) ) {
                alt7=1;
            }
            switch (alt7) {
                case 1 :
                    // UNIQUE
                    {
                    match(input,UNIQUE,FOLLOW_UNIQUE_in_casIndex239); if (state.failed) return result;
                    if ( state.backtracking==0 ) {
                       unique = true; 
                    }

                    }
                    break;

            }


            match(input,CAS,FOLLOW_CAS_in_casIndex250); if (state.failed) return result;
            match(input,INDEX,FOLLOW_INDEX_in_casIndex252); if (state.failed) return result;
            // The path list is required: CAS INDEX followed by anything other than PATHS fails
            // inside pathDef with a mismatch.
            pushFollow(FOLLOW_pathDef_in_casIndex256);
            pathList=pathDef();

            state._fsp--;
            if (state.failed) return result;
            // (type= typeDef )?
            int alt8=2;
            int LA8_0 = input.LA(1);

            // The type clause comes before the clustering clause. Reversing them fails, because
            // after a clustering clause this rule ends and the outer rules do not accept OF_TYPE.
            if ( (LA8_0==OF_TYPE) ) {
                alt8=1;
            }
            switch (alt8) {
                case 1 :
                    // type= typeDef
                    {
                    pushFollow(FOLLOW_typeDef_in_casIndex260);
                    type=typeDef();

                    state._fsp--;
                    if (state.failed) return result;

                    }
                    break;

            }

            // (cluster= clustering )?
            int alt9=2;
            int LA9_0 = input.LA(1);

            if ( (LA9_0==WITH) ) {
                alt9=1;
            }
            switch (alt9) {
                case 1 :
                    // cluster= clustering
                    {
                    pushFollow(FOLLOW_clustering_in_casIndex265);
                    cluster=clustering();

                    state._fsp--;
                    if (state.failed) return result;

                    }
                    break;

            }


            if ( state.backtracking==0 ) {
               // The helper receives the paths, the clustering or null when no WITH clause
               // appeared, the UNIQUE flag, and the type name or null. For example, UNIQUE CAS
               // INDEX PATHS with one path and then WITH PCR CLUSTERING gives (one-path list, PCR,
               // true, null).
               result = helper.createCASIndexDefinition(pathList,
               					cluster, unique, 
               					(type != null) ? type.result : null
               					); 
            }

            }

        }
        catch (RecognitionException re) {
            //Catch re, so it is reported, then rethrow
            reportError(re);
           throw re;
        }
        return result;
    }
    // $ANTLR end "casIndex"



// $ANTLR start "fluxIndex"
    // fluxIndex[IdxDefinitionHelper helper] returns [SingleIdxDefinition result] : FLUX INDEX (type= typeDef )? ;
    public final SingleIdxDefinition fluxIndex(IdxDefinitionHelper helper) throws RecognitionException {
        SingleIdxDefinition result =  null;

        typeDef_return type =  null;


        try {
            // ( FLUX INDEX (type= typeDef )? )
            // FLUX INDEX (type= typeDef )?
            {
            // Accepts FLUX INDEX with an optional OF_TYPE clause, then builds the definition
            // through the helper's no-argument factory.
            match(input,FLUX,FOLLOW_FLUX_in_fluxIndex289); if (state.failed) return result;
            match(input,INDEX,FOLLOW_INDEX_in_fluxIndex291); if (state.failed) return result;
            // (type= typeDef )?
            int alt10=2;
            int LA10_0 = input.LA(1);

            if ( (LA10_0==OF_TYPE) ) {
                alt10=1;
            }
            switch (alt10) {
                case 1 :
                    // type= typeDef
                    {
                    pushFollow(FOLLOW_typeDef_in_fluxIndex295);
                    type=typeDef();

                    state._fsp--;
                    if (state.failed) return result;

                    }
                    break;

            }


            if ( state.backtracking==0 ) {
               result = helper.createFluxIndexDefinition(); 
            }

            }

        }
        catch (RecognitionException re) {
            //Catch re, so it is reported, then rethrow
            reportError(re);
           throw re;
        }
        return result;
    }
    // $ANTLR end "fluxIndex"



// $ANTLR start "pathIndex"
    // pathIndex[IdxDefinitionHelper helper] returns [SingleIdxDefinition result] : PATH INDEX pathList= pathDef (cluster= clustering )? ;
    public final SingleIdxDefinition pathIndex(IdxDefinitionHelper helper) throws RecognitionException {
        // Builds a path index from PATH INDEX, a required path list and an optional clustering
        // clause. The clustering is null when WITH does not follow the paths.
        SingleIdxDefinition result =  null;

        ArrayList<SimplePathExpr> pathList =  null;

        IndexBuilder.Clustering cluster =  null;


        try {
            // ( PATH INDEX pathList= pathDef (cluster= clustering )? )
            // PATH INDEX pathList= pathDef (cluster= clustering )?
            {
            match(input,PATH,FOLLOW_PATH_in_pathIndex319); if (state.failed) return result;
            match(input,INDEX,FOLLOW_INDEX_in_pathIndex321); if (state.failed) return result;
            pushFollow(FOLLOW_pathDef_in_pathIndex325);
            pathList=pathDef();

            state._fsp--;
            if (state.failed) return result;
            // (cluster= clustering )?
            int alt11=2;
            int LA11_0 = input.LA(1);

            if ( (LA11_0==WITH) ) {
                alt11=1;
            }
            switch (alt11) {
                case 1 :
                    // cluster= clustering
                    {
                    pushFollow(FOLLOW_clustering_in_pathIndex329);
                    cluster=clustering();

                    state._fsp--;
                    if (state.failed) return result;

                    }
                    break;

            }


            if ( state.backtracking==0 ) {
               // The helper receives the parsed paths in source order and the clustering value or
               // null.
               result = helper.createPathIndexDefinition(pathList, cluster); 
            }

            }

        }
        catch (RecognitionException re) {
            //Catch re, so it is reported, then rethrow
            reportError(re);
           throw re;
        }
        return result;
    }
    // $ANTLR end "pathIndex"



// $ANTLR start "elementIndex"
    // elementIndex[IdxDefinitionHelper helper] returns [SingleIdxDefinition result] : ELEMENT INDEX ( (elemList2= includeElementDef ) | (elemList= excludeElementDef ) )? (cluster= clustering )? ;
    public final SingleIdxDefinition elementIndex(IdxDefinitionHelper helper) throws RecognitionException {
        // Builds an element index from ELEMENT INDEX, an optional parenthesized including or
        // excluding list, and an optional clustering clause.
        SingleIdxDefinition result =  null;

        Map<String,IndexBuilder.Clustering> elemList2 =  null;

        List<String> elemList =  null;

        IndexBuilder.Clustering cluster =  null;


        	// selection and filter exclude each other: at most one is set, and both stay null when
        	// no parenthesized list follows INDEX.
        	Map<String,IndexBuilder.Clustering> selection = null;
        	List<String> filter = null;
        	
        try {
            // ( ELEMENT INDEX ( (elemList2= includeElementDef ) | (elemList= excludeElementDef ) )? (cluster= clustering )? )
            // ELEMENT INDEX ( (elemList2= includeElementDef ) | (elemList= excludeElementDef ) )? (cluster= clustering )?
            {
            match(input,ELEMENT,FOLLOW_ELEMENT_in_elementIndex363); if (state.failed) return result;
            match(input,INDEX,FOLLOW_INDEX_in_elementIndex365); if (state.failed) return result;
            // ( (elemList2= includeElementDef ) | (elemList= excludeElementDef ) )?
            int alt12=3;
            int LA12_0 = input.LA(1);

            // LPAREN alone cannot tell the two list forms apart, so synpred1 checks for LPAREN
            // INCLUDING. If that check fails, the excluding branch is chosen, which then requires
            // EXCLUDING and throws for any other token. When the next token is not LPAREN, alt12
            // stays 3 and no list is parsed.
            if ( (LA12_0==LPAREN) ) {
                input.LA(2);

                if ( (synpred1_IdxDefinition()) ) {
                    alt12=1;
                }
                else if ( (true) ) {
                    alt12=2;
                }
            }
            switch (alt12) {
                case 1 :
                    // (elemList2= includeElementDef )
                    {
                    // elemList2= includeElementDef
                    {
                    pushFollow(FOLLOW_includeElementDef_in_elementIndex384);
                    elemList2=includeElementDef();

                    state._fsp--;
                    if (state.failed) return result;
                    if ( state.backtracking==0 ) {
                       selection = elemList2; 
                    }

                    }


                    }
                    break;
                case 2 :
                    // (elemList= excludeElementDef )
                    {
                    // elemList= excludeElementDef
                    {
                    pushFollow(FOLLOW_excludeElementDef_in_elementIndex395);
                    elemList=excludeElementDef();

                    state._fsp--;
                    if (state.failed) return result;
                    if ( state.backtracking==0 ) {
                       filter = elemList; 
                    }

                    }


                    }
                    break;

            }

            // (cluster= clustering )?
            int alt13=2;
            int LA13_0 = input.LA(1);

            if ( (LA13_0==WITH) ) {
                alt13=1;
            }
            switch (alt13) {
                case 1 :
                    // cluster= clustering
                    {
                    pushFollow(FOLLOW_clustering_in_elementIndex408);
                    cluster=clustering();

                    state._fsp--;
                    if (state.failed) return result;

                    }
                    break;

            }

            if ( state.backtracking==0 ) {
               // Example: ELEMENT INDEX, LPAREN EXCLUDING with one name and RPAREN, then WITH
               // SPLID CLUSTERING, gives the call (null, one-element list, SPLID).
               result = helper.createElementIndexDefinition(
               						selection,
               						filter,
               						cluster); 
            }

            }

        }
        catch (RecognitionException re) {
            //Catch re, so it is reported, then rethrow
            reportError(re);
           throw re;
        }
        return result;
    }
    // $ANTLR end "elementIndex"



// $ANTLR start "includeElementDef"
    // includeElementDef returns [Map<String,IndexBuilder.Clustering> result] : LPAREN INCLUDING qnameWithCluster[result] ( COMMA qnameWithCluster[result] )* RPAREN ;
    public final Map<String,IndexBuilder.Clustering> includeElementDef() throws RecognitionException {
        // Maps each included element name to its own clustering, or to null when the name had no
        // AT clause.
        Map<String,IndexBuilder.Clustering> result =  null;


        	// The map is created before parsing so that each qnameWithCluster call can put its
        	// entry into the same map in place.
        	result = new HashMap<String,IndexBuilder.Clustering>();
        	
        try {
            // ( LPAREN INCLUDING qnameWithCluster[result] ( COMMA qnameWithCluster[result] )* RPAREN )
            // LPAREN INCLUDING qnameWithCluster[result] ( COMMA qnameWithCluster[result] )* RPAREN
            {
            match(input,LPAREN,FOLLOW_LPAREN_in_includeElementDef435); if (state.failed) return result;
            match(input,INCLUDING,FOLLOW_INCLUDING_in_includeElementDef437); if (state.failed) return result;
            pushFollow(FOLLOW_qnameWithCluster_in_includeElementDef441);
            // Each call adds one entry. A repeated name overwrites the earlier entry, so the last
            // one wins: a name given first with AT SPLID and later without AT ends up mapped to
            // null.
            qnameWithCluster(result);

            state._fsp--;
            if (state.failed) return result;
            // ( COMMA qnameWithCluster[result] )*
            loop14:
            do {
                int alt14=2;
                int LA14_0 = input.LA(1);

                // The loop continues only while a COMMA follows, and RPAREN must close the list. A
                // trailing comma fails, because qnameWithCluster then needs an NCNAME.
                if ( (LA14_0==COMMA) ) {
                    alt14=1;
                }


                switch (alt14) {
            	case 1 :
            	    // COMMA qnameWithCluster[result]
            	    {
            	    match(input,COMMA,FOLLOW_COMMA_in_includeElementDef447); if (state.failed) return result;
            	    pushFollow(FOLLOW_qnameWithCluster_in_includeElementDef449);
            	    qnameWithCluster(result);

            	    state._fsp--;
            	    if (state.failed) return result;

            	    }
            	    break;

            	default :
            	    break loop14;
                }
            } while (true);

            match(input,RPAREN,FOLLOW_RPAREN_in_includeElementDef454); if (state.failed) return result;

            }

        }
        catch (RecognitionException re) {
            //Catch re, so it is reported, then rethrow
            reportError(re);
           throw re;
        }
        return result;
    }
    // $ANTLR end "includeElementDef"



// $ANTLR start "excludeElementDef"
    // excludeElementDef returns [List<String> result] : LPAREN EXCLUDING qn= qname ( COMMA qn= qname )* RPAREN ;
    public final List<String> excludeElementDef() throws RecognitionException {
        // Collects excluded element names, in order, with no clustering attached.
        List<String> result =  null;

        qname_return qn =  null;



        	// The list keeps duplicates and source order; nothing here checks for repeated names.
        	result = new ArrayList<String>();
        	
        try {
            // ( LPAREN EXCLUDING qn= qname ( COMMA qn= qname )* RPAREN )
            // LPAREN EXCLUDING qn= qname ( COMMA qn= qname )* RPAREN
            {
            match(input,LPAREN,FOLLOW_LPAREN_in_excludeElementDef476); if (state.failed) return result;
            match(input,EXCLUDING,FOLLOW_EXCLUDING_in_excludeElementDef478); if (state.failed) return result;
            pushFollow(FOLLOW_qname_in_excludeElementDef484);
            qn=qname();

            state._fsp--;
            if (state.failed) return result;
            if ( state.backtracking==0 ) {
               // The stored name is the token-stream text from the qname's start token to its stop
               // token, not qn.result. For a prefixed name, that span covers NCNAME, COLON and
               // NCNAME.
               result.add((qn != null) ? input.toString(qn.start,qn.stop) : null); 
            }
            // ( COMMA qn= qname )*
            loop15:
            do {
                int alt15=2;
                int LA15_0 = input.LA(1);

                if ( (LA15_0==COMMA) ) {
                    alt15=1;
                }


                switch (alt15) {
            	case 1 :
            	    // COMMA qn= qname
            	    {
            	    match(input,COMMA,FOLLOW_COMMA_in_excludeElementDef495); if (state.failed) return result;
            	    pushFollow(FOLLOW_qname_in_excludeElementDef502);
            	    qn=qname();

            	    state._fsp--;
            	    if (state.failed) return result;
            	    if ( state.backtracking==0 ) {
            	       result.add((qn != null) ? input.toString(qn.start,qn.stop) : null); 
            	    }

            	    }
            	    break;

            	default :
            	    break loop15;
                }
            } while (true);

            match(input,RPAREN,FOLLOW_RPAREN_in_excludeElementDef513); if (state.failed) return result;

            }

        }
        catch (RecognitionException re) {
            //Catch re, so it is reported, then rethrow
            reportError(re);
           throw re;
        }
        return result;
    }
    // $ANTLR end "excludeElementDef"



// $ANTLR start "qnameWithCluster"
    // qnameWithCluster[Map<String,IndexBuilder.Clustering> map] : qn= qname ( AT ( SPLID | PCR ) )? ;
    public final void qnameWithCluster(Map<String,IndexBuilder.Clustering> map) throws RecognitionException {
        // Parses one element name with an optional per-element clustering, and writes the pair
        // into the caller's map.
        qname_return qn =  null;

        IndexBuilder.Clustering cluster =  null;


        try {
            // (qn= qname ( AT ( SPLID | PCR ) )? )
            // qn= qname ( AT ( SPLID | PCR ) )?
            {
            pushFollow(FOLLOW_qname_in_qnameWithCluster535);
            qn=qname();

            state._fsp--;
            if (state.failed) return ;
            // ( AT ( SPLID | PCR ) )?
            int alt17=2;
            int LA17_0 = input.LA(1);

            // AT after the name introduces a per-element clustering. Without it, cluster stays
            // null, but the name is still put into the map.
            if ( (LA17_0==AT) ) {
                alt17=1;
            }
            switch (alt17) {
                case 1 :
                    // AT ( SPLID | PCR )
                    {
                    match(input,AT,FOLLOW_AT_in_qnameWithCluster540); if (state.failed) return ;
                    // ( SPLID | PCR )
                    int alt16=2;
                    int LA16_0 = input.LA(1);

                    if ( (LA16_0==SPLID) ) {
                        alt16=1;
                    }
                    else if ( (LA16_0==PCR) ) {
                        alt16=2;
                    }
                    else {
                        // AT followed by anything other than SPLID or PCR is a
                        // no-viable-alternative error at backtracking depth zero.
                        if (state.backtracking>0) {state.failed=true; return ;}
                        NoViableAltException nvae =
                            new NoViableAltException("", 16, 0, input);

                        throw nvae;
                    }
                    switch (alt16) {
                        case 1 :
                            // SPLID
                            {
                            match(input,SPLID,FOLLOW_SPLID_in_qnameWithCluster547); if (state.failed) return ;
                            if ( state.backtracking==0 ) {
                               cluster = IndexBuilder.Clustering.SPLID; 
                            }

                            }
                            break;
                        case 2 :
                            // PCR
                            {
                            match(input,PCR,FOLLOW_PCR_in_qnameWithCluster556); if (state.failed) return ;
                            if ( state.backtracking==0 ) {
                               cluster = IndexBuilder.Clustering.PCR; 
                            }

                            }
                            break;

                    }


                    }
                    break;

            }

            if ( state.backtracking==0 ) {
               // The key is the token text spanning the qname, and the value is SPLID, PCR or
               // null.
               map.put((qn != null) ? input.toString(qn.start,qn.stop) : null, cluster); 
            }

            }

        }
        catch (RecognitionException re) {
            //Catch re, so it is reported, then rethrow
            reportError(re);
           throw re;
        }
        return ;
    }
    // $ANTLR end "qnameWithCluster"



// $ANTLR start "forContent"
    // forContent returns [ElementAttributeBooleans result] : FOR ( ELEMENT | ATTRIBUTE | ALL ) CONTENT ;
    public final ElementAttributeBooleans forContent() throws RecognitionException {
        // Returns one of three flag pairs. The closing CONTENT token is required after the choice.
        ElementAttributeBooleans result =  null;

        try {
            // ( FOR ( ELEMENT | ATTRIBUTE | ALL ) CONTENT )
            // FOR ( ELEMENT | ATTRIBUTE | ALL ) CONTENT
            {
            match(input,FOR,FOLLOW_FOR_in_forContent584); if (state.failed) return result;
            // ( ELEMENT | ATTRIBUTE | ALL )
            int alt18=3;
            // Mapping: ELEMENT gives (true, false), ATTRIBUTE gives (false, true) and ALL gives
            // (true, true). Any other token after FOR is a no-viable-alternative error.
            switch ( input.LA(1) ) {
            case ELEMENT:
                {
                alt18=1;
                }
                break;
            case ATTRIBUTE:
                {
                alt18=2;
                }
                break;
            case ALL:
                {
                alt18=3;
                }
                break;
            default:
                if (state.backtracking>0) {state.failed=true; return result;}
                NoViableAltException nvae =
                    new NoViableAltException("", 18, 0, input);

                throw nvae;
            }

            switch (alt18) {
                case 1 :
                    // ELEMENT
                    {
                    match(input,ELEMENT,FOLLOW_ELEMENT_in_forContent593); if (state.failed) return result;
                    if ( state.backtracking==0 ) {
                       result = new ElementAttributeBooleans(true, false); 
                    }

                    }
                    break;
                case 2 :
                    // ATTRIBUTE
                    {
                    match(input,ATTRIBUTE,FOLLOW_ATTRIBUTE_in_forContent602); if (state.failed) return result;
                    if ( state.backtracking==0 ) {
                       result = new ElementAttributeBooleans(false, true); 
                    }

                    }
                    break;
                case 3 :
                    // ALL
                    {
                    match(input,ALL,FOLLOW_ALL_in_forContent612); if (state.failed) return result;
                    if ( state.backtracking==0 ) {
                       result = new ElementAttributeBooleans(true,true); 
                    }

                    }
                    break;

            }

            match(input,CONTENT,FOLLOW_CONTENT_in_forContent623); if (state.failed) return result;

            }

        }
        catch (RecognitionException re) {
            //Catch re, so it is reported, then rethrow
            reportError(re);
           throw re;
        }
        return result;
    }
    // $ANTLR end "forContent"



// $ANTLR start "clustering"
    // clustering returns [IndexBuilder.Clustering result] : WITH ( SPLID | PCR ) CLUSTERING ;
    public final IndexBuilder.Clustering clustering() throws RecognitionException {
        // Reads WITH, then exactly one of SPLID or PCR, then the required CLUSTERING token. For
        // example, WITH PCR CLUSTERING returns PCR.
        IndexBuilder.Clustering result =  null;

        try {
            // ( WITH ( SPLID | PCR ) CLUSTERING )
            // WITH ( SPLID | PCR ) CLUSTERING
            {
            match(input,WITH,FOLLOW_WITH_in_clustering639); if (state.failed) return result;
            // ( SPLID | PCR )
            int alt19=2;
            int LA19_0 = input.LA(1);

            if ( (LA19_0==SPLID) ) {
                alt19=1;
            }
            else if ( (LA19_0==PCR) ) {
                alt19=2;
            }
            else {
                if (state.backtracking>0) {state.failed=true; return result;}
                NoViableAltException nvae =
                    new NoViableAltException("", 19, 0, input);

                throw nvae;
            }
            switch (alt19) {
                case 1 :
                    // SPLID
                    {
                    match(input,SPLID,FOLLOW_SPLID_in_clustering648); if (state.failed) return result;
                    if ( state.backtracking==0 ) {
                       result = IndexBuilder.Clustering.SPLID; 
                    }

                    }
                    break;
                case 2 :
                    // PCR
                    {
                    match(input,PCR,FOLLOW_PCR_in_clustering657); if (state.failed) return result;
                    if ( state.backtracking==0 ) {
                       result = IndexBuilder.Clustering.PCR; 
                    }

                    }
                    break;

            }

            match(input,CLUSTERING,FOLLOW_CLUSTERING_in_clustering667); if (state.failed) return result;

            }

        }
        catch (RecognitionException re) {
            //Catch re, so it is reported, then rethrow
            reportError(re);
           throw re;
        }
        return result;
    }
    // $ANTLR end "clustering"

    public static class typeDef_return extends ParserRuleReturnScope {
        /**
         * Text of the NCNAME token after OF_TYPE. The rules that call typeDef read this field, and
         * pass null instead when no type clause appeared.
         */
        public String          result;
    };

    // $ANTLR start "typeDef"
    // typeDef returns [String result] : OF_TYPE type= NCNAME ;
    public final IdxDefinitionParser.typeDef_return typeDef() throws RecognitionException {
        IdxDefinitionParser.typeDef_return retval = new IdxDefinitionParser.typeDef_return();
        // The start token is recorded before any match, and the stop token after, so the return
        // scope spans exactly the tokens this rule consumed.
        retval.start = input.LT(1);

        Token type=null;

        try {
            // ( OF_TYPE type= NCNAME )
            // OF_TYPE type= NCNAME
            {
            match(input,OF_TYPE,FOLLOW_OF_TYPE_in_typeDef683); if (state.failed) return retval;
            type=(Token)match(input,NCNAME,FOLLOW_NCNAME_in_typeDef687); if (state.failed) return retval;
            if ( state.backtracking==0 ) {
               retval.result = (type != null) ? type.getText() : null; 
            }

            }

            // LT(-1) is the last token consumed, which here is the NCNAME type name.
            retval.stop = input.LT(-1);

        }
        catch (RecognitionException re) {
            //Catch re, so it is reported, then rethrow
            reportError(re);
           throw re;
        }
        return retval;
    }
    // $ANTLR end "typeDef"



// $ANTLR start "pathDef"
    // pathDef returns [ArrayList<SimplePathExpr> result] : PATHS pathPart= path ( COMMA pathPart= path )* ;
    public final ArrayList<SimplePathExpr> pathDef() throws RecognitionException {
        // Collects one or more paths after the PATHS token, in source order, separated by COMMA.
        ArrayList<SimplePathExpr> result =  null;

        SimplePathExpr pathPart =  null;



        	result = new ArrayList<SimplePathExpr>();
        	
        try {
            // ( PATHS pathPart= path ( COMMA pathPart= path )* )
            // PATHS pathPart= path ( COMMA pathPart= path )*
            {
            // The PATHS token is required, followed by at least one path. For example, PATHS, a
            // path, COMMA and a second path give a list of two SimplePathExpr objects.
            match(input,PATHS,FOLLOW_PATHS_in_pathDef711); if (state.failed) return result;
            pushFollow(FOLLOW_path_in_pathDef717);
            pathPart=path();

            state._fsp--;
            if (state.failed) return result;
            if ( state.backtracking==0 ) {
               result.add(pathPart); 
            }
            // ( COMMA pathPart= path )*
            loop20:
            do {
                int alt20=2;
                int LA20_0 = input.LA(1);

                if ( (LA20_0==COMMA) ) {
                    alt20=1;
                }


                switch (alt20) {
            	case 1 :
            	    // COMMA pathPart= path
            	    {
            	    match(input,COMMA,FOLLOW_COMMA_in_pathDef728); if (state.failed) return result;
            	    pushFollow(FOLLOW_path_in_pathDef735);
            	    pathPart=path();

            	    state._fsp--;
            	    if (state.failed) return result;
            	    if ( state.backtracking==0 ) {
            	       result.add(pathPart); 
            	    }

            	    }
            	    break;

            	default :
            	    break loop20;
                }
            } while (true);


            }

        }
        catch (RecognitionException re) {
            //Catch re, so it is reported, then rethrow
            reportError(re);
           throw re;
        }
        return result;
    }
    // $ANTLR end "pathDef"



// $ANTLR start "path"
    // path returns [SimplePathExpr result] : ( pathStep[result] )+ ;
    public final SimplePathExpr path() throws RecognitionException {
        SimplePathExpr result =  null;


        	// Each path gets a fresh SimplePathExpr, and pathStep appends its steps to that object
        	// in place.
        	result = new SimplePathExpr();
        	
        try {
            // ( ( pathStep[result] )+ )
            // ( pathStep[result] )+
            {
            // ( pathStep[result] )+
            int cnt21=0;
            loop21:
            do {
                int alt21=2;
                int LA21_0 = input.LA(1);

                // The range test works because SLASH is 29 and DSLASH is 30, so 29 <= LA <= 30
                // matches exactly those two tokens. Renumbering those token types would change
                // what this test accepts.
                if ( ((LA21_0>=SLASH && LA21_0<=DSLASH)) ) {
                    alt21=1;
                }


                switch (alt21) {
            	case 1 :
            	    // pathStep[result]
            	    {
            	    pushFollow(FOLLOW_pathStep_in_path765);
            	    pathStep(result);

            	    state._fsp--;
            	    if (state.failed) return result;

            	    }
            	    break;

            	default :
            	    // A path needs at least one step. When PATHS is followed directly by something
            	    // other than SLASH or DSLASH, cnt21 is 0 and an EarlyExitException is thrown.
            	    if ( cnt21 >= 1 ) break loop21;
            	    if (state.backtracking>0) {state.failed=true; return result;}
                        EarlyExitException eee =
                            new EarlyExitException(21, input);
                        throw eee;
                }
                cnt21++;
            } while (true);


            }

        }
        catch (RecognitionException re) {
            //Catch re, so it is reported, then rethrow
            reportError(re);
           throw re;
        }
        return result;
    }
    // $ANTLR end "path"



// $ANTLR start "pathStep"
    // pathStep[SimplePathExpr pathExpr] : (axis= SLASH | axis= DSLASH ) ( AT )? (nodeName= qname | STAR ) ;
    public final void pathStep(SimplePathExpr pathExpr) throws RecognitionException {
        qname_return nodeName =  null;



        	// axis, attribute and nodeTest are collected while the step's tokens are matched, and
        	// passed to addStep together only after the whole step has parsed.
        	SimplePathExpr.SpeAxes axis = null; 
        	boolean attribute = false;
        	String nodeTest = null;       	
        try {
            // ( (axis= SLASH | axis= DSLASH ) ( AT )? (nodeName= qname | STAR ) )
            // (axis= SLASH | axis= DSLASH ) ( AT )? (nodeName= qname | STAR )
            {
            // (axis= SLASH | axis= DSLASH )
            int alt22=2;
            int LA22_0 = input.LA(1);

            if ( (LA22_0==SLASH) ) {
                alt22=1;
            }
            else if ( (LA22_0==DSLASH) ) {
                alt22=2;
            }
            else {
                if (state.backtracking>0) {state.failed=true; return ;}
                NoViableAltException nvae =
                    new NoViableAltException("", 22, 0, input);

                throw nvae;
            }
            // SLASH selects the CHILD axis and DSLASH selects the DESCENDANT axis. The leading
            // token has already been checked, so exactly one of the two cases applies.
            switch (alt22) {
                case 1 :
                    // axis= SLASH
                    {
                    match(input,SLASH,FOLLOW_SLASH_in_pathStep792); if (state.failed) return ;
                    if ( state.backtracking==0 ) {
                       axis = SimplePathExpr.SpeAxes.CHILD; 
                    }

                    }
                    break;
                case 2 :
                    // axis= DSLASH
                    {
                    match(input,DSLASH,FOLLOW_DSLASH_in_pathStep801); if (state.failed) return ;
                    if ( state.backtracking==0 ) {
                       axis = SimplePathExpr.SpeAxes.DESCENDANT; 
                    }

                    }
                    break;

            }

            // ( AT )?
            int alt23=2;
            int LA23_0 = input.LA(1);

            // An AT after the axis marks this step as an attribute step. Without AT, attribute
            // stays false.
            if ( (LA23_0==AT) ) {
                alt23=1;
            }
            switch (alt23) {
                case 1 :
                    // AT
                    {
                    match(input,AT,FOLLOW_AT_in_pathStep816); if (state.failed) return ;
                    if ( state.backtracking==0 ) {
                       attribute = true; 
                    }

                    }
                    break;

            }

            // (nodeName= qname | STAR )
            int alt24=2;
            int LA24_0 = input.LA(1);

            // The node test is either a qname, which always begins with NCNAME, or STAR, which is
            // stored as "*". Any other token is a no-viable-alternative error.
            if ( (LA24_0==NCNAME) ) {
                alt24=1;
            }
            else if ( (LA24_0==STAR) ) {
                alt24=2;
            }
            else {
                if (state.backtracking>0) {state.failed=true; return ;}
                NoViableAltException nvae =
                    new NoViableAltException("", 24, 0, input);

                throw nvae;
            }
            switch (alt24) {
                case 1 :
                    // nodeName= qname
                    {
                    pushFollow(FOLLOW_qname_in_pathStep834);
                    nodeName=qname();

                    state._fsp--;
                    if (state.failed) return ;
                    if ( state.backtracking==0 ) {
                       nodeTest = (nodeName != null) ? input.toString(nodeName.start,nodeName.stop) : null; 
                    }

                    }
                    break;
                case 2 :
                    // STAR
                    {
                    match(input,STAR,FOLLOW_STAR_in_pathStep843); if (state.failed) return ;
                    if ( state.backtracking==0 ) {
                       nodeTest = "*"; 
                    }

                    }
                    break;

            }

            if ( state.backtracking==0 ) {
               // Example: DSLASH, AT and STAR give addStep(DESCENDANT, "*", true), while SLASH and
               // a plain name give addStep(CHILD, the name's text, false). Steps are appended in
               // source order.
               pathExpr.addStep(axis, nodeTest, attribute); 
            }

            }

        }
        catch (RecognitionException re) {
            //Catch re, so it is reported, then rethrow
            reportError(re);
           throw re;
        }
        return ;
    }
    // $ANTLR end "pathStep"



// $ANTLR start "inContainer"
    // inContainer returns [String result] : IN number= cntNo ;
    public final String inContainer() throws RecognitionException {
        // Returns the container number as text. indexDefinition turns it into an int with toInt.
        String result =  null;

        IdxDefinitionParser.cntNo_return number =  null;


        try {
            // ( IN number= cntNo )
            // IN number= cntNo
            {
            match(input,IN,FOLLOW_IN_in_inContainer869); if (state.failed) return result;
            pushFollow(FOLLOW_cntNo_in_inContainer873);
            number=cntNo();

            state._fsp--;
            if (state.failed) return result;
            if ( state.backtracking==0 ) {
               // The text is taken from the span of cntNo's tokens, which is the single DIGITS
               // token.
               result = (number != null) ? input.toString(number.start,number.stop) : null; 
            }

            }

        }
        catch (RecognitionException re) {
            //Catch re, so it is reported, then rethrow
            reportError(re);
           throw re;
        }
        return result;
    }
    // $ANTLR end "inContainer"

    public static class cntNo_return extends ParserRuleReturnScope {
    };

    // $ANTLR start "cntNo"
    // cntNo : DIGITS ;
    public final IdxDefinitionParser.cntNo_return cntNo() throws RecognitionException {
        // The return scope carries only the start and stop tokens, because the caller reads the
        // number's text from that token span.
        IdxDefinitionParser.cntNo_return retval = new IdxDefinitionParser.cntNo_return();
        retval.start = input.LT(1);

        try {
            // ( DIGITS )
            // DIGITS
            {
            match(input,DIGITS,FOLLOW_DIGITS_in_cntNo887); if (state.failed) return retval;

            }

            retval.stop = input.LT(-1);

        }
        catch (RecognitionException re) {
            //Catch re, so it is reported, then rethrow
            reportError(re);
           throw re;
        }
        return retval;
    }
    // $ANTLR end "cntNo"

    public static class qname_return extends ParserRuleReturnScope {
        public String          result;
    };

    // $ANTLR start "qname"
    // qname returns [String result] : (prefix= NCNAME COLON local= NCNAME |fullName= NCNAME );
    public final IdxDefinitionParser.qname_return qname() throws RecognitionException {
        // Returns a name as either prefix:local or a single NCNAME, together with its start and
        // stop tokens.
        IdxDefinitionParser.qname_return retval = new IdxDefinitionParser.qname_return();
        retval.start = input.LT(1);

        Token prefix=null;
        Token local=null;
        Token fullName=null;

        try {
            // (prefix= NCNAME COLON local= NCNAME |fullName= NCNAME )
            int alt25=2;
            int LA25_0 = input.LA(1);

            // Both alternatives begin with NCNAME, so synpred2 checks whether NCNAME COLON
            // follows. If it does, the prefixed form is parsed; otherwise the single name is
            // taken.
            if ( (LA25_0==NCNAME) ) {
                input.LA(2);

                if ( (synpred2_IdxDefinition()) ) {
                    alt25=1;
                }
                else if ( (true) ) {
                    alt25=2;
                }
            }
            else {
                // A qname must begin with NCNAME. Any other token, such as STAR, is an error here.
                if (state.backtracking>0) {state.failed=true; return retval;}
                NoViableAltException nvae =
                    new NoViableAltException("", 25, 0, input);

                throw nvae;
            }
            switch (alt25) {
                case 1 :
                    // prefix= NCNAME COLON local= NCNAME
                    {
                    prefix=(Token)match(input,NCNAME,FOLLOW_NCNAME_in_qname916); if (state.failed) return retval;
                    match(input,COLON,FOLLOW_COLON_in_qname918); if (state.failed) return retval;
                    local=(Token)match(input,NCNAME,FOLLOW_NCNAME_in_qname922); if (state.failed) return retval;
                    if ( state.backtracking==0 ) {
                       // The result joins the token texts with a colon: tokens x, colon and y give
                       // "x:y".
                       retval.result =  (prefix != null ? prefix.getText() : null)+":"+(local != null ? local.getText() : null);
                    }

                    }
                    break;
                case 2 :
                    // fullName= NCNAME
                    {
                    fullName=(Token)match(input,NCNAME,FOLLOW_NCNAME_in_qname934); if (state.failed) return retval;
                    if ( state.backtracking==0 ) {
                       retval.result =  (fullName != null ? fullName.getText() : null); 
                    }

                    }
                    break;

            }
            retval.stop = input.LT(-1);

        }
        catch (RecognitionException re) {
            //Catch re, so it is reported, then rethrow
            reportError(re);
           throw re;
        }
        return retval;
    }
    // $ANTLR end "qname"

    // $ANTLR start synpred1_IdxDefinition
    public final void synpred1_IdxDefinition_fragment() throws RecognitionException {   
        // ( LPAREN INCLUDING )
        // LPAREN INCLUDING
        {
        // Checks only the two leading tokens; the caller rewinds whatever this consumes.
        match(input,LPAREN,FOLLOW_LPAREN_in_synpred1_IdxDefinition375); if (state.failed) return ;
        match(input,INCLUDING,FOLLOW_INCLUDING_in_synpred1_IdxDefinition377); if (state.failed) return ;

        }
    }
    // $ANTLR end synpred1_IdxDefinition

    // $ANTLR start synpred2_IdxDefinition
    public final void synpred2_IdxDefinition_fragment() throws RecognitionException {   
        // ( NCNAME COLON )
        // NCNAME COLON
        {
        match(input,NCNAME,FOLLOW_NCNAME_in_synpred2_IdxDefinition907); if (state.failed) return ;
        match(input,COLON,FOLLOW_COLON_in_synpred2_IdxDefinition909); if (state.failed) return ;

        }
    }
    // $ANTLR end synpred2_IdxDefinition

    // Delegated rules

    public final boolean synpred2_IdxDefinition() {
        // Raises the backtracking depth so that match reports mismatches through state.failed and
        // every action is skipped, then marks the position and runs the fragment.
        state.backtracking++;
        int start = input.mark();
        try {
            synpred2_IdxDefinition_fragment(); // can never throw exception
        } catch (RecognitionException re) {
            System.err.println("impossible: "+re);
        }
        // Success is read before the flag is cleared. Rewinding lets the real parse read the same
        // tokens again, and clearing failed stops the probe's outcome from being mistaken for a
        // failure of the calling rule.
        boolean success = !state.failed;
        input.rewind(start);
        state.backtracking--;
        state.failed=false;
        return success;
    }
    /**
     * Same probe pattern as synpred2, applied to LPAREN INCLUDING for elementIndex.
     */
    public final boolean synpred1_IdxDefinition() {
        state.backtracking++;
        int start = input.mark();
        try {
            synpred1_IdxDefinition_fragment(); // can never throw exception
        } catch (RecognitionException re) {
            System.err.println("impossible: "+re);
        }
        boolean success = !state.failed;
        input.rewind(start);
        state.backtracking--;
        state.failed=false;
        return success;
    }


 

    /**
     * Constant bit sets of token types, one per call site and named for the element matched and
     * the rule it sits in. They are passed to pushFollow and match so the runtime can work out
     * expected tokens when it reports an error, and their bits must agree with the token type
     * values below.
     */
    public static final BitSet FOLLOW_indexDefinition_in_indexDefinitions71 = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_EOF_in_indexDefinitions77 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_CREATE_in_indexDefinition96 = new BitSet(new long[]{0x0000000000001F40L});
    public static final BitSet FOLLOW_contentIndex_in_indexDefinition107 = new BitSet(new long[]{0x0000000100000022L});
    public static final BitSet FOLLOW_casIndex_in_indexDefinition117 = new BitSet(new long[]{0x0000000100000022L});
    public static final BitSet FOLLOW_fluxIndex_in_indexDefinition127 = new BitSet(new long[]{0x0000000100000022L});
    public static final BitSet FOLLOW_pathIndex_in_indexDefinition137 = new BitSet(new long[]{0x0000000100000022L});
    public static final BitSet FOLLOW_elementIndex_in_indexDefinition147 = new BitSet(new long[]{0x0000000100000022L});
    public static final BitSet FOLLOW_inContainer_in_indexDefinition158 = new BitSet(new long[]{0x0000000000000022L});
    public static final BitSet FOLLOW_TERMINATOR_in_indexDefinition167 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_CONTENT_in_contentIndex193 = new BitSet(new long[]{0x0000000000000080L});
    public static final BitSet FOLLOW_INDEX_in_contentIndex195 = new BitSet(new long[]{0x0000000004200002L});
    public static final BitSet FOLLOW_typeDef_in_contentIndex199 = new BitSet(new long[]{0x0000000000200002L});
    public static final BitSet FOLLOW_forContent_in_contentIndex204 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_UNIQUE_in_casIndex239 = new BitSet(new long[]{0x0000000000000200L});
    public static final BitSet FOLLOW_CAS_in_casIndex250 = new BitSet(new long[]{0x0000000000000080L});
    public static final BitSet FOLLOW_INDEX_in_casIndex252 = new BitSet(new long[]{0x0000000010000000L});
    public static final BitSet FOLLOW_pathDef_in_casIndex256 = new BitSet(new long[]{0x0000000005000002L});
    public static final BitSet FOLLOW_typeDef_in_casIndex260 = new BitSet(new long[]{0x0000000001000002L});
    public static final BitSet FOLLOW_clustering_in_casIndex265 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_FLUX_in_fluxIndex289 = new BitSet(new long[]{0x0000000000000080L});
    public static final BitSet FOLLOW_INDEX_in_fluxIndex291 = new BitSet(new long[]{0x0000000004000002L});
    public static final BitSet FOLLOW_typeDef_in_fluxIndex295 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_PATH_in_pathIndex319 = new BitSet(new long[]{0x0000000000000080L});
    public static final BitSet FOLLOW_INDEX_in_pathIndex321 = new BitSet(new long[]{0x0000000010000000L});
    public static final BitSet FOLLOW_pathDef_in_pathIndex325 = new BitSet(new long[]{0x0000000001000002L});
    public static final BitSet FOLLOW_clustering_in_pathIndex329 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_ELEMENT_in_elementIndex363 = new BitSet(new long[]{0x0000000000000080L});
    public static final BitSet FOLLOW_INDEX_in_elementIndex365 = new BitSet(new long[]{0x0000000001002002L});
    public static final BitSet FOLLOW_includeElementDef_in_elementIndex384 = new BitSet(new long[]{0x0000000001000002L});
    public static final BitSet FOLLOW_excludeElementDef_in_elementIndex395 = new BitSet(new long[]{0x0000000001000002L});
    public static final BitSet FOLLOW_clustering_in_elementIndex408 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_LPAREN_in_includeElementDef435 = new BitSet(new long[]{0x0000000000004000L});
    public static final BitSet FOLLOW_INCLUDING_in_includeElementDef437 = new BitSet(new long[]{0x0000000008000000L});
    public static final BitSet FOLLOW_qnameWithCluster_in_includeElementDef441 = new BitSet(new long[]{0x0000000000018000L});
    public static final BitSet FOLLOW_COMMA_in_includeElementDef447 = new BitSet(new long[]{0x0000000008000000L});
    public static final BitSet FOLLOW_qnameWithCluster_in_includeElementDef449 = new BitSet(new long[]{0x0000000000018000L});
    public static final BitSet FOLLOW_RPAREN_in_includeElementDef454 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_LPAREN_in_excludeElementDef476 = new BitSet(new long[]{0x0000000000020000L});
    public static final BitSet FOLLOW_EXCLUDING_in_excludeElementDef478 = new BitSet(new long[]{0x0000000008000000L});
    public static final BitSet FOLLOW_qname_in_excludeElementDef484 = new BitSet(new long[]{0x0000000000018000L});
    public static final BitSet FOLLOW_COMMA_in_excludeElementDef495 = new BitSet(new long[]{0x0000000008000000L});
    public static final BitSet FOLLOW_qname_in_excludeElementDef502 = new BitSet(new long[]{0x0000000000018000L});
    public static final BitSet FOLLOW_RPAREN_in_excludeElementDef513 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_qname_in_qnameWithCluster535 = new BitSet(new long[]{0x0000000000040002L});
    public static final BitSet FOLLOW_AT_in_qnameWithCluster540 = new BitSet(new long[]{0x0000000000180000L});
    public static final BitSet FOLLOW_SPLID_in_qnameWithCluster547 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_PCR_in_qnameWithCluster556 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_FOR_in_forContent584 = new BitSet(new long[]{0x0000000000C01000L});
    public static final BitSet FOLLOW_ELEMENT_in_forContent593 = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet FOLLOW_ATTRIBUTE_in_forContent602 = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet FOLLOW_ALL_in_forContent612 = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet FOLLOW_CONTENT_in_forContent623 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_WITH_in_clustering639 = new BitSet(new long[]{0x0000000000180000L});
    public static final BitSet FOLLOW_SPLID_in_clustering648 = new BitSet(new long[]{0x0000000002000000L});
    public static final BitSet FOLLOW_PCR_in_clustering657 = new BitSet(new long[]{0x0000000002000000L});
    public static final BitSet FOLLOW_CLUSTERING_in_clustering667 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_OF_TYPE_in_typeDef683 = new BitSet(new long[]{0x0000000008000000L});
    public static final BitSet FOLLOW_NCNAME_in_typeDef687 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_PATHS_in_pathDef711 = new BitSet(new long[]{0x0000000060000000L});
    public static final BitSet FOLLOW_path_in_pathDef717 = new BitSet(new long[]{0x0000000000008002L});
    public static final BitSet FOLLOW_COMMA_in_pathDef728 = new BitSet(new long[]{0x0000000060000000L});
    public static final BitSet FOLLOW_path_in_pathDef735 = new BitSet(new long[]{0x0000000000008002L});
    public static final BitSet FOLLOW_pathStep_in_path765 = new BitSet(new long[]{0x0000000060000002L});
    public static final BitSet FOLLOW_SLASH_in_pathStep792 = new BitSet(new long[]{0x0000000088040000L});
    public static final BitSet FOLLOW_DSLASH_in_pathStep801 = new BitSet(new long[]{0x0000000088040000L});
    public static final BitSet FOLLOW_AT_in_pathStep816 = new BitSet(new long[]{0x0000000088000000L});
    public static final BitSet FOLLOW_qname_in_pathStep834 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_STAR_in_pathStep843 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_IN_in_inContainer869 = new BitSet(new long[]{0x0000000200000000L});
    public static final BitSet FOLLOW_cntNo_in_inContainer873 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_DIGITS_in_cntNo887 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NCNAME_in_qname916 = new BitSet(new long[]{0x0000000400000000L});
    public static final BitSet FOLLOW_COLON_in_qname918 = new BitSet(new long[]{0x0000000008000000L});
    public static final BitSet FOLLOW_NCNAME_in_qname922 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NCNAME_in_qname934 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_LPAREN_in_synpred1_IdxDefinition375 = new BitSet(new long[]{0x0000000000004000L});
    public static final BitSet FOLLOW_INCLUDING_in_synpred1_IdxDefinition377 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NCNAME_in_synpred2_IdxDefinition907 = new BitSet(new long[]{0x0000000400000000L});
    public static final BitSet FOLLOW_COLON_in_synpred2_IdxDefinition909 = new BitSet(new long[]{0x0000000000000002L});
    /**
     * Position i names token type i, so this array and the constants below must change together.
     */
    public static final String[] tokenNames = {
        "<invalid>", "<EOR>", "<DOWN>", "<UP>", "CREATE", "TERMINATOR", "CONTENT", "INDEX", "UNIQUE", "CAS", "FLUX", "PATH", "ELEMENT", "LPAREN", "INCLUDING", "COMMA", "RPAREN", "EXCLUDING", "AT", "SPLID", "PCR", "FOR", "ATTRIBUTE", "ALL", "WITH", "CLUSTERING", "OF_TYPE", "NCNAME", "PATHS", "SLASH", "DSLASH", "STAR", "IN", "DIGITS", "COLON", "DCOLON", "UNDERSCORE", "DOT", "DASH", "WHITESPACE", "INS", "NEWLINE", "LETTER", "NCNAME_CHAR", "DIGIT", "COMBINING_CHAR", "EXTENDER", "BASE_CHAR", "IDEOGRAPHIC"
    };
    /**
     * Token type values that the parser compares against input.LA results. The token stream must
     * use the same numbers for the comparisons and the SLASH..DSLASH range test to hold.
     */
    public static final int STAR=31;
    public static final int LETTER=42;
    public static final int DIGITS=33;
    public static final int PCR=20;
    public static final int ATTRIBUTE=22;
    public static final int FOR=21;
    public static final int CAS=9;
    /**
     * EOF is the runtime's end-of-input type. At -1 it lies below every real token type, so it
     * never falls inside the SLASH..DSLASH range.
     */
    public static final int EOF=-1;
    public static final int SPLID=19;
    public static final int LPAREN=13;
    public static final int AT=18;
    public static final int INDEX=7;
    public static final int RPAREN=16;
    public static final int CREATE=4;
    public static final int DCOLON=35;
    public static final int SLASH=29;
    public static final int IN=32;
    public static final int COMMA=15;
    public static final int PATH=11;
    public static final int PATHS=28;
    public static final int FLUX=10;
    public static final int ALL=23;
    public static final int ELEMENT=12;
    public static final int IDEOGRAPHIC=48;
    public static final int DIGIT=44;
    public static final int DOT=37;
    public static final int CLUSTERING=25;
    public static final int WITH=24;
    public static final int UNIQUE=8;
    public static final int DASH=38;
    public static final int OF_TYPE=26;
    public static final int TERMINATOR=5;
    public static final int BASE_CHAR=47;
    public static final int WHITESPACE=39;
    public static final int UNDERSCORE=36;
    public static final int CONTENT=6;
    public static final int INS=40;
    public static final int EXTENDER=46;
    public static final int EXCLUDING=17;
    public static final int NCNAME_CHAR=43;
    public static final int COLON=34;
    public static final int NCNAME=27;
    public static final int NEWLINE=41;
    public static final int COMBINING_CHAR=45;
    public static final int DSLASH=30;
    public static final int INCLUDING=14;
}
