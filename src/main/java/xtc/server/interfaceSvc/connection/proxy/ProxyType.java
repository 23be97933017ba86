/*
 * Names the handler kinds that ProxyService.createProxy switches on to build a proxy.
 */
package xtc.server.interfaceSvc.connection.proxy;

public enum ProxyType {
	jobworker, clientInterceptor, timer, invocationCounter, callprinter
}
