/*
 * An empty package-private class with no members.
 */
package wfr.com;

class WFRReport$1
{
}
