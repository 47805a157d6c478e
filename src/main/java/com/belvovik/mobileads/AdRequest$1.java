/*
 * Declares an empty package-private class that has no fields, methods or behavior.
 */
package com.belvovik.mobileads;

class AdRequest$1 {

}
