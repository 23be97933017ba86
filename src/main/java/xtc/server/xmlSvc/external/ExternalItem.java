package xtc.server.xmlSvc.external;

import java.io.Serializable;

/**
 * One item of an {@link ExternalSequence}: its value as string, its type and, for attributes, its
 * name.
 */
public final class ExternalItem implements Serializable {

  /**
   * Changing it makes items serialized earlier unreadable by Java serialization.
   */
  private static final long serialVersionUID = 23L;

  private final String name;

  private final String value;

  private final ExternalItemType type;

  public ExternalItem(String name, String value, ExternalItemType type) {
    this.name = name;
    this.value = value;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public ExternalItemType getType() {
    return type;
  }

  /**
   * Only the value is returned. The name and type are left out.
   */
  @Override
  public String toString() {
    return value;
  }
}
