/*
 * Declares an empty package-private class with no fields, methods or constructors.
 */
package com.velsavia.apps.fuzzy;

class Placeholder
{
}
