package xtc.server.xmlSvc2.xqueryCompiler.qgm.util;

import java.util.HashMap;
import java.util.HashSet;

/**
* This class stores all colors for rendering a
* QgmGraph as graphviz Dot.
*/
public class DotColorManager
{
  // box color map
  private static HashMap<String, String> boxColorMap = new HashMap<String, String>();
  // class names rendered with white font
  private static HashSet<String> invertFont = new HashSet<String>();
  
  /**
   * The configuration is read once, at this point. Both branches put the same set of box keys, so
   * any key resolves in either palette, and only the color values and the white-font set differ.
   */
  static
  {
    // have a printer friendly graph
    if (DotHelper.getDotIsMonochrome())
    {
      // sub specifications
      boxColorMap.put("QgmMergeSpecification"      , "white");
      boxColorMap.put("QgmNestingSpecification"    , "white");
      boxColorMap.put("QgmProjectionSpecification" , "white");
      boxColorMap.put("QgmSortingSpecification"    , "white");
      // "predicate" is not a class simple name, so it can only be reached through
      // getColor(String).
      boxColorMap.put("predicate"                  , "white");
      boxColorMap.put("QgmHtjSpecification"        , "white");
      
      
      // XQ tuple variables
      boxColorMap.put("QgmTupleVariable1" , "grey75");
      boxColorMap.put("QgmTupleVariable2" , "grey55");
      boxColorMap.put("QgmAccessOp1"      , "grey80");
      boxColorMap.put("QgmAccessOp2"      , "grey90");
      boxColorMap.put("QgmGroupByOp"      , "grey90");
      boxColorMap.put("QgmSelectOp"       , "grey90");
      boxColorMap.put("QgmStructuralJoinOp", "grey90");
      boxColorMap.put("QgmHtjOp"          , "grey90");
      
      // Alternatives 1 to 5 are mapped for the Htj node class, and alternative 6 would miss and
      // fall back to grey90.
      boxColorMap.put("QgmHtjNode1"       , "grey10");
      boxColorMap.put("QgmHtjNode2"       , "grey10");
      boxColorMap.put("QgmHtjNode3"       , "grey10");
      boxColorMap.put("QgmHtjNode4"       , "grey10");
      boxColorMap.put("QgmHtjNode5"       , "grey10");
      
      boxColorMap.put("QgmMergeOp"        , "grey90");
      boxColorMap.put("QgmSetOp"          , "grey90");
      boxColorMap.put("QgmSplitOp"        , "grey90");
      boxColorMap.put("QgmUnnestOp"       , "grey90");
      
      // PAL tuple variables
      boxColorMap.put("PalNavTreeOperator"          , "black");
      boxColorMap.put("PalDependentHashJoinOperator", "black");
      boxColorMap.put("PalProjectOperator"          , "black");
      boxColorMap.put("PalSelectOperator"           , "black");
      boxColorMap.put("PalPathHashJoinOperator"     , "black");
      boxColorMap.put("TwigOptOperator"             , "black");
      boxColorMap.put("TwigOptNode"                 , "black");
      boxColorMap.put("PalSplitOperator"            , "black");
      boxColorMap.put("PalTupleAccessOperator"      , "black");
      boxColorMap.put("PalAbstractAxisOperator"     , "black");
      boxColorMap.put("PalDdoCpCsOperator"          , "black");
      boxColorMap.put("PalDocScanFilter"            , "black");
      boxColorMap.put("PalElIdxScanFilter"          , "black");
      boxColorMap.put("PalDocumentAccessOperator"   , "black");
      boxColorMap.put("PalExceptOperator"           , "black");
      boxColorMap.put("PalIntersectOperator"        , "black");
      boxColorMap.put("PalGroupingOperator"         , "black");
      boxColorMap.put("PalInputBufferOperator"      , "black");
      boxColorMap.put("PalMergeOperator"            , "black");
      boxColorMap.put("PalCasIndexScan"             , "black");
      boxColorMap.put("PalContentIndexScan"         , "black");
      boxColorMap.put("PalPathIndexScan"            , "black");
      boxColorMap.put("PalDocumentPartitionScan"    , "black");
      boxColorMap.put("PalElIdxPartitionScan"       , "black");
      boxColorMap.put("PalStackTreeOperator"        , "black");
      boxColorMap.put("PalAbstractTupleGenerator"   , "black");
      boxColorMap.put("DocRootNodeCursor"           , "black");
    }
    // have a nice graph (highlighted colors)
    else
    {
      // sub specifications
      boxColorMap.put("QgmMergeSpecification"      , "lightgoldenrodyellow");
      boxColorMap.put("QgmNestingSpecification"    , "lightgoldenrodyellow");
      boxColorMap.put("QgmProjectionSpecification" , "lightgoldenrodyellow");
      boxColorMap.put("QgmSortingSpecification"    , "lightgoldenrodyellow");
      boxColorMap.put("predicate"                  , "lightgoldenrodyellow");
      boxColorMap.put("QgmHtjSpecification"        , "lightgoldenrodyellow");
      
      
      // XQ tuple variables
      boxColorMap.put("QgmTupleVariable1" , "grey85");
      boxColorMap.put("QgmTupleVariable2" , "grey65");
      boxColorMap.put("QgmAccessOp1"      , "skyblue4");
      boxColorMap.put("QgmAccessOp2"      , "lightskyblue");
      boxColorMap.put("QgmGroupByOp"      , "lavender");
      boxColorMap.put("QgmSelectOp"       , "lemonchiffon2");
      boxColorMap.put("QgmStructuralJoinOp", "seagreen1");
      boxColorMap.put("QgmHtjOp"          , "pink");
      
      boxColorMap.put("QgmHtjNode1"       , "grey10");
      boxColorMap.put("QgmHtjNode2"       , "grey10");
      boxColorMap.put("QgmHtjNode3"       , "grey10");
      boxColorMap.put("QgmHtjNode4"       , "grey10");
      boxColorMap.put("QgmHtjNode5"       , "grey10");
      
      boxColorMap.put("QgmMergeOp"        , "lightpink");
      boxColorMap.put("QgmSetOp"          , "sandybrown");
      boxColorMap.put("QgmSplitOp"        , "tan");
      boxColorMap.put("QgmUnnestOp"       , "darkseagreen3");
      
      // The white-font set is filled only in the colored branch, so in monochrome mode both
      // getFontColor methods return black for every input.
      invertFont.add("QgmHtjOp");
      
      // PAL tuple variables
      boxColorMap.put("PalNavTreeOperator"          , "skyblue");
      boxColorMap.put("PalDependentHashJoinOperator", "mediumseagreen");
      boxColorMap.put("PalProjectOperator"          , "darkgreen");
      boxColorMap.put("PalSelectOperator"           , "lemonchiffon2");
      boxColorMap.put("PalPathHashJoinOperator"     , "aquamarine3");
      boxColorMap.put("TwigOptOperator"             , "lightcyan");
      boxColorMap.put("TwigOptNode"                 , "lightblue4");
      boxColorMap.put("PalSplitOperator"            , "tan");
      boxColorMap.put("PalTupleAccessOperator"      , "deeppink3");
      boxColorMap.put("PalAbstractAxisOperator"     , "darkviolet");
      boxColorMap.put("PalDdoCpCsOperator"          , "olivedrab1");
      boxColorMap.put("PalDocScanFilter"            , "peachpuff3");
      boxColorMap.put("PalElIdxScanFilter"          , "peachpuff3");
      boxColorMap.put("PalDocumentAccessOperator"   , "skyblue4");
      boxColorMap.put("PalExceptOperator"           , "sandybrown");
      boxColorMap.put("PalIntersectOperator"        , "sandybrown");
      boxColorMap.put("PalGroupingOperator"         , "black");
      boxColorMap.put("PalInputBufferOperator"      , "black");
      boxColorMap.put("PalMergeOperator"            , "powderblue");
      boxColorMap.put("PalCasIndexScan"             , "aquamarine4");
      boxColorMap.put("PalContentIndexScan"         , "darkgreen");
      boxColorMap.put("PalPathIndexScan"            , "goldenrod3");
      boxColorMap.put("PalDocumentPartitionScan"    , "crimson");
      boxColorMap.put("PalElIdxPartitionScan"       , "indigo");
      boxColorMap.put("PalStackTreeOperator"        , "darkolivegreen2");
      boxColorMap.put("PalAbstractTupleGenerator"   , "orangered");
      boxColorMap.put("DocRootNodeCursor"           , "black");
    }
    
    // These entries sit outside the branch, so both palettes use white canvases.
    boxColorMap.put("QgmCanvas"          , "white");
    boxColorMap.put("PalCanvas"          , "white");
  }
  
  /**
   * Returns font color for the given object depending on its class.
   */
  public static String getFontColor(Object object)
  {
    // The key is getClass().getSimpleName(), so a subclass does not share its parent's entry, and
    // a null argument throws NullPointerException.
    return invertFont.contains(object.getClass().getSimpleName()) ? "white" : "black";
  }
  
  /**
   * Returns font color for the given object depending on its class (name).
   */
  public static String getFontColor(String string)
  {
    // The string must match a simple class name exactly, including case, to get the white font.
    return invertFont.contains(string) ? "white" : "black";
  }
  
  /**
   * Returns color for the given object depending on its class
   */
  public static String getColor(Object object)
  {
    // An unmapped class name returns grey90, which is also the value of several monochrome
    // entries, so in that palette a missing key looks no different from those entries.
    if (!boxColorMap.containsKey(object.getClass().getSimpleName()))
      return "grey90";
    
    return boxColorMap.get(object.getClass().getSimpleName());
  }
  
  /**
   * This does the same lookup as getColor(Object) on a name given directly, and it is the only way
   * to reach keys that are not class names, such as "predicate".
   */
  public static String getColor(String string)
  {
    if (!boxColorMap.containsKey(string))
      return "grey90";
    
    return boxColorMap.get(string);
  }

  /**
   * The alternative number is appended to the simple class name before the lookup. In the colored
   * palette, a QgmTupleVariable with alternative 1 gives "QgmTupleVariable1" and so grey85, while
   * alternative 3 has no entry and gives grey90.
   */
  public static String getColor(Object object, int alternative)
  {
    if (!boxColorMap.containsKey(object.getClass().getSimpleName()+alternative))
      return "grey90";
    
    return boxColorMap.get(object.getClass().getSimpleName()+alternative);
  }
}
