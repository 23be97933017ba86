package xtc.server.xmlSvc2.xqueryCompiler.qgm.util;

import xtc.server.util.Config;

/**
 * @summary Simple helper class for creating, verbose and pretty graphviz Dot
 */
public class DotHelper 
{
  // XML Service options
  private static final String DOT_FONT_SIZE = "xtc.server.xmlSvc.queryOptimizer.fontSize";
  private static final String DOT_FONT_NAME = "xtc.server.xmlSvc.queryOptimizer.fontName";
  private static final String DOT_SUPRESS_IDs = "xtc.server.xmlSvc.queryOptimizer.supressIDs";
  private static final String DOT_MONOCHROME = "xtc.server.xmlSvc.queryOptimizer.monochrome";
  
  /**
   * Empty means not read yet; the first getter call loads the value from Config and keeps it for
   * later calls.
   */
  private static String dotFontName = "";
  private static String dotFontSize = "";
  
  
  /**
   * Returns the font name for Dot generation.
   */
  public static String getDotFontName()
  {
    // return existing font name 
    if (dotFontName != "")
      return dotFontName;
    
    dotFontName = Config.getString(DOT_FONT_NAME);
    
    return dotFontName;
  }
  
  /**
   * Returns the font size for Dot generation.
   */
  public static String getDotFontSize()
  {
    // return existing font size 
    if (dotFontSize != "")
      return dotFontSize;
    
    dotFontSize = Config.getString(DOT_FONT_SIZE);
    
    return dotFontSize;
  }

  
  /**
   * @return if instance IDs are to be suppressed in QGM graphviz Dot outputs.
   */
  public static boolean getDotSupressIDs()
  {
    // Read from Config on every call, unlike the font name and size, so a change applies to the
    // next graph.
    return Config.getBoolean(DOT_SUPRESS_IDs);
  }

  
  /**
   * @return if QGM graphviz Dot outputs are to be rendered monochrome 
   */
  public static boolean getDotIsMonochrome()
  {
    // DotColorManager reads this once, when it loads, to pick its palette.
    return Config.getBoolean(DOT_MONOCHROME);
  }  
}
