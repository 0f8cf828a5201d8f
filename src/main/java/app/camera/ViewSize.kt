/*
 * Holds an optional width and height, each null unless given.
 */
package app.camera

class ViewSize(val width: Int? = null, val height: Int? = null)
