/*
 * Declares a package-private class with no fields, constructors or methods.
 */
package com.velsavia.apps.convert;

class PlaceholderHolder
{
}
