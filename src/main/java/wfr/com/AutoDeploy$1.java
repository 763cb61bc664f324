/*
 * Declares an empty package-private class with no members or behaviour.
 */
package wfr.com;

class AutoDeploy$1 {}
