package xtc.clp2.command.completor;

import java.util.Iterator;
import java.util.List;

import jline.SimpleCompletor;

/**
 * A {@link SimpleCompletor} that matches the typed prefix against its candidates ignoring case:
 * "xq" and "XQ" both complete to "XQuery".
 */
public class CaseInsensitiveSimpleCompletor extends SimpleCompletor {

  public CaseInsensitiveSimpleCompletor(String[] candidates) {
    super(candidates);
  }

  @Override
  @SuppressWarnings("unchecked")
  public int complete(final String buffer, final int cursor, final List clist) {
    // A null buffer matches every candidate.
    final String start = (buffer == null) ? "" : buffer.toLowerCase();
    for (final Iterator<String> i = getCandidates().iterator(); i.hasNext();) {
      String candidate = i.next();
      if (!candidate.toLowerCase().startsWith(start)) {
        continue;
      }
      if (getDelimiter() != null) {
        // The search starts at the cursor, so the candidate is cut after the first delimiter at or
        // after it, completing one segment at a time.
        final int index = candidate.indexOf(getDelimiter(), cursor);
        if (index != -1) {
          candidate = candidate.substring(0, index + 1);
        }
      }
      clist.add(candidate);
    }
    // a single match is completed with a blank, as the next argument follows
    if (clist.size() == 1) {
      clist.set(0, ((String) clist.get(0)) + " ");
    }
    // the completion replaces the buffer from its beginning
    return (clist.size() == 0) ? -1 : 0;
  }
}
