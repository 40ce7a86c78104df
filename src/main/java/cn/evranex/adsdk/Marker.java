/*
 * Declares an empty interface with no members to implement.
 */
package cn.evranex.adsdk;

public interface Marker
{
}
