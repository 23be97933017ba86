/*
 * Maps string keys to double values as an InfoObject, iterating in insertion order.
 */
package xtc.server.xmlSvc.external;

import java.util.LinkedHashMap;

import xtc.driver.InfoObject;

public class ValueMap extends LinkedHashMap<String, Double> implements InfoObject {
}
