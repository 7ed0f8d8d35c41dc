package com.velsavia.apps.jim;

/**
 * Declares no fields, constructors or methods.
 */
class ImageDisplayFrame$7 {
}
