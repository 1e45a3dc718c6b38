/*
 * Holds a mutable width and height with value equality, a matching hash and destructuring through
 * component1 and component2.
 */
package com.eltetor.mobileadssdk.internal

/**
 * Size of object.
 */
internal class Size {
    /**
     * Width of the object.
     */
    var width: Int = 0

    /**
     * Height of the object.
     */
    var height: Int = 0

    constructor(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    /**
     * The no-argument form sets both sides to -1, unlike the field defaults of 0.
     */
    constructor() : this(width = -1, height = -1)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Size) return false

        if (width != other.width) return false
        if (height != other.height) return false
        return true
    }

    override fun hashCode(): Int {
        var result = width
        // For example, width 2 and height 3 give 31 * 2 + 3 = 65.
        result = 31 * result + height
        return result
    }

    operator fun component1() = width

    operator fun component2() = height

    override fun toString(): String {
        return "Size(width=$width, height=$height)"
    }
}
