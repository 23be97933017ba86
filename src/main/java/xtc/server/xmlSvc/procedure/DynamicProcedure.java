package xtc.server.xmlSvc.procedure;

/**
 * This interface is to be implemented by all procedures that provide an info
 * (screen).
 *
 * The subscribe/unsubscribe method should provide a mechanism to register and
 * unregister to infos. A simple unique integer can be used to identify the
 * client. The procedure actually generating the output has to take care when to
 * call the client.
 *
 */
public interface DynamicProcedure {
  /**
   * Adds this info contributor to the management of the procedure
   *
   * @param infoContributor
   *          the info contributor to be added
   */
  void addInfoContributor(InfoContributor infoContributor);

  /**
   * Removes this info contributor to the management of the procedure (i.e. it
   * will stop updating the client.
   *
   * @param infoContributor
   *          the info contributor to be removed
   */
  void removeInfoContributor(InfoContributor infoContributor);

}
