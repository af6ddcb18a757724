/*
 * Fields bound from proxy.json by Jackson; each null field clears its matching proxy property.
 */
package jp.co.seltavik.plans.launcher;

public class ProxySettings{
    public String httpHost;
    public String httpPort;
    public String httpsHost;
    public String httpsPort;
    public String nonProxyHosts;
}
