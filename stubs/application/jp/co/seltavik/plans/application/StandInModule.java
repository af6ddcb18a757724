// Stand-in for an application module (outside code): the Module-Class of the stand-in's jar.
package jp.co.seltavik.plans.application;

public class StandInModule{
}
