/*
 * Declares an empty package-private class with no members.
 */
package com.velsavia.apps.register;

class RegisterPlaceholder {
}
