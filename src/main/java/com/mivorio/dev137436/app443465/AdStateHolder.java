/*
 * Empty final class with no members; InterstitialAdManager keeps one instance of it in a static
 * field.
 */
package com.mivorio.dev137436.app443465;

public final class AdStateHolder
{
}
