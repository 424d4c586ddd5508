/*
 * Text alignment values, where none means unset.
 */
package com.torbedor.iReader.read.Core.Class;

public enum AlignType
{
    none, left, right, center;

    /**
     * Returns the argument unless it is none, in which case it returns this: left.OR(none) is
     * left, left.OR(center) is center.
     */
    public AlignType OR(AlignType align)
    {
        return (align == none) ? this : align;
    }

    public boolean isLeft()
    {
        return (this == left) ? true : false;
    }

    public boolean isRight()
    {
        return (this == right) ? true : false;
    }

    public boolean isCenter()
    {
        return (this == center) ? true : false;
    }
}
